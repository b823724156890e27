/*
 * Exercises the BLE library under Robolectric. A test manager builds devices that register
 * battery, UART and thermometer services, and remote() scripts the shadow GATT server with the
 * services and characteristics the device finds when it connects. The tests drive reads, writes
 * and notifications through the device's operation queue and check float encodings against the
 * bytes the shadow GATT last received. They also cover the manager's stored devices, reconnection,
 * scan timeouts and advertisement filtering. The gatt and remote fields are filled by the
 * connection interceptor, so they only hold values once connect() has run for a device made
 * through remote().
 */
package de.selnoro.blemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import de.selnoro.blemanagement.characteristics.FloatCharacteristic;
import de.selnoro.blemanagement.services.BatteryService;
import de.selnoro.blemanagement.services.UARTService;
import de.selnoro.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Characteristics through a connected device, and the manager's devices. */
@RunWith(RobolectricTestRunner.class)
public class BleLibraryTest {

  /**
   * Expands a 16-bit number into the Bluetooth base UUID: %04x zero-pads to four lowercase hex
   * digits, so 0x2A19 becomes 00002a19-0000-1000-8000-00805f9b34fb.
   */
  private static UUID uuid(int id) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
  }

  /**
   * Test service under 0x1809 with one FLOAT-encoded characteristic at 0x2A1C and one
   * SFLOAT-encoded characteristic at 0x2A1E. Both are registered with the service.
   */
  static class Thermometer extends BleService {
    final FloatCharacteristic flt = new FloatCharacteristic(uuid(0x2A1C), FloatCharacteristic.FLOAT);
    final FloatCharacteristic sflt = new FloatCharacteristic(uuid(0x2A1E), FloatCharacteristic.SFLOAT);

    Thermometer() {
      super(uuid(0x1809));
      registerCharacteristics(flt, sflt);
    }
  }

  /**
   * Both constructors register the same three services. One takes signal strength and
   * advertisement bytes, the other takes a name.
   */
  static class Device extends BleDevice<Device> {
    final BatteryService battery = new BatteryService();
    final UARTService uart = new UARTService();
    final Thermometer thermometer = new Thermometer();

    Device(Manager manager, BluetoothDevice device, int rssi, byte[] advData) {
      super(manager, device, rssi, advData);
      registerServices(battery, uart, thermometer);
    }

    Device(Manager manager, BluetoothDevice device, String name) {
      super(manager, device, name);
      registerServices(battery, uart, thermometer);
    }
  }

  /**
   * Manager for Device built with 0xFFE0 and a 128-bit UUID. The two createDevice overrides let it
   * build a device from advertisement data or from a stored name.
   */
  static class Manager extends BleManager<Device> {
    Manager(Context context) {
      super(context, uuid(0xFFE0), UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
    }

    @Override
    protected Device createDevice(BluetoothDevice device, int rssi, byte[] advData) {
      return new Device(this, device, rssi, advData);
    }

    @Override
    protected Device createDevice(BluetoothDevice device, String name) {
      return new Device(this, device, name);
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Every characteristic the interceptor added, in spec order, so tests pick them by index. In
   * remoteDevice, 0 is 0x2A00, 1 is 0x2A26 and 2 is 0x2A19.
   */
  private final List<BluetoothGattCharacteristic> remote = new ArrayList<>();
  /**
   * The GATT client the shadow hands to the interceptor on the most recent connect.
   */
  private BluetoothGatt gatt;
  private Manager manager;

  @Before
  public void setUp() {
    // Enabled before the manager is built. A manager built while Bluetooth is off only loads its
    // stored devices once it scans, as the end of keepsDevicesAndReconnectsTheFormerlyConnected
    // shows.
    shadowOf(adapter).setEnabled(true);
    manager = new Manager(context);
  }

  /** Gives the remote device its services: (service, characteristic, properties) triples. */
  private BluetoothDevice remote(String address, int... spec) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      this.gatt = gatt;
      Map<Integer, BluetoothGattService> services = new HashMap<>();
      // Reads spec three entries at a time, so its length must be a multiple of three or spec[i +
      // 2] runs off the end. A service number seen again reuses its service: the two 0x1809
      // triples in remoteDevice give one service with two characteristics.
      for (int i = 0; i < spec.length; i += 3) {
        BluetoothGattService service = services.get(spec[i]);
        if (service == null) {
          services.put(spec[i], service = new BluetoothGattService(uuid(spec[i]), BluetoothGattService.SERVICE_TYPE_PRIMARY));
          // A service is added to the discoverable set only the first time its number appears.
          shadowOf(gatt).addDiscoverableService(service);
        }
        // Permissions are 0, so only the property bits decide what the stack accepts. The
        // read-only battery level in the queue test is refused a write for this reason.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(spec[i + 1]), spec[i + 2], 0);
        // Each characteristic gets a 0x2902 client configuration descriptor, which enabling
        // notifications writes to. The queue test clears it to make disabling fail.
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        remote.add(characteristic);
      }
      // The connection is reported only after every service and characteristic is in place.
      shadowOf(gatt).notifyConnection(address);
    });
    return device;
  }

  /**
   * Starts the connect and polls up to 5000 ms for the callback to report success. The one-element
   * array lets the lambda set a flag that this method can read.
   */
  private Device connect(Device device) {
    boolean[] connected = new boolean[1];
    device.connect(context, (d, success) -> connected[0] = success);
    assertTrue(Start.waitFor(() -> connected[0], 5000));
    return device;
  }

  /**
   * Read, write and notify together, so characteristics built with this accept all three
   * operations.
   */
  private static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
      | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

  /**
   * Builds the six-characteristic remote and fetches the manager's Device for its address.
   * getByAddress creates a device for an address it does not know yet, as address :02 in the
   * storage test shows.
   */
  private Device remoteDevice() {
    BluetoothDevice device = remote("00:11:22:33:44:01", 0x1800, 0x2A00, RW, 0x180A, 0x2A26, RW,
        0x180F, 0x2A19, RW, 0xFFE0, 0xFFE1, RW, 0x1809, 0x2A1C, RW, 0x1809, 0x2A1E, RW);
    return manager.getByAddress(device.getAddress());
  }

  private Device connectedDevice() {
    return connect(remoteDevice());
  }

  @Test
  public void readsWritesAndNotifiesThroughTheQueue() {
    Device device = connectedDevice();
    // remote.get(0), get(1) and get(2) are 0x2A00, 0x2A26 and 0x2A19, the characteristics behind
    // generic.name, information.firmware and battery.level. Their values are what the reads
    // return.
    remote.get(0).setValue("Kitchen");
    remote.get(1).setValue("2.1");
    // The battery level is stored as one unsigned byte, 87, at offset 0.
    remote.get(2).setValue(87, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    List<Object> got = new ArrayList<>();
    // three reads at once: the queue starts one, keeps the others and runs them in turn
    device.generic.name.read((value, code, success) -> got.add(value + " " + code + " " + success), 7);
    device.information.firmware.read((value, code, success) -> got.add(value));
    device.battery.level.read((value, code, success) -> got.add(value));
    // The list comes back in request order. The name read's callback also gets the 7 passed with
    // it and true for success.
    assertTrue(Start.waitFor(() -> got.size() == 3, 5000));
    assertEquals(Arrays.asList("Kitchen 7 true", "2.1", 87), got);

    // The remote value changes, yet readCached returns true and hands over Kitchen, the value
    // stored by the earlier read, without asking the device.
    remote.get(0).setValue("Office");
    assertTrue(device.generic.name.readCached((value, code, success) -> got.add(value)));
    assertEquals("Kitchen", got.get(3));

    byte[] bytes = {1, 2, 3};
    // The callback records the success flag. The check then compares the shadow's last received
    // bytes with the array written.
    device.uart.tx.write(bytes, (data, code, success) -> got.add(success));
    assertTrue(Start.waitFor(() -> got.size() == 5, 5000));
    assertArrayEquals(bytes, shadowOf(gatt).getLatestWrittenBytes());

    device.battery.level.enableNotification((value, code, success) -> got.add(value));
    // Idling lets the enabling descriptor write finish before the change is delivered below.
    Start.idle();
    remote.get(2).setValue(42, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    // The notification is delivered by calling the device's GATT callback directly, so the
    // listener from enableNotification gets 42.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, remote.get(2), remote.get(2).getValue());
    assertTrue(Start.waitFor(() -> got.size() == 6, 5000));
    assertEquals(42, got.get(5));
  }

  @Test
  public void queueStartsAnOperationOnlyWhenTheLastHasEnded() {
    // the battery level lacks the write property: the stack refuses writes to it
    Device device = connect(manager.getByAddress(remote("00:11:22:33:44:03", 0xFFE0, 0xFFE1, RW,
        0x180F, 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ).getAddress()));
    // Keeps the device's real callback and installs one that stores write and descriptor-write
    // completions in held. Each operation then stays in flight until release runs its completion.
    BluetoothGattCallback real = shadowOf(gatt).getGattCallback();
    List<Runnable> held = new ArrayList<>();
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        held.add(() -> real.onCharacteristicWrite(g, c, status));
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        held.add(() -> real.onDescriptorWrite(g, d, status));
      }
    });
    device.uart.tx.enableNotification((data, requestCode, success) -> { });
    device.uart.tx.write(new byte[]{1}, null);
    Start.idle();
    // With the enable's descriptor write still held, only its bytes have reached the device.
    // Releasing it lets the queued {1} write start.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    assertArrayEquals(new byte[]{1}, release(held));
    // a notification during a write starts nothing
    device.uart.tx.write(new byte[]{2}, null);
    // The {1} completion is now held and {2} waits behind it. This notification on the UART
    // characteristic must not start {2}.
    real.onCharacteristicChanged(gatt, remote.get(0), new byte[]{9});
    Start.idle();
    assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
    assertArrayEquals(new byte[]{2}, release(held));
    // a refused start is dropped and the next request runs
    device.battery.level.write(7, null);
    device.uart.tx.write(new byte[]{3}, null);
    Start.idle();
    assertArrayEquals(new byte[]{3}, release(held));
    // no client configuration descriptor: nothing to disable
    remote.get(1).getDescriptors().clear();
    assertFalse(device.battery.level.disableNotification());
  }

  /** Hands the app the callback of the operation in flight; returns what the device got next. */
  private byte[] release(List<Runnable> held) {
    // Takes the oldest held completion; held must not be empty, or remove(0) throws.
    held.remove(0).run();
    Start.idle();
    return shadowOf(gatt).getLatestWrittenBytes();
  }

  @Test
  public void floatsReadBackAsWritten() {
    Device device = connectedDevice();
    List<Float> got = new ArrayList<>();
    // Both encodings must round-trip 36.6 within 0.0001 through the values handed to the write
    // callbacks.
    device.thermometer.flt.write(36.6f, (value, code, success) -> got.add(value));
    device.thermometer.sflt.write(36.6f, (value, code, success) -> got.add(value));
    assertTrue(Start.waitFor(() -> got.size() == 2, 5000));
    assertEquals(36.6f, got.get(0), 0.0001f);
    assertEquals(36.6f, got.get(1), 0.0001f);
    // the bytes the device gets: a negative, a FLOAT over an earlier value, no reserved mantissa
    assertArrayEquals(new byte[]{(byte) 0xF8, 0x50, (byte) 0xD0, (byte) 0xFA}, written(device.thermometer.flt, -3.125f));
    assertArrayEquals(new byte[]{(byte) 0x9C, (byte) 0x9D, 0x20, (byte) 0xFB}, written(device.thermometer.flt, 21.375f));
    assertArrayEquals(new byte[]{(byte) 0xCD, (byte) 0xF0}, written(device.thermometer.sflt, 20.47f));
  }

  /**
   * Writes one value, waits up to 5000 ms for its callback and returns the shadow's latest bytes.
   * The callback ignores success, so a refused write would return whatever was sent before.
   */
  private byte[] written(FloatCharacteristic characteristic, float value) {
    boolean[] done = new boolean[1];
    characteristic.write(value, (v, code, success) -> done[0] = true);
    assertTrue(Start.waitFor(() -> done[0], 5000));
    return shadowOf(gatt).getLatestWrittenBytes();
  }

  @Test
  public void keepsDevicesAndReconnectsTheFormerlyConnected() {
    Device device = remoteDevice();
    device.setName("Kitchen");
    // getByAddress on an unknown address creates a device, so the manager now holds :01 and :02.
    manager.getByAddress("00:11:22:33:44:02").setName(null);
    // Marked bonded, :02 shows up in getBondedDevices though it never connected.
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:02")).setBondState(BluetoothDevice.BOND_BONDED);
    manager.getByAddress("00:11:22:33:44:02");
    connect(device);
    assertSame(device, manager.getByAddress(device.getAddress()));
    // Two devices are held, but only the connected :01 is listed as connected.
    assertEquals(2, manager.getDevices().size());
    assertEquals(Arrays.asList(device), manager.getConnectedDevices());
    assertEquals("00:11:22:33:44:02", manager.getBondedDevices().get(0).getAddress());

    // A fresh manager on the same context reloads the stored devices. The name set on :01 comes
    // back and :02's name stays null.
    Manager reloaded = new Manager(context);
    // indexOf finds the reloaded twin of device, so a Device from another manager counts as equal
    // to it.
    Device again = reloaded.getDevices().get(reloaded.getDevices().indexOf(device));
    assertEquals("Kitchen", again.getName());
    assertNull(reloaded.getBondedDevices().get(0).getName());
    // Slot 0 records the formerly connected device, slot 1 any other. Only :01 was connected, so
    // slot 1 stays false.
    boolean[] connected = new boolean[2];
    reloaded.reconnectIfFormerlyConnected(context, (d, success) -> connected[d == again ? 0 : 1] = success);
    assertTrue(Start.waitFor(() -> connected[0], 5000));
    assertFalse(connected[1]);

    // shutdown closes the devices but keeps what was stored
    reloaded.shutdown();
    Start.idle();
    assertTrue(reloaded.getConnectedDevices().isEmpty());
    connected[0] = false;
    // A third manager still reconnects :01 after the shutdown.
    new Manager(context).reconnectIfFormerlyConnected(context, (d, success) -> connected[0] = success);
    assertTrue(Start.waitFor(() -> connected[0], 5000));

    // a manager made while Bluetooth is off loads the stored devices once it scans
    shadowOf(adapter).setEnabled(false);
    Manager late = new Manager(context);
    shadowOf(adapter).setEnabled(true);
    List<Device> finished = new ArrayList<>();
    late.startScan(listener(finished));
    // Starting and at once stopping the scan still reports both stored devices to onScanFinished,
    // so the deferred load has run by then.
    late.stopScan();
    Start.idle();
    assertEquals(2, finished.size());
    // A manager built afterwards still finds exactly two stored devices.
    assertEquals(2, new Manager(context).getDevices().size());
  }

  /**
   * Listener that ignores updates and adds each device list given at the end of a scan to
   * finished.
   */
  private static BleManager.ScanListener<Device> listener(List<Device> finished) {
    return new BleManager.ScanListener<Device>() {
      @Override
      public void onScanUpdate(Device device) {
      }

      @Override
      public void onScanFinished(List<? extends Device> devices) {
        finished.addAll(devices);
      }
    };
  }

  @Test
  public void deviceReportsLostLinksAndCloses() {
    Device device = connectedDevice();
    List<Boolean> clean = new ArrayList<>();
    device.setDisconnectListener((d, wasClean) -> clean.add(wasClean));
    // The real callback gets status 8 with a disconnected state. The listener hears false, an
    // unclean loss, and the device is no longer connected.
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    assertTrue(Start.waitFor(() -> clean.size() == 1, 5000));
    assertFalse(clean.get(0));
    assertFalse(device.isConnected());

    // Reconnecting and closing: isConnected is false right after close, and the listener later
    // hears true, a clean end.
    connect(device).close();
    assertFalse(device.isConnected());
    assertTrue(Start.waitFor(() -> clean.size() == 2, 5000));
    assertTrue(clean.get(1));

    // setCreatedBond lets bond() return true. isBonded follows the adapter's bond state, set by
    // hand here, and unbond turns it false again.
    shadowOf(adapter.getRemoteDevice(device.getAddress())).setCreatedBond(true);
    assertTrue(device.bond());
    shadowOf(adapter.getRemoteDevice(device.getAddress())).setBondState(BluetoothDevice.BOND_BONDED);
    assertTrue(device.isBonded());
    assertTrue(device.unbond());
    assertFalse(device.isBonded());
  }

  @Test
  public void scanWithTimeoutStopsAndReportsTheDevices() {
    List<Device> finished = new ArrayList<>();
    // Scan with a 200 ms timeout. The record carries flags 6 and the 16-bit UUID 0xFFE0 (E0 FF
    // little-endian), so its device is accepted and reported when the timeout ends the scan.
    manager.startScan(listener(finished), 200);
    Start.idle();
    assertTrue(manager.isScanning());
    manager.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -50, new byte[]{2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF});
    assertTrue(Start.waitFor(() -> !manager.isScanning(), 5000));
    assertEquals(1, finished.size());
    // Once the timeout has passed, the LE scanner holds no callback.
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

    // a timed scan started again keeps to the new timeout
    manager.startScan(listener(finished), 200);
    // Restarting with 60 s replaces the 200 ms timer, so a second later the scan is still running.
    // stopScan then ends it.
    manager.startScan(listener(finished), 60_000);
    assertFalse(Start.waitFor(() -> !manager.isScanning(), 1000));
    manager.stopScan();
  }

  @Test
  public void scanAcceptsDiscoverableDevicesOfTheServiceAndDecodesNames() {
    List<String> listed = new ArrayList<>();
    manager.startScan(new BleManager.ScanListener<Device>() {
      @Override
      public void onScanUpdate(Device device) {
        listed.add(device.getName());
      }

      @Override
      public void onScanFinished(List<? extends Device> devices) {
      }
    });
    // Each record is a run of AD structures: a length byte, a type byte, then length - 1 data
    // bytes. Type 1 is flags, types 3, 5 and 7 list 16-, 32- and 128-bit service UUIDs
    // little-endian, and types 8 and 9 are the shortened and complete names. Flags 4 has neither
    // discoverable bit (bits 0 and 1), and its record is dropped. For b, the first name structure
    // wins over the later complete name xy.
    byte[][] records = {
        {2, 1, 6, 5, 3, 0x0F, 0x18, (byte) 0xE0, (byte) 0xFF, 2, 9, 'a'},         // second 16-bit UUID
        {2, 1, 1, 5, 5, (byte) 0xE0, (byte) 0xFF, 0, 0, 2, 8, 'b', 3, 9, 'x', 'y'}, // limited, 32-bit; shortened name first
        {2, 1, 6, 17, 7, (byte) 0xFB, 0x34, (byte) 0x9B, 0x5F, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0,
            (byte) 0xE0, (byte) 0xFF, 0, 0, 2, 9, 'c'},                            // 128-bit
        {3, 3, (byte) 0xE0, (byte) 0xFF, 2, 9, 'd'},                               // no flags
        {2, 1, 4, 3, 3, (byte) 0xE0, (byte) 0xFF, 2, 9, 'e'},                      // not discoverable
        {2, 1, 6, 3, 3, 0x0F, 0x18, 2, 9, 'f'},                                    // other service
        {2, 1, 6, 5, 3, 0x0F, 0x18, (byte) 0xE0},                                  // cut short
        {2, 1, 6, 3, 3, 0x01, 0x00, 2, 9, 'g'},                                    // 16-bit part 0x0001
    };
    // Record i goes to address :0i, so each record makes its own device.
    for (int i = 0; i < records.length; i++) {
      manager.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:0" + i), -50, records[i]);
    }
    Start.idle();
    // Only the records named a, b, c and g reach onScanUpdate, in feeding order.
    assertEquals(Arrays.asList("a", "b", "c", "g"), listed);
    assertNotNull(manager.getByAddress("00:11:22:33:44:00"));
    // Only the four accepted records leave a device behind; rejected ones are never added.
    assertEquals(4, manager.getDevices().size());
  }
}
