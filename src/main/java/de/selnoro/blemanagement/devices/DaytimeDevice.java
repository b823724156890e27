/*
 * Defines the device type that DaytimeManager creates, carrying one UART service for byte
 * exchange.
 */
package de.selnoro.blemanagement.devices;

import android.bluetooth.BluetoothDevice;

import de.selnoro.blemanagement.BleDevice;
import de.selnoro.blemanagement.managers.DaytimeManager;
import de.selnoro.blemanagement.services.UARTService;

public class DaytimeDevice extends BleDevice<DaytimeDevice> {

  public final UARTService uart = new UARTService();

  // -----------------------------------------------------------------------------

  public DaytimeDevice(DaytimeManager manager, BluetoothDevice device, int rssi, byte[] scanRecord) {
    super(manager, device, rssi, scanRecord);
    // Both constructors register the UART service, so it is attached whichever path created the
    // device.
    registerServices(uart);
  }

  public DaytimeDevice(DaytimeManager manager, BluetoothDevice device, String name) {
    super(manager, device, name);
    registerServices(uart);
  }

  // -----------------------------------------------------------------------------

  @Override
  public String toString() {
    // Shows the device by its name instead of the default object text.
    return getName();
  }
}
