package de.selnoro.daytime_update_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;

import de.selnoro.blemanagement.managers.DaytimeManager;
import de.selnoro.stubs.DaytimeStandIn;
import de.selnoro.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The Bluetooth gate, the scan list and connecting, through ConnectActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

  private ActivityController<ConnectActivity> connect;

  @Before
  public void setUp() {
    // DaytimeManager keeps a static instance. Clearing it gives each test a fresh manager, so
    // devices and scans from an earlier test cannot carry over.
    ReflectionHelpers.setStaticField(DaytimeManager.class, "instance", null);
    connect = Robolectric.buildActivity(ConnectActivity.class).setup();
  }

  private boolean scanning() {
    return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
  }

  @Test
  public void gateEnablesBluetoothThenAsksForLocationThenScans() {
    // The two flags answer the enable request and the location request. With both yes, the scanner
    // and the manager both report a scan.
    Start.passBluetoothGate(connect.get(), true, true);
    Start.idle();
    assertTrue(scanning());
    assertTrue(DaytimeManager.getInstance(connect.get()).isScanning());
  }

  @Test
  public void declinedBluetoothGoesNoFurther() {
    Start.idle();
    // Right after setup, the screen has asked the system to enable Bluetooth.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
        shadowOf(connect.get()).peekNextStartedActivityForResult().intent.getAction());
    Start.passBluetoothGate(connect.get(), false, true);
    // With Bluetooth declined, no permission request follows.
    assertNull(shadowOf(connect.get()).getLastRequestedPermission());
    assertFalse(scanning());
    // turned on and granted elsewhere, the screen scans once the user is back
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Running the activity back through restart and resume checks the gate again. With both
    // already satisfied, it scans without asking.
    connect.pause().stop().restart().start().resume();
    Start.idle();
    assertTrue(scanning());
  }

  @Test
  public void deniedLocationStopsBeforeTheScan() {
    Start.passBluetoothGate(connect.get(), true, false);
    Start.idle();
    assertFalse(scanning());
  }

  @Test
  public void listsEachDaytimeDeviceOnceWithItsName() {
    DaytimeStandIn kitchen = new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true);
    DaytimeStandIn office = new DaytimeStandIn("00:11:22:33:44:02", "Office", true);
    DaytimeStandIn other = new DaytimeStandIn("00:11:22:33:44:03", "Other", false);
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(kitchen.address)).setName("Kitchen (system)");
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(office.address)).setName(null);
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Arrays.asList(kitchen, other, office));
    assertEquals(Arrays.asList("1. Kitchen (system)", "2. Office"), Start.rows(connect.get()));
    // leaving the screen and coming back scans into an emptied list
    connect.pause().stop().restart().start().resume();
    Start.scan(Arrays.asList(kitchen, other, office));
    // The rescan gives the same two rows, numbered from 1 again with no duplicates.
    assertEquals(Arrays.asList("1. Kitchen (system)", "2. Office"), Start.rows(connect.get()));
  }

  @Test
  public void tappingARowOpensTheUpdateScreenAndClosesTheList() {
    DaytimeStandIn kitchen = new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true);
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Collections.singletonList(kitchen));
    // Tapping the row connects. The activity finishes, toasts Connected, starts UpdateActivity,
    // and the manager has stopped scanning.
    Start.tap(connect.get(), "Kitchen");
    assertTrue(Start.waitFor(() -> connect.get().isFinishing(), 5000));
    assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    assertEquals(UpdateActivity.class.getName(),
        shadowOf(connect.get()).getNextStartedActivity().getComponent().getClassName());
    assertFalse(DaytimeManager.getInstance(connect.get()).isScanning());
  }

  @Test
  public void aRowTappedWhileTheListIsRenewedIsIgnored() {
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Collections.singletonList(new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true)));
    RecyclerView list = connect.get().findViewById(R.id.list_devices);
    // doBle starts the Bluetooth flow again and renews the list. The old row's click is then
    // ignored and the scan keeps going.
    connect.get().doBle();
    list.getChildAt(0).performClick();
    assertTrue(DaytimeManager.getInstance(connect.get()).isScanning());
  }

  @Test
  public void refusedConnectionShowsTheFailureAndTheListStays() {
    DaytimeStandIn kitchen = new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true);
    kitchen.refuse = true;
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Collections.singletonList(kitchen));
    Start.tap(connect.get(), "Kitchen");
    // The failure toast is polled for because it arrives later, and the screen stays open.
    assertTrue(Start.waitFor(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
    assertFalse(connect.get().isFinishing());
  }

  @Test
  public void backClearsTheManagersDevices() {
    DaytimeStandIn kitchen = new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true);
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Collections.singletonList(kitchen));
    DaytimeManager manager = DaytimeManager.getInstance(RuntimeEnvironment.getApplication());
    assertEquals(1, manager.getDevices().size());
    connect.get().onBackPressed();
    // Back empties the manager's device list.
    assertTrue(manager.getDevices().isEmpty());
  }
}
