package de.selnoro.blemanagement;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.selnoro.blemanagement.services.GenericService;
import de.selnoro.blemanagement.services.InformationService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Represents the basic properties of a Bluetooth Device.
 * <p>
 * This class provides informations about a Bluetooth device such as name and address, along with
 * the abilities to connect and disconnect.
 * <p>
 * It may be used plainly as-is but shall be extended to convert it to another custom type to
 * support services, characteristics and all other Bluetooth stuff.
 */

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue", "unchecked"})
public class BleDevice<Device extends BleDevice<Device>> {

    // Manager that holds the current object and defining its type by subclassing
    private final BleManager<Device> manager;

    // System Bluetooth device object and informations
    private final BluetoothDevice device;
    private String name, address;
    // -1000 means no RSSI is known. The name-based constructor keeps this value.
    private int rssi = -1000;

    // Gatt for a connected device
    private BleGatt gatt;

    // Services containing characteristics
    private final Collection<BleService> services = new ArrayList<>();

    // Listener that may be invoked for connection notice
    private ConnectListener<? super Device> connectListener;
    private DisconnectListener<? super Device> disconnectListener;

    // Generic services and characteristics that shall be available for all devices
    public final GenericService generic = new GenericService();
    public final InformationService information = new InformationService();

    // Lock to synchronize the gatt operations
    private final Object gattLock = new Object();

    /**
     * Creates a new BleDevice object from a scan result. If the system has no name for the device,
     * the name advertised in the scan record is used, or null if none is available.
     */
    public BleDevice(BleManager<Device> manager, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.manager = manager;
        this.device = device;
        // The system name wins. The scan record is only decoded when the system has no name.
        this.name = device.getName() == null ? decodeDeviceName(scanRecord) : device.getName();
        this.address = device.getAddress();
        this.rssi = rssi;
        // The generic and information services are registered for every device, before any
        // subclass services.
        registerServices(generic, information);
    }

    /**
     * Creates a new BleDevice object with the given name for the Android device.
     *
     * @param manager    The manager instance holding all the devices
     * @param device     The Android Bluetooth device object
     * @param name       The name of the device
     */
    public BleDevice(BleManager<Device> manager, BluetoothDevice device, String name) {
        this.manager = manager;
        this.device = device;
        this.name = name;
        this.address = device.getAddress();
        registerServices(generic, information);
    }

    // Advertising data types carrying the device name
    private static final byte SHORTENED_LOCAL_NAME = 0x08, COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Decodes the display device name from the raw advertising data, made of length-prefixed
     * structures whose first byte after the length is the data type.
     */
    private static String decodeDeviceName(byte[] rawPackage) {
        // The advertising data is a list of structures: [length][type][data], where length counts
        // the type byte plus the data. Example: 05 09 61 62 63 64 gives size 5, type 0x09 and 4
        // name bytes "abcd", and the next structure starts at i = 6.
        if (rawPackage == null) return null;
        int len = rawPackage.length, i = 0;
        // i + 1 < len guarantees that both the length byte and the type byte are inside the array.
        while (i + 1 < len) {
            int size = rawPackage[i] & 0xFF;
            // A zero length marks the end of the meaningful data, and trailing padding is ignored.
            if (size == 0) break;
            byte type = rawPackage[i + 1];
            if (type == SHORTENED_LOCAL_NAME || type == COMPLETE_LOCAL_NAME) {
                try {
                    // The first name structure wins, so a shortened name placed before the
                    // complete one is returned. A length running past the array end is caught and
                    // yields null.
                    return new String(rawPackage, i + 2, size - 1, "UTF-8");
                } catch (UnsupportedEncodingException | IndexOutOfBoundsException ignore) {
                    break;
                }
            }
            // Skips the length byte plus size bytes.
            i += size + 1;
        }
        return null;
    }

    /**
     * Adds services to the ones handled by the gatt connection of this device.
     */
    protected final void registerServices(BleService... s) {
        // BleGatt copies the characteristics into its own map when connect creates it. Services
        // registered after connect only get characteristic callbacks after the next connect.
        services.addAll(Arrays.asList(s));
    }

    /**
     * Returns the device name if specified.
     */
    public String getName() {
        return name;
    }

    /**
     * Overrides the device name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Retrieves the carried Bluetooth address (Simple alias for accessing the field).
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the RSSI for the last BLE scan results it appeared. If no RSSI has been specified, it
     * defaults to -1000.
     */
    public int getRSSI() {
        return rssi;
    }

    void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Returns whether the device is currently connected.
     */
    public boolean isConnected() {
        return gatt != null && gatt.isConnected();
    }

    /**
     * An event method to be called only by the Bluetooth GATT object upon connection establishment.
     * The connection established status (success) is passed into the method.
     */
    void onConnect(boolean success) {
        if (success) {
            // Devices are saved only when a connection succeeds.
            manager.saveDevices();
        }
        if (connectListener != null) {
            connectListener.onConnect((Device) this, success);
            // The connect listener fires once. The disconnect listener, by contrast, stays set.
            connectListener = null;
        }
    }

    /**
     * An event method to be called only by the Bluetooth GATT object upon disconnection. The
     * disconnection clean status (clean) is passed into the method.
     */
    void onDisconnect(boolean clean) {
        // Devices are saved on every disconnect, whether clean or not.
        manager.saveDevices();
        if (disconnectListener != null) {
            disconnectListener.onDisconnect((Device) this, clean);
        }
    }

    /**
     * Establishes a new gatt connection with the current instance of BleDevice.
     */
    public void connect(final Context context) {
        synchronized (gattLock) {
            // The old connection is closed under the same lock before it is replaced, so at most
            // one BleGatt belongs to this device.
            close();
            gatt = new BleGatt(context, this, device, services);
        }
    }

    /**
     * Establishes a new gatt connection with the current instance of BleDevice and invokes the
     * provided listener when the connection is established, either successfully or not.
     */
    public void connect(Context context, ConnectListener<? super Device> listener) {
        // Set before connecting, because the result of the posted connection attempt is delivered
        // to this field.
        connectListener = listener;
        connect(context);
    }

    /**
     * Ends the current gatt connection.
     */
    public void close() {
        synchronized (gattLock) {
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
        }
    }

    /**
     * Sets a new listener to be called when the device is disconnected.
     */
    public void setDisconnectListener(DisconnectListener<? super Device> listener) {
        disconnectListener = listener;
    }

    /**
     * Returns the associated BleManager object.
     */
    public BleManager<Device> getManager() {
        return manager;
    }

    /**
     * Returns whether the device is currently bonded.
     */
    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Initiates the bond sequence with the bluetooth device.
     */
    public boolean bond() {
        return device.createBond();
    }

    /**
     * Initiates the removal of the bonding of the Bluetooth device with the system, through the
     * hidden removeBond method.
     * <strong>Note:</strong> used without any restriction, this may cause security error and remove
     * informations that should not be. Should be used at your own risks.
     */
    public boolean unbond() {
        try {
            // removeBond is not public API, so it is reached by reflection. Any failure, including
            // a missing method, returns false after printing the stack trace.
            return (boolean) device.getClass().getMethod("removeBond", (Class[]) null)
                    .invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Identity is the address alone. Name, RSSI and subclass are ignored, consistent with
        // equals.
        return address.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && address.equals(((BleDevice) o).address);
    }

    /**
     * Interface to be called for handling the connection events of the GATT object once it is
     * established, either was successful or not.
     */
    @SuppressWarnings("WeakerAccess")
    public interface ConnectListener<Device> {
        void onConnect(Device device, boolean success);
    }

    /**
     * Interface to be called for handling the disconnection events of the GATT object once it is
     * disconnected, either with clean status or not.
     */
    @SuppressWarnings("WeakerAccess")
    public interface DisconnectListener<Device> {
        void onDisconnect(Device device, boolean clean);
    }
}
