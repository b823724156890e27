/*
 * Exposes a vendor UART-style service with one raw byte characteristic used for sending and
 * receiving data.
 */
package de.selnoro.blemanagement.services;

import de.selnoro.blemanagement.BleService;
import de.selnoro.blemanagement.characteristics.DataCharacteristic;

import java.util.UUID;

public class UARTService extends BleService {

  /**
   * This matches DaytimeManager's scan UUID, which links found devices to this service.
   */
  private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  /**
   * The one characteristic carries raw bytes with no format conversion.
   */
  private static final UUID TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

  // -----------------------------------------------------------------------------

  public DataCharacteristic tx = new DataCharacteristic(TX);

  // -----------------------------------------------------------------------------

  public UARTService() {
    super(SERVICE);
    registerCharacteristics(tx);
  }
}
