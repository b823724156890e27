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
    // The platform takes a base-10 mantissa and exponent: the smallest exponent whose mantissa
    // fits the format keeps the most digits. For 36.6 in FLOAT this passes 3660000 and -5.
    int maxMantissa = formatType == SFLOAT ? 2047 : 8388607;
    int maxExponent = formatType == SFLOAT ? 7 : 127;
    int exponent = -maxExponent - 1;
    long mantissa = Math.round(value / Math.pow(10, exponent));
    while (Math.abs(mantissa) > maxMantissa && exponent < maxExponent) {
      mantissa = Math.round(value / Math.pow(10, ++exponent));
    }
    characteristic.setValue((int) mantissa, exponent, formatType, confirmWriteInterval);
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
