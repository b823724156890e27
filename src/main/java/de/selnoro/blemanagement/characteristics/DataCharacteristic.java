package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

/**
 * Raw byte payload with no format conversion. The offset is ignored on read and on write, so the
 * whole value is always used.
 */
public class DataCharacteristic extends BleCharacteristic<byte[], DataCharacteristic.DataListener> {

  public DataCharacteristic(UUID uuid, int offset) {
    super(uuid, offset);
  }

  public DataCharacteristic(UUID uuid) {
    this(uuid, 0);
  }

  @Override
  protected byte[] readValue(BluetoothGattCharacteristic characteristic, int offset) {
    return characteristic.getValue();
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int offset, byte[] value) {
    characteristic.setValue(value);
  }

  @Override
  protected void notify(byte[] value, DataListener listener, int requestCode, boolean success) {
    listener.onData(value, requestCode, success);
  }

  public interface DataListener {

    void onData(byte[] data, int requestCode, boolean success);
  }

}
