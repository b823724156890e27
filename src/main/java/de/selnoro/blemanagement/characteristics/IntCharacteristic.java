/*
 * Wraps a GATT characteristic whose value is a single integer in one of six signed or unsigned
 * widths chosen at construction. Reads and writes go through the platform's integer accessors at
 * the configured offset and format, and each result is passed to an IntListener together with the
 * request code and a success flag.
 */
package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

public class IntCharacteristic extends BleCharacteristic<Integer, IntCharacteristic.IntListener> {


  /**
   * These are the platform's own format codes, so they can be handed straight to getIntValue and
   * setValue.
   */
  public static final int INT8 = BluetoothGattCharacteristic.FORMAT_SINT8;
  public static final int INT16 = BluetoothGattCharacteristic.FORMAT_SINT16;
  public static final int INT32 = BluetoothGattCharacteristic.FORMAT_SINT32;
  public static final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
  public static final int UINT16 = BluetoothGattCharacteristic.FORMAT_UINT16;
  public static final int UINT32 = BluetoothGattCharacteristic.FORMAT_UINT32;

  // -----------------------------------------------------------------------------

  private final int formatType;

  // -----------------------------------------------------------------------------

  public IntCharacteristic(UUID uuid, int formatType, int offset) {
    super(uuid, offset);
    this.formatType = formatType;
    // Runs after formatType is assigned, so the characteristic begins with a zero value.
    setValue(0);
  }

  public IntCharacteristic(UUID uuid, int formatType) {
    this(uuid, formatType, 0);
  }

  // -----------------------------------------------------------------------------

  @Override
  protected Integer readValue(BluetoothGattCharacteristic characteristic, int offset) {
    // The platform decodes the format's width in bytes from the offset, little-endian,
    // sign-extending only the signed formats.
    return characteristic.getIntValue(formatType, offset);
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int offset, Integer value) {
    // Only the format's width is written, as its low-order bytes: 300 written as UINT8 stores 44.
    characteristic.setValue(value, formatType, offset);
  }

  @Override
  protected void notify(Integer value, IntListener listener, int requestCode, boolean success) {
    listener.onInt(value, requestCode, success);
  }

  // -----------------------------------------------------------------------------

  public interface IntListener {

    void onInt(int value, int requestCode, boolean success);
  }

}
