/*
 * Scans for Bluetooth LE devices, keeps the list of known devices and stores it in shared
 * preferences. Results from either scanner API reach onLeScan, which posts them to the main
 * thread, where confirmAdvData filters them and the subclass's createDevice builds the device;
 * only new devices go to the listener. stopScan, called directly or by the timeout task on the
 * single-thread executor, stops the scanner on the main thread, saves the list and passes a copy
 * to onScanFinished. The list is loaded once, when Bluetooth is first seen on, and after shutdown
 * nothing is saved again.
 */
package de.selnoro.blemanagement;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager is itself the legacy scan callback, so adapter.startLeScan delivers straight to
 * onLeScan, the same entry the newer ScanCallback forwards to.
 */
public abstract class BleManager<Device extends BleDevice<Device>> implements BluetoothAdapter.LeScanCallback {
	public interface ScanListener<Device> {
		void onScanUpdate(Device device);
		void onScanFinished(List<? extends Device> devices);
	}

	private static final int LE_ENABLED = 3;
	/**
	 * Advertising data type codes from the Bluetooth assigned numbers, matched against the type
	 * byte of each element; the two mode constants are bits inside the flags data byte.
	 */
	private static final byte FLAGS_BIT = 0b1;
	private static final byte LE_LIMITED_MODE = 0b1;
	private static final byte LE_GENERAL_MODE = 0b10;
	private static final byte MORE_16_BIT = 0b10;
	private static final byte COMPLETE_16_BIT = 0b11;
	private static final byte MORE_32_BIT = 0b100;
	private static final byte COMPLETE_32_BIT = 0b101;
	private static final byte MORE_128_BIT = 0b110;
	private static final byte COMPLETE_128_BIT = 0b111;

	private static final String PREFERENCE_FILE = "DE_GNM_BLEMANAGEMENT";
	/**
	 * The stored value is a string set with one JSON object per device, using the three keys
	 * below.
	 */
	private static final String DEVICES_KEY = "de.selnoro.blemanagement.DEVICES";
	private static final String ADDRESS_KEY = "address";
	private static final String NAME_KEY = "name";
	private static final String CONNECTED_KEY = "connected";

	protected final BluetoothAdapter adapter;
	private final SharedPreferences preferences;
	private ScheduledExecutorService executor;
	private Handler handler;

	private ScanListener<? super Device> listener;
	private List<Device> devices = new ArrayList<>();
	private List<Device> formerlyConnected = new ArrayList<>();
	/**
	 * Holds characters four to seven of each UUID string, the 16-bit part under the Bluetooth base
	 * UUID; an empty set lets every discoverable device pass.
	 */
	private final Set<String> uuids;
	private ScheduledFuture stopper;
	private ScanCallback scanCallback;
	private ScanSettings scanSettings;
	private BluetoothLeScanner leScanner;

	private boolean scanning;
	/**
	 * Once set by shutdown, saveDevices returns without writing.
	 */
	private boolean freezing;
	private boolean broken;
	private boolean loaded;

	protected BleManager(Context context, UUID... uuids) {
		preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		BluetoothManager service = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = service.getAdapter();             // verify later with isEnabled
		// Each UUID is reduced to its 16-bit part, so UUIDs that share it collapse into one entry.
		this.uuids = new HashSet<>(uuids.length);
		for (UUID uuid : uuids)
			this.uuids.add(uuid.toString().substring(4, 8));
		// The executor only runs scan timeouts, and the handler moves scanner calls and device
		// list changes onto the main thread.
		executor = Executors.newSingleThreadScheduledExecutor();
		handler = new Handler(Looper.getMainLooper());
		// With Bluetooth off, no devices are loaded and no scanner is created. startScan and
		// getByAddress load them, and startScan calls initLeScanner again.
		if (adapter != null && adapter.isEnabled()) {
			loadDevices();
			initLeScanner();
		}
	}


	public static boolean isBleEnabled(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}


	public static boolean checkBluetooth(Activity activity) {
		BluetoothManager service = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = service.getAdapter();
		return adapter != null && adapter.isEnabled();
	}


	private void initLeScanner() {
		// Runs at most once, since it checks for an existing scanner; below Lollipop nothing is
		// built and the legacy adapter scan is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner == null) {
			leScanner = adapter.getBluetoothLeScanner();
			scanCallback = new ScanCallback() {
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onScanResult(int callbackType, ScanResult result) {
					ScanRecord scanRecord = result.getScanRecord();
					// A result without a scan record is dropped, because confirmAdvData needs the
					// raw bytes.
					if (scanRecord == null) return;
					BleManager.this.onLeScan(result.getDevice(), result.getRssi(), scanRecord.getBytes());
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
				}

				@Override
				public void onScanFailed(int errorCode) {
				}
			};
			ScanSettings.Builder builder = new ScanSettings.Builder();
			builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
				builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			}
			scanSettings = builder.build();
		}
	}


	/**
	 * Devices are closed while freezing is already set, so closing them cannot rewrite the stored
	 * list; with the executor gone, later timed scans run without a timeout.
	 */
	public final void shutdown() {
		freezing = true;
		closeAll();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}


	private void loadDevices() {
		// Set first, so a partly failing load is never retried.
		loaded = true;
		Set<String> jsons = preferences.getStringSet(DEVICES_KEY, Collections.<String>emptySet());
		for (String json : jsons) {
			try {
				JSONObject configuration = new JSONObject(json);
				String address = configuration.getString(ADDRESS_KEY);
				// A null name is saved without a name entry.
				String name = configuration.optString(NAME_KEY, null);
				boolean connected = configuration.getBoolean(CONNECTED_KEY);
				BluetoothDevice bleDevice = adapter.getRemoteDevice(address);
				if (bleDevice == null) continue;
				Device device = createDevice(bleDevice, name);
				devices.add(device);
				if (connected)
					formerlyConnected.add(device);
			} catch (JSONException ex) {
			}
		}
	}


	void saveDevices() {
		if (freezing) return;
		// Each device becomes one JSON string; identical strings collapse in the set, and apply
		// writes in the background.
		Set<String> values = new HashSet<>(devices.size());
		for (Device device : devices) {
			try {
				JSONObject configuration = new JSONObject();
				configuration.put(ADDRESS_KEY, device.getAddress());
				configuration.put(NAME_KEY, device.getName());
				configuration.put(CONNECTED_KEY, device.isConnected());
				values.add(configuration.toString());
			} catch (JSONException e) {
			}
		}
		preferences.edit().putStringSet(DEVICES_KEY, values).apply();
	}


	public void reconnectIfFormerlyConnected(Context context, BleDevice.ConnectListener<? super Device> listener) {
		// Only devices stored as connected at load time are reconnected; devices found later are
		// not in this list.
		for (Device device: formerlyConnected) {
			device.connect(context, listener);
		}
	}



	public List<Device> getDevices() {
		return new ArrayList<>(devices);
	}



	public List<Device> getBondedDevices() {
		List<Device> bonded = new ArrayList<>();
		for (Device device : devices)
			if (device.isBonded())
				bonded.add(device);
		return bonded;
	}



	public List<Device> getConnectedDevices() {
		List<Device> connected = new ArrayList<>();
		for (Device device : devices)
			if (device.isConnected())
				connected.add(device);
		return connected;
	}



	public boolean isScanning() { return scanning; }



	public boolean isBroken() {
		return broken;
	}



	public void setBroken(boolean broken) {
		this.broken = broken;
	}



	public boolean startScan(final ScanListener<? super Device> listener) {
		// Fails with false when there is no adapter or it is off; the listener is then left
		// unchanged.
		if (adapter == null || !adapter.isEnabled())
			return false;
		if (!loaded)
			loadDevices();
		this.listener = listener;
		scanning = true;
		initLeScanner();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BleManager.this.leScanner != null)
					BleManager.this.leScanner.startScan(Collections.<ScanFilter>emptyList(), BleManager.this.scanSettings, BleManager.this.scanCallback);
				else
					BleManager.this.adapter.startLeScan(BleManager.this);
			}
		});
		return true;
	}



	public boolean startScan(final ScanListener<? super Device> listener, long timeout) {
		// The timeout is counted in milliseconds from now and runs stopScan on the executor
		// thread.
		if (executor != null) {
			// Without an executor (after shutdown) the scan has no timeout. An earlier timeout is
			// replaced.
			if (stopper != null)
				stopper.cancel(false);
			stopper = executor.schedule(new Runnable() {
				@Override
				public void run() {
					stopScan();
				}
			}, timeout, TimeUnit.MILLISECONDS);
		}
		return startScan(listener);
	}



	public Device getByAddress(String address) {
		if (adapter != null && adapter.isEnabled()) {
			if (!loaded)
				loadDevices();
			BluetoothDevice bleDevice = adapter.getRemoteDevice(address);
			// A null name becomes an empty string before createDevice.
			String deviceName = bleDevice.getName();
			Device device = createDevice(bleDevice, deviceName == null ? "" : deviceName);
			// A kept device is returned, not the new object.
			int index = devices.indexOf(device);
			// Lookup goes through the devices' equals, so a device built for an address already in
			// the list is swapped for the stored one.
			if (index < 0)
				devices.add(device);
			else
				device = devices.get(index);
			return device;
		}
		// Returns null when Bluetooth is off or missing.
		return null;
	}

	public void stopScan() {
		// A pending timeout is dropped even when no scan is running.
		if (stopper != null) {
			stopper.cancel(false);
			stopper = null;
		}
		if (scanning) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A stop already carried out by an earlier task is not repeated.
					if (!BleManager.this.scanning)
						return;
					// With Bluetooth off, the scanner is not touched, but the list is still saved
					// and the listener still gets onScanFinished.
					if (BleManager.this.adapter != null && BleManager.this.adapter.isEnabled()) {
						initLeScanner();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BleManager.this.leScanner != null)
							BleManager.this.leScanner.stopScan(BleManager.this.scanCallback);
						else
							BleManager.this.adapter.stopLeScan(BleManager.this);
					}
					saveDevices();
					BleManager.this.listener.onScanFinished(new ArrayList<>(BleManager.this.devices));
					// Cleared last, so a second stop task posted in the meantime sees scanning
					// still true only until this one ends.
					BleManager.this.scanning = false;
				}
			});
		}
	}


	public void closeAll() {
		for (Device device : devices)
			device.close();
	}


	public void clear() {
		devices.clear();
		// The now empty list is saved, removing all stored devices unless shutdown has run.
		saveDevices();
	}


	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Records that fail the check never reach createDevice, so subclasses only see
				// matching devices.
				if (confirmAdvData(scanRecord)) {
					Device scanned = BleManager.this.createDevice(device, rssi, scanRecord);
					int index = BleManager.this.devices.indexOf(scanned);
					if (index < 0) {
						BleManager.this.devices.add(scanned);
						// A device already in the list is not reported again; only its signal
						// strength is updated.
						BleManager.this.listener.onScanUpdate(scanned);
					} else
						BleManager.this.devices.get(index).setRSSI(rssi);
				}
			}
		});
	}


	private boolean confirmAdvData(byte[] scanRecord) {
		if (scanRecord == null)
			return false;
		int length, current = 0;
		boolean discoverable = false;
		// true once a registered service UUID was found (or none is registered)
		boolean serviceFound = uuids.isEmpty();
		// Walks the length-type-data elements and stops early once both conditions hold; for
		// example a record starting 2, 1, 6 has a flags element of length 2 whose data byte 6 has
		// the general mode bit set, so discoverable becomes true and the walk moves to index 3.
		while (current < scanRecord.length && (!discoverable || !serviceFound)) {
			length = scanRecord[current] & 0xFF;
			// A zero length ends the data, and an element that would run past the array stops the
			// walk.
			if (length == 0 || current + length >= scanRecord.length)
				break;
			switch (scanRecord[current + 1]) {          // TODO: Bit/Byte-Operatoren auf korrekte Funktionalität prüfen!
				case FLAGS_BIT:
					if (length < 2)
						break;
					discoverable =
							(scanRecord[current + 2] & LE_LIMITED_MODE) == LE_LIMITED_MODE ||
									(scanRecord[current + 2] & LE_GENERAL_MODE) == LE_GENERAL_MODE;
					break;
				case MORE_16_BIT:
					// FALLS THROUGH
				case COMPLETE_16_BIT:
					if (!serviceFound && checkUUIDs(scanRecord, 2, 2, current))
						serviceFound = true;
					break;
				case MORE_32_BIT:
					// FALLS THROUGH
				case COMPLETE_32_BIT:
					if (!serviceFound && checkUUIDs(scanRecord, 4, 4, current))
						serviceFound = true;
					break;
				case MORE_128_BIT:
					// FALLS THROUGH
				case COMPLETE_128_BIT:
					if (!serviceFound && checkUUIDs(scanRecord, 4, 16, current))
						serviceFound = true;
					break;
				default:
					break;
			}
			current += length + 1;
		}
		return discoverable && serviceFound;
	}



	private boolean checkUUIDs(byte[] scanRecord, int delta, int next, int start) {
		// end is the index of the element's last byte, capped at the array end.
		int end = Math.min(start + (scanRecord[start] & 0xFF), scanRecord.length - 1);
		int current = start + 2; // first data element
		while (current < end) {
			// For a 16-bit list of length 5 the reads start at offsets 2 and 4 from start; for a
			// 128-bit entry current moves 16 bytes and the read sits 12 bytes into the
			// little-endian value, where its 16-bit part lies.
			current += next;
			// the 16-bit part of the UUID starts delta bytes before the end of the element
			int position = current - delta;
			if (position < start + 2 || position + 1 > end)
				break;
			// Bytes are little-endian, so the second byte is the high one.
			int uuid = ((scanRecord[position + 1] & 0xFF) << 8) | (scanRecord[position] & 0xFF);
			// Four hex digits, as the constructor keeps them.
			if (uuids.contains(String.format("%04x", uuid)))
				return true;
		}
		return false;
	}



	protected abstract Device createDevice(BluetoothDevice bleDevice, int rssi, byte[] advData);



	protected abstract Device createDevice(BluetoothDevice bleDevice, String name);
}
