/*
 * Groups the characteristics of one GATT service under its UUID and passes a discovered
 * BluetoothGattService and the shared gatt object on to each of them. A null service unbinds every
 * registered characteristic.
 */
package de.selnoro.blemanagement;

import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BleService {
	private final UUID uuid;
	private final Map<UUID, BleCharacteristic> characteristics = new HashMap<>();

	protected BleService(UUID uuid) {
		this.uuid = uuid;
	}



	protected final void registerCharacteristics(BleCharacteristic... characteristics) {
		for (BleCharacteristic characteristic: characteristics)
			this.characteristics.put(characteristic.getUuid(), characteristic);
	}



	final UUID getUUID() {
		return uuid;
	}



	final void setService(BluetoothGattService service) {
		for (BleCharacteristic characteristic : characteristics.values()) {
			if (service != null) {
				// A characteristic the service lacks is set to whatever getCharacteristic returns
				// for its UUID.
				characteristic.setCharacteristic(service.getCharacteristic(characteristic.getUuid()));
			} else {
				characteristic.setCharacteristic(null);
			}
		}
	}



	final void setGatt(BleGatt gatt) {
		for (BleCharacteristic characteristic : characteristics.values())
			characteristic.setGatt(gatt);
	}

	final Map<UUID, BleCharacteristic> getCharacteristics() {
		// Callers get a read-only view that still reflects later registrations.
		return Collections.unmodifiableMap(characteristics);
	}
}
