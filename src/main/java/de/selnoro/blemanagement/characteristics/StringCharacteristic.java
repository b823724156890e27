package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

public class StringCharacteristic extends BleCharacteristic<String, StringCharacteristic.StringListener> {

  public StringCharacteristic(UUID uuid, int confirmWriteInterval) {
    super(uuid, confirmWriteInterval);
  }

  public StringCharacteristic(UUID uuid) {
    this(uuid, 0);
  }

  @Override
  protected String readValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval) {
    // confirmWriteInterval serves as the byte offset here, so the string is decoded from that
    // offset to the end.
    return characteristic.getStringValue(confirmWriteInterval);
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval, String value) {
    // Writes ignore the interval and replace the whole value.
    characteristic.setValue(value);
  }

  @Override
  protected void notify(String value, StringListener listener, int confirmWriteInterval, boolean confirmWrite) {
    listener.onString(value, confirmWriteInterval, confirmWrite);
  }

  public interface StringListener {

    void onString(String value, int confirmWriteInterval, boolean confirmWrite);
  }

}
