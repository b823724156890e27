/*
 * Shows the start screen; its update action opens the device scan screen.
 */
package de.selnoro.daytime_update_tool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
  }

  /**
   * The main screen is not finished, so it stays beneath the scan screen.
   */
  public void onUpdate(View view) {
    startActivity(new Intent(this, ConnectActivity.class));
  }

}
