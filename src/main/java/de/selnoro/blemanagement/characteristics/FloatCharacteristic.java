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

  public FloatCharacteristic(UUID uuid, int formatType, int offset) {
    super(uuid, offset);
    this.formatType = formatType;
    setValue(0.0f);
  }

  public FloatCharacteristic(UUID uuid, int formatType) {
    this(uuid, formatType, 0);
  }

  // -----------------------------------------------------------------------------

  @Override
  protected Float readValue(BluetoothGattCharacteristic characteristic, int offset) {
    return characteristic.getFloatValue(formatType, offset);
  }

  @Override
  protected void writeValue(BluetoothGattCharacteristic characteristic, int offset, Float value) {
    // The platform takes a base-10 mantissa and exponent: the smallest exponent whose mantissa
    // fits the format keeps the most digits. For 36.6 in FLOAT this passes 3660000 and -5. Larger
    // magnitudes are IEEE-11073's reserved codes (NaN, infinities, NRes).
    int maxMantissa = formatType == SFLOAT ? 2045 : 8388605;
    int maxExponent = formatType == SFLOAT ? 7 : 127;
    int exponent = -maxExponent - 1;
    double mantissa = Math.rint(value / Math.pow(10, exponent));
    while (Math.abs(mantissa) > maxMantissa && exponent < maxExponent) {
      mantissa = Math.rint(value / Math.pow(10, ++exponent));
    }
    // The platform adds a FLOAT's exponent onto the byte already there, so the value is cleared first.
    if (formatType == FLOAT)
      characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT32, offset);
    characteristic.setValue((int) mantissa, exponent, formatType, offset);
  }

  @Override
  protected void notify(Float value, FloatListener listener, int requestCode, boolean success) {
    listener.onFloat(value, requestCode, success);
  }

  // -----------------------------------------------------------------------------

  public interface FloatListener {

    void onFloat(float value, int requestCode, boolean success);
  }


}
