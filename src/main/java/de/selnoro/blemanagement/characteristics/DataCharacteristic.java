package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

/**
 * Raw byte payload with no format conversion. The interval argument is ignored on read and on
 * write, so the whole value is always used.
 */
public class DataCharacteristic extends BleCharacteristic<byte[], DataCharacteristic.DataListener> {

  public DataCharacteristic(UUID uuid, int confirmWriteInterval) {
    super(uuid, confirmWriteInterval);
  }

  public DataCharacteristic(UUID uuid) {
    this(uuid, 0);
  }

  @Override
  protected byte[] readValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval) {
    return characteristic.getValue();
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval, byte[] value) {
    characteristic.setValue(value);
  }

  @Override
  protected void notify(byte[] value, DataListener listener, int confirmWriteInterval, boolean confirmWrite) {
    listener.onData(value, confirmWriteInterval, confirmWrite);
  }

  public interface DataListener {

    void onData(byte[] data, int confirmWriteInterval, boolean confirmWrite);
  }

}
