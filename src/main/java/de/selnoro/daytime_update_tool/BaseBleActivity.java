/*
 * Provides a base screen that readies Bluetooth before its subclasses run any Bluetooth work. A
 * request to start is posted to a handler, which then checks in turn that Bluetooth is on and that
 * coarse location is granted, asking the user for each one that is missing. The answer to each
 * prompt comes back through the result callbacks, which post the start again, so the checks run
 * once more from the top. When both checks pass, the shared DaytimeManager is fetched and doBle
 * runs.
 */
package de.selnoro.daytime_update_tool;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.selnoro.blemanagement.BleManager;
import de.selnoro.blemanagement.managers.DaytimeManager;

public abstract class BaseBleActivity extends PermissionActivity<BaseBleActivity> {

  /**
   * These codes tell the two result callbacks apart from other requests, which go on to the
   * superclass.
   */
  private static final int REQUEST_ENABLE_BLUETOOTH = 23;
  private static final int REQUEST_PERMISSION_COARSE_LOCATION = 24;

  // -----------------------------------------------------------------------------

  protected DaytimeManager manager;

  // -----------------------------------------------------------------------------

  private Handler handler = new DelayHandler(this);

  // -----------------------------------------------------------------------------

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_ENABLE_BLUETOOTH: {
        if (resultCode == Activity.RESULT_OK) {
          // A refusal leaves things as they are; OK runs the whole chain of checks again.
          startBle();
        }
        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
        break;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION_COARSE_LOCATION: {
        // An interrupted request comes back with an empty array, which counts as a refusal.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startBle();
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  // -----------------------------------------------------------------------------

  protected void startBle() {
    // Posting makes doStartBle run on a later pass of the message loop, not inside the calling
    // lifecycle method.
    handler.sendEmptyMessage(1);
  }

  private void doStartBle() {
    // Checks go in order: Bluetooth first, then permission, so at most one prompt is open at a
    // time.
    if (!BleManager.checkBluetooth(this)) {
      startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
          REQUEST_PERMISSION_COARSE_LOCATION);
    } else {
      // The manager is fetched once and then kept for later starts.
      if (manager == null) {
        manager = DaytimeManager.getInstance(this);
      }
      doBle();
    }
  }

  /**
   * Called only once Bluetooth is on and permission is granted, and always with a non-null
   * manager.
   */
  protected abstract void doBle();

  // -----------------------------------------------------------------------------

  private static class DelayHandler extends Handler {

    private final BaseBleActivity activity;

    private DelayHandler(BaseBleActivity activity) {
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Message code 1 is the only one posted, by startBle.
        case 1: {
          activity.doStartBle();
          break;
        }
      }
    }
  }

}
