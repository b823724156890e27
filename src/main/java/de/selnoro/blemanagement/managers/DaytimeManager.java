/*
 * Scans for and builds DaytimeDevice objects, filtering on the service UUID given to the base
 * manager, and shares one instance across the app.
 */
package de.selnoro.blemanagement.managers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.selnoro.blemanagement.BleManager;
import de.selnoro.blemanagement.devices.DaytimeDevice;

import java.util.UUID;

public class DaytimeManager extends BleManager<DaytimeDevice> {

  /**
   * This is the same UUID as UARTService's service, so devices found by this filter are expected
   * to offer the UART service.
   */
  public static final UUID DAYTIME_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

  // -----------------------------------------------------------------------------

  private static DaytimeManager instance;

  /**
   * Lazily created and unsynchronized; the context from the first call is kept, and later calls
   * get that instance whatever context they pass.
   */
  public static DaytimeManager getInstance(Context context) {
    if (instance == null) {
      instance = new DaytimeManager(context);
    }
    return instance;
  }

  // -----------------------------------------------------------------------------

  public DaytimeManager(Context context) {
    super(context, DAYTIME_SERVICE_UUID);
  }

  // -----------------------------------------------------------------------------

  @Override
  protected DaytimeDevice createDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    // Builds a device from scan data; the overload below builds one from a device and a name.
    return new DaytimeDevice(this, device, rssi, scanRecord);
  }

  @Override
  protected DaytimeDevice createDevice(BluetoothDevice device, String name) {
    return new DaytimeDevice(this, device, name);
  }

}
