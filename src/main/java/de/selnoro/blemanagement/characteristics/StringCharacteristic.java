/*
 * Maps a characteristic's bytes to a String and reports each result to a StringListener with the
 * request code and a success flag. Only reads use the offset.
 */
package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

public class StringCharacteristic extends BleCharacteristic<String, StringCharacteristic.StringListener> {

  public StringCharacteristic(UUID uuid, int offset) {
    super(uuid, offset);
  }

  /**
   * An offset of zero makes reads decode the whole value.
   */
  public StringCharacteristic(UUID uuid) {
    this(uuid, 0);
  }

  @Override
  protected String readValue(BluetoothGattCharacteristic characteristic, int offset) {
    // The string is decoded from the offset to the end.
    return characteristic.getStringValue(offset);
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int offset, String value) {
    // Writes ignore the offset and replace the whole value.
    characteristic.setValue(value);
  }

  @Override
  protected void notify(String value, StringListener listener, int requestCode, boolean success) {
    // The result is passed through unchanged, with the caller's request code and success flag.
    listener.onString(value, requestCode, success);
  }

  public interface StringListener {

    void onString(String value, int requestCode, boolean success);
  }

}
