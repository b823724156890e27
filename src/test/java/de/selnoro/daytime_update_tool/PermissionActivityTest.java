/*
 * Tests PermissionActivity through an empty subclass. It covers permission requests and their
 * listeners, re-asking for tracked permissions on resume, actions started for a result, toasts and
 * the single progress dialog. Results are fed straight into onRequestPermissionsResult and
 * onActivityResult with the request codes Robolectric recorded.
 */
package de.selnoro.daytime_update_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import de.selnoro.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Permission requests, re-requests on resume, actions with results, toasts and progress. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

  /**
   * Empty concrete subclass so the generic activity can be launched. SimpleDialogTest reuses it as
   * its host.
   */
  public static class Screen extends PermissionActivity<Screen> {
  }

  private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
  private static final String CAMERA = Manifest.permission.CAMERA;
  private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
  private static final int DENIED = PackageManager.PERMISSION_DENIED;

  private ActivityController<Screen> controller;
  private Screen screen;
  private final List<Boolean> granted = new ArrayList<>();

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(Screen.class).setup();
    screen = controller.get();
  }

  private ShadowActivity.PermissionsRequest asked() {
    return shadowOf(screen).getLastRequestedPermission();
  }

  @Test
  public void requestsCallTheListenerWithTheResult() {
    screen.requestPermission(LOCATION, (activity, result) -> granted.add(result));
    ShadowActivity.PermissionsRequest request = asked();
    assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);
    // The listener gets true only when every requested permission is granted: {GRANTED} gives true
    // and {GRANTED, DENIED} gives false.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED});

    screen.requestPermissions(new String[]{LOCATION, CAMERA}, (activity, result) -> granted.add(result));
    request = asked();
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED, DENIED});

    screen.requestPermission(CAMERA, (activity, result) -> granted.add(result));
    // An empty result, as Android gives when a request is cut off, counts as not granted.
    screen.onRequestPermissionsResult(asked().requestCode, new String[0], new int[0]);

    shadowOf(screen.getApplication()).grantPermissions(CAMERA);
    // A permission already granted calls the listener at once with true, and no request is made.
    screen.requestPermission(CAMERA, (activity, result) -> granted.add(result));
    assertEquals(Arrays.asList(true, false, false, true), granted);
  }

  @Test
  public void trackedPermissionsRevokedSinceAreAskedAgainOnResume() {
    screen.addPermissions(LOCATION);
    // The code-0 result reports both granted. checkPermissions says yes for the tracked LOCATION,
    // but no once the untracked CAMERA is included.
    screen.onRequestPermissionsResult(0, new String[]{LOCATION, CAMERA}, new int[]{GRANTED, GRANTED});
    assertTrue(screen.checkPermissions(LOCATION));
    assertFalse(screen.checkPermissions(LOCATION, CAMERA));
    // Pausing and resuming asks for the tracked LOCATION again, under request code 0.
    controller.pause().resume();
    assertArrayEquals(new String[]{LOCATION}, asked().requestedPermissions);
    assertEquals(0, asked().requestCode);
  }

  @Test
  public void actionHandsItsResultToItsListenerOnce() {
    List<Integer> results = new ArrayList<>();
    // The action is started for a result. Only the first result for its request code reaches the
    // listener, and the repeat is dropped.
    screen.performAction("de.selnoro.ACTION", (activity, result, data) -> results.add(result));
    ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals("de.selnoro.ACTION", started.intent.getAction());
    screen.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent());
    screen.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, new Intent());
    assertEquals(Arrays.asList(Activity.RESULT_OK), results);
  }

  @Test
  public void showsToastsAndOneProgressDialogAtATime() {
    screen.showToast(R.string.connect_failed);
    Start.idle();
    assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    screen.showProgress("first", "wait");
    Start.idle();
    Dialog first = ShadowDialog.getLatestDialog();
    // A second showProgress, here from string ids, hides the first dialog. dismissProgress then
    // closes the one left.
    screen.showProgress(R.string.connecting, R.string.connecting_device);
    Start.idle();
    Dialog second = ShadowDialog.getLatestDialog();
    assertFalse(first.isShowing());
    assertTrue(second.isShowing());
    screen.dismissProgress();
    Start.idle();
    assertFalse(second.isShowing());
  }
}
