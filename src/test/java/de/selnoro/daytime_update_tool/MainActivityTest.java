/*
 * Checks that tapping the update button on MainActivity asks to start ConnectActivity, judged by
 * the next intent Robolectric recorded.
 */
package de.selnoro.daytime_update_tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void updateButtonOpensConnectScreen() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.button_update).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
  }
}
