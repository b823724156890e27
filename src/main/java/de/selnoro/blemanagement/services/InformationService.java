/*
 * Exposes the standard Device Information service, reading its identity fields as strings.
 */
package de.selnoro.blemanagement.services;

import de.selnoro.blemanagement.BleService;
import de.selnoro.blemanagement.characteristics.StringCharacteristic;

import java.util.UUID;

public class InformationService extends BleService {

  /**
   * The Device Information service UUID.
   */
  private static final UUID SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
  /**
   * Standard string characteristics: manufacturer, model number, serial number, firmware and
   * hardware revision.
   */
  private static final UUID MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
  private static final UUID MODEL_NAME = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
  private static final UUID SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
  private static final UUID FIRMWARE = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
  private static final UUID HARDWARE = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");

  // -----------------------------------------------------------------------------

  public final StringCharacteristic manufacturer = new StringCharacteristic(MANUFACTURER);
  /**
   * Each field below reads its whole value as a string, because the offset is zero.
   */
  public final StringCharacteristic modelName = new StringCharacteristic(MODEL_NAME);
  public final StringCharacteristic serialNumber = new StringCharacteristic(SERIAL_NUMBER);
  public final StringCharacteristic firmware = new StringCharacteristic(FIRMWARE);
  public final StringCharacteristic hardware = new StringCharacteristic(HARDWARE);

  // -----------------------------------------------------------------------------

  public InformationService() {
    super(SERVICE);
    // All five characteristics are registered in one call so the service knows every one of them.
    registerCharacteristics(manufacturer, modelName, serialNumber, firmware, hardware);
  }

}
