package de.selnoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Daytime device, which is hardware and is not rebuilt here. It lives on
 * Robolectric's Bluetooth shadows: it advertises to the app's scan, accepts the app's GATT
 * connection with the UART service 0xFFE0 (characteristic 0xFFE1 with its CCCD) and answers the
 * UART protocol that UpdateActivity speaks, writing the firmware image it receives to a file.
 */
public class DaytimeStandIn {

  private static final UUID UART = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  private static final UUID TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /** Segment number (2 bytes), 256 data bytes, checksum (low byte of the data's sum). */
  private static final int FRAME = 259;
  private static final int GATT_CONN_TIMEOUT = 8;

  private static final Map<BluetoothGatt, DaytimeStandIn> CONNECTED = new ConcurrentHashMap<>();

  public final String address;
  public final String name;
  private final boolean daytime;
  private final BluetoothDevice device;

  /**
   * Settings: refuse the connection, answer nothing, drop the link before the upload, answer '-'
   * to every write of the upload.
   */
  public boolean refuse, silent, drop, reject;
  /**
   * The segment during whose first send the link breaks, after 256 of its bytes: the device keeps
   * them and its state, so the app's fill bytes complete that frame. -1: none.
   */
  public int breakSegment = -1;
  public String version = "SC16 1.0";
  public File imageFile;

  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic tx;
  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private final ByteArrayOutputStream image = new ByteArrayOutputStream();
  private boolean bootloader, receiving;
  private int expected;

  /**
   * A device with this upper-case address and name; only a daytime device advertises 0xFFE0.
   */
  public DaytimeStandIn(String address, String name, boolean daytime) {
    this.address = address;
    this.name = name;
    this.daytime = daytime;
    this.imageFile = new File(System.getProperty("java.io.tmpdir"),
        "daytime-" + address.replace(":", "") + ".bin");
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::onConnect);
  }

  /** Delivers one advertisement to every scan the app has running. */
  public void advertise() {
    ByteArrayOutputStream adv = new ByteArrayOutputStream();
    adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
    // complete list of 16-bit service UUIDs, little-endian: 0xFFE0, or the battery service 0x180F
    adv.write(new byte[]{3, 0x03, (byte) (daytime ? 0xE0 : 0x0F), (byte) (daytime ? 0xFF : 0x18)}, 0, 4);
    byte[] local = name.getBytes(StandardCharsets.UTF_8);
    adv.write(local.length + 1);
    adv.write(0x09);
    adv.write(local, 0, local.length);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, 0L);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  private void onConnect(BluetoothGatt gatt) {
    if (refuse) {
      shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
      return;
    }
    BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE
        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(tx);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(tx);
    this.gatt = gatt;
    CONNECTED.put(gatt, this);
    shadowOf(gatt).notifyConnection(address);
  }

  private void receive(byte[] bytes) {
    if (silent) {
      return;
    }
    if (drop) {
      disconnect();
    } else if (receiving && reject) {
      answer("-");
    } else if (receiving) {
      receiveFrame(bytes);
    } else if (bootloader) {
      if (bytes.length == 1 && bytes[0] == '$') {
        receiving = true;
        answer("C");
      }
    } else {
      String command = new String(bytes, StandardCharsets.UTF_8);
      if (command.equals("b+")) {
        bootloader = true;
        answer("^");
      } else if (command.endsWith("+")) {
        answer((command.equals("S+") ? version : "OK") + "\n");
      }
    }
  }

  private void receiveFrame(byte[] bytes) {
    if (frame.size() == 0 && bytes.length == 2 && (bytes[0] & bytes[1]) == (byte) 0xFF) {
      receiving = bootloader = false;
      try (FileOutputStream out = new FileOutputStream(imageFile)) {
        image.writeTo(out);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return;
    }
    frame.write(bytes, 0, bytes.length);
    if (frame.size() < FRAME) {
      return;
    }
    byte[] f = frame.toByteArray();
    if (expected == breakSegment) {
      breakSegment = -1;
      frame.reset();
      frame.write(f, 0, FRAME - 3);
      disconnect();
      return;
    }
    frame.reset();
    frame.write(f, FRAME, f.length - FRAME);
    int number = (f[0] & 0xFF) << 8 | (f[1] & 0xFF);
    int sum = 0;
    for (int i = 2; i < FRAME - 1; i++) {
      sum += f[i] & 0xFF;
    }
    if (number == expected && (sum & 0xFF) == (f[FRAME - 1] & 0xFF)) {
      image.write(f, 2, FRAME - 3);
      expected++;
      answer("~");
    } else {
      answer("-");
    }
  }

  private void disconnect() {
    final BluetoothGatt lost = gatt;
    new Handler(Looper.getMainLooper()).post(() -> shadowOf(lost).getGattCallback()
        .onConnectionStateChange(lost, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
  }

  /** Notifies the app on tx, after its write has completed. */
  private void answer(String text) {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    new Handler(Looper.getMainLooper()).post(() -> {
      tx.setValue(bytes);
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
    });
  }

  /**
   * The GATT shadow that hands every characteristic write of the app to the device it is
   * connected to. Registered in robolectric.properties.
   */
  @Implements(BluetoothGatt.class)
  public static class Gatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
      byte[] bytes = characteristic.getValue();
      boolean written = super.writeIncomingCharacteristic(characteristic);
      DaytimeStandIn device = CONNECTED.get(realGatt);
      if (written && device != null && bytes != null) {
        device.receive(bytes);
      }
      return written;
    }
  }
}
