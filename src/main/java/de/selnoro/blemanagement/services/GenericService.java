/*
 * Exposes the Generic Access service and its Device Name characteristic as a string.
 */
package de.selnoro.blemanagement.services;

import de.selnoro.blemanagement.BleService;
import de.selnoro.blemanagement.characteristics.StringCharacteristic;

import java.util.UUID;

public class GenericService extends BleService {

  private static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
  /**
   * Device Name, decoded as a string.
   */
  private static final UUID NAME = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");

  // -----------------------------------------------------------------------------

  public final StringCharacteristic name = new StringCharacteristic(NAME);

  // -----------------------------------------------------------------------------

  public GenericService() {
    super(SERVICE);
    // Registered so the name characteristic belongs to this service.
    registerCharacteristics(name);
  }

}
