package de.selnoro.blemanagement;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Represents the basic fields of a Bluetooth Characteristic.
 *
 * This class manages both value and listeners syncing with Bluetooth Characteristic objects. It
 * allows to read, write, enable and disable notifications with simplified syntax and using the
 * request queue of the associated BleGatt.
 *
 * This class shall be extended directly according to the type of your characteristic. It provides
 * listeners logic and return values of such. This logic is type dependant due to specified
 * limitations on how Bluetooth Characteristic should be used.
 *
 * When subclassing it, you should declare it as a field of a {@link BleService} subclass to make it
 * available. That allows you to read, write, (en|dis)able notification on the Characteristic and
 * provides listener methods.
 *
 * Subclasses implement three methods:
 *  - The readValue method is called to set the current value.
 *  - The writeValue method is called before sending the current value.
 *  - The notify method is called to pass the value to a listener.
 * Those methods allows you to define a custom logic to read and write values to the Bluetooth, due
 * to the general limitation concerning Characteristics specifications defined by GATT.
 */
@SuppressWarnings({"StatementWithEmptyBody", "unchecked", "unused", "WeakerAccess"})
public abstract class BleCharacteristic<T, Listener> {

    // Base UUID for notifications management
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Characteristic informations
    private final UUID uuid;
    // Passed unchanged to every readValue and writeValue call. This class never interprets it.
    private final int offset;
    private BleGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private T value;

    // Latest value status
    private boolean cached;

    // Listeners
    private Listener readListener, writeListener, changeListener;
    // One code is shared by the read, write and change listeners. Each new request overwrites it,
    // so a callback reports the code of the latest request, not necessarily the request that
    // caused the callback.
    private int requestCode;

    /**
     * Creates a Bluetooth Characteristic object.
     *
     * All subclasses must call this constructor to work properly.
     *
     * @param uuid The UUID associated to this characteristic.
     * @param offset The position in the value's raw byte array to perform the reading or write
     */
    protected BleCharacteristic(UUID uuid, int offset) {
        this.uuid = uuid;
        this.offset = offset;
    }

    /**
     * Returns whether or not this characteristic is enabled and is hence ready to be used with its
     * device. This is equivalent to check whether or not characteristic and gatt are defined.
     */
    public final boolean isEnabled() {
        // Until both are set, every read, write and notification call returns false without
        // storing its listener or request code.
        return gatt != null && characteristic != null;
    }

    /**
     * Returns the last value read from or written to the device.
     */
    public final T getValue() {
        return value;
    }

    /**
     * Defines a new value to be written to the device.
     */
    public final void setValue(T value) {
        // Setting an equal value keeps the cached flag, so readCached can still answer locally.
        // Any different value, including null, marks the cache stale. When the current value is
        // null, the new value is always stored and the cache is always marked stale.
        if (this.value == null || !this.value.equals(value)) {
            cached = false;
            this.value = value;
        }
    }

    /**
     * Requests a read of the current characteristic value with an optional set of listeners and a
     * request code to identify the reading operation.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     * @param retry Whether or not to add this request into a queue and try it again later.
     *              If not, the request is dropped when the connection is busy.
     */
    public final boolean read(Listener listener, int requestCode, boolean retry) {
        // The listener stays registered after its callback, so every later read result reaches it
        // until it is replaced. The result of the read arrives in readCharacteristic. The returned
        // flag comes from BleGatt.read, which returns false even when the request was posted.
        if (isEnabled()) {
            this.readListener = listener;
            this.requestCode = requestCode;
            return gatt.read(characteristic, retry);
        }
        return false;
    }

    /**
     * Requests a read of the current characteristic value. If possible, the request is added into
     * a queue and executed later.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     */
    public final boolean read(Listener listener, int requestCode) {
        return read(listener, requestCode, true);
    }

    /**
     * Requests a read of the current characteristic value. If possible, the request is added into
     * a queue and executed later.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     */
    public final boolean read(Listener listener) {
        // A request code of -1 is used when none is given.
        return read(listener, -1);
    }

    /**
     * Requests a read of the current characteristic value only if the current value hasn't been
     * obtained through a read call from the device.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     * @param retry Whether or not to add this request into a queue and try it again later.
     *              If not, the request is dropped when the connection is busy.
     * @return Whether the cached value was delivered immediately.
     */
    public final boolean readCached(Listener listener, int requestCode, boolean retry) {
        if (isEnabled()) {
            this.readListener = listener;
            this.requestCode = requestCode;
            // On a cache hit, the listener is called synchronously on the caller's thread with
            // success true, and nothing is sent to the device. The listener is stored even on a
            // hit, so the next read callback also reaches it.
            if (cached) {
                if (listener != null) {
                    notify(value, listener, requestCode, true);
                }
                return true;
            } else {
                // On a miss this behaves like read(). BleGatt.read returns false, so true from
                // this method only ever means the cached value was delivered immediately.
                return gatt.read(characteristic, retry);
            }
        }
        return false;
    }

    /**
     * Requests a read of the current characteristic value only if the current value hasn't been
     * read through a read call from the device. The request is added into a queue and executed
     * later if possible.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     * @return Whether the cached value was delivered immediately.
     */
    public final boolean readCached(Listener listener, int requestCode) {
        return readCached(listener, requestCode, true);
    }

    /**
     * Requests a read of the current characteristic value only if the current value hasn't been
     * read through a read call from the device. The request is added into a queue and executed
     * later if possible.
     *
     * @param listener The listener to be notified on this specific reading operation, either with a
     *                   successful read or a failure
     * @return Whether the cached value was delivered immediately.
     */
    public final boolean readCached(Listener listener) {
        return readCached(listener, -1);
    }

    /**
     * Requests a write of the current characteristic value with an optional set of listeners and a
     * request code to identify the writing operation.
     *
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     * @param retry Whether or not to add this request into a queue and try it again later.
     *              If not, the request is dropped when the connection is busy.
     */
    public final boolean write(Listener listener, int requestCode, boolean retry) {
        if (isEnabled()) {
            this.writeListener = listener;
            this.requestCode = requestCode;
            // The current value is encoded into the shared characteristic object now. A queued
            // request sends whatever that object holds when the request starts, so a second write
            // issued before then replaces the first write's bytes.
            writeValue(characteristic, offset, value);
            return gatt.write(characteristic, retry);
        }
        return false;
    }

    /**
     * Requests a write of the current characteristic value. The request is added into a queue and
     * executed later if possible.
     *
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     */
    public final boolean write(Listener listener, int requestCode) {
        return write(listener, requestCode, true);
    }

    /**
     * Requests a write of the current characteristic value. The request is added into a queue and
     * executed later if possible.
     *
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     */
    public final boolean write(Listener listener) {
        return write(listener, -1);
    }

    /**
     * Requests a write of the provided characteristic value with an optional set of listeners and a
     * request code to identify the writing operation.
     *
     * @param value The value to be set and written
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     * @param retry Whether or not to add this request into a queue and try it again later.
     *              If not, the request is dropped when the connection is busy.
     */
    public final boolean write(T value, Listener listener, int requestCode, boolean retry) {
        // This assigns the value directly without touching cached, unlike setValue. The cached
        // flag is recomputed in writeCharacteristic when the write callback arrives.
        this.value = value;
        return write(listener, requestCode, retry);
    }

    /**
     * Requests a write of the provided characteristic value with an optional set of listeners and a
     * request code to identify the writing operation. The request is added into a queue and
     * executed later if possible.
     *
     * @param value The value to be set and written
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     */
    public final boolean write(T value, Listener listener, int requestCode) {
        this.value = value;
        return write(listener, requestCode);
    }

    /**
     * Requests a write of the provided characteristic value with an optional set of listeners and a
     * request code to identify the writing operation. The request is added into a queue and
     * executed later if possible.
     *
     * @param value The value to be set and written
     * @param listener The listener to be notified on this specific writing operation, either with a
     *                   successful write or a failure
     */
    public final boolean write(T value, Listener listener) {
        this.value = value;
        return write(listener);
    }

    /**
     * Requests to enable the notifications of the current characteristic new values with an
     * optional set of listeners and a request code to identify the notification operation.
     *
     * @param listener The listener to be notified on this specific notification operation, either
     *                   with a successful notification or a failure
     * @param requestCode An identifier to differentiate multiple simultaneous requests
     */
    public final boolean enableNotification(Listener listener, int requestCode) {
        if (isEnabled()) {
            this.changeListener = listener;
            this.requestCode = requestCode;
            // The change listener and request code are replaced even when the descriptor is
            // missing and false is returned.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                // The peripheral only sends notifications once this CCCD is written.
                // setCharacteristicNotification only enables local delivery on Android. Both calls
                // are posted to the main looper in this order, so the descriptor write is
                // attempted first.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor, true);
                return gatt.setNotification(characteristic, true, true);
            }
        }
        return false;
    }

    /**
     * Requests to enabled the notifications of the current characteristic value. The request is
     * added into a queue and executed later if possible.
     *
     * @param listener The listener to be notified on this specific notification operation, either
     *                   with a successful notification or a failure
     */
    public final boolean enableNotification(Listener listener) {
        return enableNotification(listener, -1);
    }

    /**
     * Requests to disable the notifications of the current characteristic new values.
     */
    public final boolean disableNotification() {
        if (isEnabled()) {
            // Cleared at once, so change callbacks that arrive before the descriptor write
            // completes no longer reach the old listener.
            this.changeListener = null;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor, true);
                return gatt.setNotification(characteristic, false, true);
            }
        }
        return false;
    }

    /**
     * Defines the characteristic to send its writing requests with a response callback
     * (true) or not (false).
     */
    public final void setWriteWithResponse(boolean writeWithResponse) {
        // The write type is stored on the Android characteristic object, not in this class. It has
        // no effect before setCharacteristic, and it must be set again whenever a new object is
        // assigned.
        if (characteristic != null) {
            characteristic.setWriteType(
                    writeWithResponse
                            ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            );
        }
    }

    //
    //  Package methods
    //

    /**
     * Retrieves the characteristic UUID.
     */
    final UUID getUuid() {
        return uuid;
    }

    /**
     * Sets the Android Bluetooth characteristic.
     */
    final void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value of a new object has not been decoded yet, so any cached value is treated as
        // stale.
        this.characteristic = characteristic;
        cached = false;
    }

    /**
     * Reads the value on an existing Bluetooth Characteristic and updates the value.
     */
    final void readCharacteristic(boolean success) {
        // When there are no bytes, the previous value is kept but marked stale. The listener is
        // still called with that old value and the given success flag.
        if (characteristic == null || characteristic.getValue() == null) {
            cached = false;
        } else {
            value = readValue(characteristic, offset);
            // Bytes are decoded even when the read failed, but only a successful read makes them
            // count as cached.
            cached = success;
        }
        if (readListener != null) {
            notify(value, readListener, requestCode, success);
        }
    }

    /**
     * Reads the value on an existing Bluetooth Characteristic and updates the value.
     */
    final void writeCharacteristic(boolean success) {
        if (characteristic == null || characteristic.getValue() == null) {
            cached = false;
        } else {
            // The value is decoded again from the characteristic after the write. getValue then
            // reflects the bytes the characteristic holds, not the object that was passed to
            // write.
            value = readValue(characteristic, offset);
            cached = success;
        }
        if (writeListener != null) {
            notify(value, writeListener, requestCode, success);
        }
    }

    /**
     * Reads the value on an existing Bluetooth Characteristic and updates the value.
     */
    final void changeCharacteristic() {
        if (characteristic == null || characteristic.getValue() == null) {
            cached = false;
        } else {
            value = readValue(characteristic, offset);
            // Notifications always count as fresh. They are reported with success true and the
            // latest request code.
            cached = true;
        }
        if (changeListener != null) {
            notify(value, changeListener, requestCode, true);
        }
    }

    /**
     * Sets the Bluetooth gatt associated to the Bluetooth Characteristic to ease calls.
     */
    final void setGatt(BleGatt gatt) {
        this.gatt = gatt;
    }

    //
    //  Abstract methods
    //

    /**
     * Reads the current characteristic value for a specific device.
     *
     * @param characteristic The Android Bluetooth fresh object, with the value that must be read.
     * @param offset The offset in the the characteristic value raw byte array.
     */
    abstract protected T readValue(BluetoothGattCharacteristic characteristic, int offset);

    /**
     * Updates the characteristic value for a specific device with its current set value.
     *
     * @param characteristic The Android Bluetooth fresh object to update.
     * @param offset The offset in the the characteristic value raw byte array.
     * @param value The new value to be set.
     */
    abstract protected void writeValue(BluetoothGattCharacteristic characteristic, int offset, T value);

    /**
     * Notifies the listener of the preferred Listener subinterface about the
     * requestCode to allow.
     *
     * @param value The latest value set by the most recent read, write, or notification
     * @param listener The Listener of any type encapsulated in this object that should be called
     * @param requestCode The requestCode to identify multiple simultaneous request
     * @param success Whether the operation succeeded
     */
    abstract protected void notify(T value, Listener listener, int requestCode, boolean success);
}
