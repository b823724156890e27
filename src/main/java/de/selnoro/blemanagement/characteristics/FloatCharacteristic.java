package de.selnoro.blemanagement.characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import de.selnoro.blemanagement.BleCharacteristic;

import java.util.UUID;

/**
 * Float in one of the platform float formats. SFLOAT and FLOAT alias the platform constants so
 * callers need not import BluetoothGattCharacteristic.
 */
public class FloatCharacteristic extends BleCharacteristic<Float, FloatCharacteristic.FloatListener> {

  public static final int SFLOAT = BluetoothGattCharacteristic.FORMAT_SFLOAT;
  public static final int FLOAT = BluetoothGattCharacteristic.FORMAT_FLOAT;

  // -----------------------------------------------------------------------------

  private final int formatType;

  // -----------------------------------------------------------------------------

  public FloatCharacteristic(UUID uuid, int formatType, int confirmWriteInterval) {
    super(uuid, confirmWriteInterval);
    this.formatType = formatType;
    setValue(0.0f);
  }

  public FloatCharacteristic(UUID uuid, int formatType) {
    this(uuid, formatType, 0);
  }

  // -----------------------------------------------------------------------------

  @Override
  protected Float readValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval) {
    // confirmWriteInterval is passed where the platform expects the byte offset of the value.
    return characteristic.getFloatValue(formatType, confirmWriteInterval);
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int confirmWriteInterval, Float value) {
    // Splits the raw IEEE bits into the low 23 bits as mantissa and the next 8 as biased exponent.
    // For 1.0f (0x3F800000) this passes 0 and 127.
    int intBits = Float.floatToRawIntBits(value);
    characteristic.setValue(intBits & 0x007fffff, (intBits & 0x7f800000) >> 23, formatType, confirmWriteInterval);
  }

  @Override
  protected void notify(Float value, FloatListener listener, int confirmWriteInterval, boolean confirmWrite) {
    listener.onFloat(value, confirmWriteInterval, confirmWrite);
  }

  // -----------------------------------------------------------------------------

  public interface FloatListener {

    void onFloat(float value, int confirmWriteInterval, boolean confirmWrite);
  }


}
