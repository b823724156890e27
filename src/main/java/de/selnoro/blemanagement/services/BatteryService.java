/*
 * Exposes the standard Bluetooth Battery Service and its level characteristic.
 */
package de.selnoro.blemanagement.services;

import de.selnoro.blemanagement.BleService;
import de.selnoro.blemanagement.characteristics.IntCharacteristic;

import java.util.UUID;

public class BatteryService extends BleService {

  private static final UUID SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
  /**
   * Battery Level, read as one unsigned byte.
   */
  private static final UUID LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

  // -----------------------------------------------------------------------------

  public final IntCharacteristic level = new IntCharacteristic(LEVEL, IntCharacteristic.UINT8);

  // -----------------------------------------------------------------------------

  public BatteryService() {
    super(SERVICE);
    // Registration ties the level characteristic to this service's UUID.
    registerCharacteristics(level);
  }

}
