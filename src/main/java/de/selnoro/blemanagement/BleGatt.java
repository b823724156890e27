/*
 * Wraps one Android GATT connection for a BleDevice. The constructor maps each registered
 * service's characteristics by UUID and posts connectGatt to the main looper, and every system
 * callback below is re-posted there as well. A CONNECTED event with GATT_SUCCESS and a matching
 * address schedules service discovery 200 ms later, and a successful discovery binds each
 * BleService to this object and to its system service before the device gets onConnect(true).
 * Reads, writes, descriptor writes and notification changes run one at a time: the working flag,
 * guarded by workLock, marks an operation whose callback is pending, and requests that find it set
 * are queued when asked and replayed by pollQueue as callbacks arrive. close sets closing,
 * disconnects if needed and closes the system object 200 ms later, and any state change cancels
 * the pending discovery and close timers.
 */
package de.selnoro.blemanagement;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Basic class takes care of the job of the Bluetooth Gatt object and listens into all callbacks.
 *
 * It automatically collects services and characteristics in its associated BleDevice object and
 * handles connections, reads, writes, requests and notifications.
 *
 * Each read, write and notification request is tried at once; if the Gatt is busy, it may be added
 * into a queue. It only continues polling from the queue when the Gatt call is finished.
 *
 * All read, write and notifications requests are performed on the main looper.
 */

@SuppressWarnings("WeakerAccess")
class BleGatt extends BluetoothGattCallback {

    // Request types
    private static final int READ = 0, WRITE = 1, NOTIFICATION = 2, DESCRIPTOR = 3;

    // Listener anchor to get and process incoming callbacks
    private final BleDevice listener;

    // Status of the connection for this device
    private boolean connecting, working, connected, closing;

    // Android BluetoothGatt object
    private BluetoothGatt gatt;

    // Object holding all encapsulated Bluetooth characteristics
    private final Collection<BleService> services;
    /**
     * Filled once in the constructor and used by the read, write and change callbacks to route
     * values back to the matching wrapper.
     */
    private final Map<UUID, BleCharacteristic> characteristics = new HashMap<>();

    // Schedulers for encapsulating delayed tasks such as system calls responses
    private ScheduledExecutorService scheduler;
    /**
     * At most one close is pending: closeDelayed schedules nothing while closeTimer is set, and
     * onConnectionStateChange cancels and clears both timers.
     */
    private Future<?> discoverTimer, closeTimer;

    // Queues for handling conflicts
    private final Queue<Request> queue = new ArrayDeque<>();
    /**
     * Guards working and the queue, which the posted request tasks and pollQueue both read and
     * change.
     */
    private final Object workLock = new Object();

    // Handler on the main looper for all gatt calls
    private Handler handler;

    /**
     * Defines a basic entity anchor to listen to Bluetooth Gatt transactions events and works.
     */
    BleGatt(final Context context, BleDevice listener, final BluetoothDevice device,
                   Collection<BleService> services) {
        this.listener = listener;
        this.services = services;

        // Get any subservices
        for (BleService service : services) {
            // putAll overwrites earlier entries, so a UUID present in two services maps to the
            // characteristic of the service iterated last.
            characteristics.putAll(service.getCharacteristics());
        }

        // Setup asynchronous gatt sequence
        handler = new Handler(Looper.getMainLooper());
        // Set before the connect task is posted, so a close called in between takes the disconnect
        // path; it is cleared only by a connection state change.
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect is false, so the system makes a direct attempt; a null result is
                // reported at once as a failed connect and an unclean disconnect.
                gatt = device.connectGatt(context, false, BleGatt.this);
                if (gatt == null) {
                    BleGatt.this.listener.onConnect(false);
                    BleGatt.this.listener.onDisconnect(false);
                }
            }
        });
    }

    /**
     * Marks the object as closing so later connection callbacks finish the shutdown: with a live
     * or pending link it disconnects first, otherwise it only schedules the close of an existing
     * system object. The scheduler is stopped and dropped first, so closeDelayed builds a fresh
     * one.
     */
    void close() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        closing = true;
        if (connecting || connected) {
            disconnect();
        } else if (gatt != null) {
            closeDelayed();
        }
    }

    /**
     * The abort, disconnect and delayed close run on the main looper, but connected is cleared at
     * once on the caller's thread, so isConnected reads false before the posted task runs. The
     * close scheduled here is cancelled by the disconnect callback, which schedules it again while
     * closing is set.
     */
    private void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    // The no-argument abortReliableWrite exists from API 19 onward, hence the
                    // version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        gatt.abortReliableWrite();
                    }
                    gatt.disconnect();
                    closeDelayed();
                }
            }
        });
        connected = false;
    }

    /**
     * Closes the Android gatt 200 ms later, leaving time for a disconnection to go through first.
     */
    private void closeDelayed() {
        // A close already pending is kept rather than scheduled twice.
        if (closeTimer == null) {
            if (scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            closeTimer = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The close itself runs on the main looper like the other system calls
                            // in this class.
                            gatt.close();
                        }
                    });
                    scheduler.shutdown();
                }
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    boolean isConnecting() {
        return connecting;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Tries the read on the main looper only when no operation is in flight; when busy, or when
     * the system refuses it, the request is queued if keepInQueue is set and dropped if not. The
     * outcome is decided in the posted task, so the returned false does not tell whether the read
     * started.
     */
    boolean read(final BluetoothGattCharacteristic characteristic, final boolean keepInQueue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (workLock) {
                    boolean success = !working && gatt != null
                            && gatt.readCharacteristic(characteristic);
                    // working becomes true only when the read actually started; a refused start
                    // leaves the flag unchanged.
                    working = working | success;
                    if (!success && keepInQueue) {
                        queue.offer(new Request(READ, characteristic));
                    }
                }
            }
        });
        return false;
    }

    /**
     * Same pattern as read, for a characteristic write; onCharacteristicWrite ends the operation
     * and polls the queue.
     */
    boolean write(final BluetoothGattCharacteristic characteristic, final boolean keepInQueue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (workLock) {
                    boolean success = !working && gatt != null
                            && gatt.writeCharacteristic(characteristic);
                    working = working | success;
                    if (!success && keepInQueue) {
                        queue.offer(new Request(WRITE, characteristic));
                    }
                }
            }
        });
        return false;
    }

    /**
     * Example: enableNotification posts a descriptor write and then this call. If the write
     * starts, working is set, so this task queues a NOTIFICATION request; onDescriptorWrite then
     * polls it, the notification is set, and the recursive poll finds the queue empty and clears
     * working.
     */
    boolean setNotification(final BluetoothGattCharacteristic characteristic,
                            final boolean enable, final boolean keepInQueue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (workLock) {
                    boolean success = !working && gatt != null
                            && gatt.setCharacteristicNotification(characteristic, enable);
                    working = working | success;
                    // A notification change gets no callback, so the queue is polled at once.
                    if (success) {
                        pollQueue();
                    }
                    if (!success && keepInQueue) {
                        queue.offer(new Request(NOTIFICATION, characteristic, enable));
                    }
                }
            }
        });
        return false;
    }

    /**
     * Same pattern as read; onDescriptorWrite ends the operation and starts the next request.
     */
    boolean writeDescriptor(final BluetoothGattDescriptor descriptor, final boolean keepInQueue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (workLock) {
                    boolean success = !working && gatt != null
                            && gatt.writeDescriptor(descriptor);
                    working = working | success;
                    if (!success && keepInQueue) {
                        queue.offer(new Request(DESCRIPTOR, descriptor));
                    }
                }
            }
        });
        return false;
    }

    /**
     * Only tried when idle; it neither sets working nor queues, so while busy the request is
     * dropped, and it returns false in every case.
     */
    boolean readRssi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (workLock) {
                    if (!working && gatt != null) {
                        gatt.readRemoteRssi();
                    }
                }
            }
        });
        return false;
    }

    /**
     * Called when an operation ends; it is the only place that clears working, which it does once
     * the queue is empty. Otherwise the head request is started without checking working, since
     * its caller ends the previous operation, and a refused start drops the request instead of
     * requeueing it.
     */
    private void pollQueue() {
        synchronized (workLock) {
            if (queue.isEmpty()) {
                working = false;
            } else {
                Request request = queue.peek();
                boolean success = false;
                // With no system object every request fails and is removed, so the recursion
                // empties the queue and clears working.
                if (gatt != null) {
                    switch (request.type) {
                        case READ:
                            success = gatt.readCharacteristic(request.characteristic);
                            break;
                        case WRITE:
                            success = gatt.writeCharacteristic(request.characteristic);
                            break;
                        case NOTIFICATION:
                            success = gatt.setCharacteristicNotification(request.characteristic, request.enable);
                            break;
                        case DESCRIPTOR:
                            success = gatt.writeDescriptor(request.descriptor);
                            break;
                    }
                }
                // The head is removed whether or not it started. Notification requests and refused
                // starts get no callback, so the next request is tried at once, with recursion depth
                // equal to the number of consecutive such requests.
                queue.poll();
                // Example: with NOTIFICATION then READ queued, the notification is set and
                // removed, the recursive call starts the read and returns, and working stays true
                // until onCharacteristicRead polls again.
                if (request.type == NOTIFICATION || !success) {
                    pollQueue();
                }
            }
        }
    }

    /**
     * Discovery starts 200 ms after the connected callback, through the scheduler and then the
     * main looper; a refused start is reported as a failed connection. It always returns true, so
     * the caller's check only decides whether discovery gets scheduled.
     */
    private boolean discoverServices(final BluetoothGatt gatt) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        discoverTimer = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the callback's gatt parameter, which shadows the field.
                        if (!gatt.discoverServices()) {
                            listener.onConnect(false);
                            listener.onDisconnect(false);
                        }
                    }
                });
                discoverTimer = null;
            }
        }, 200, TimeUnit.MILLISECONDS);
        return true;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancel ultimate potential delayed calls
                if (discoverTimer != null) {
                    // Any state change supersedes a pending discovery or close; a disconnect while
                    // closing schedules a fresh close further down.
                    discoverTimer.cancel(false);
                    discoverTimer = null;
                }
                if (closeTimer != null) {
                    closeTimer.cancel(false);
                    closeTimer = null;
                }

                // Represent event
                switch (newState) {

                    case BluetoothGatt.STATE_CONNECTED:
                        // connected follows the status, so a CONNECTED event with an error leaves
                        // it false; onConnect(true) is not sent here but only after service
                        // discovery.
                        connected = status == BluetoothGatt.GATT_SUCCESS;
                        connecting = false;
                        // A close requested while connecting is finished now: close disconnects a
                        // live link, or after an error status only schedules the close of the
                        // system object.
                        if (closing) {
                            close();
                        } else {
                            // Failure is reported on an error status, a missing object or a
                            // callback for another address; discoverServices is reached only when
                            // these pass, and it is what schedules discovery.
                            if (status != BluetoothGatt.GATT_SUCCESS || gatt == null
                                    || !gatt.getDevice().getAddress().equals(listener.getAddress())
                                    || !discoverServices(gatt)) {
                                listener.onConnect(false);
                                listener.onDisconnect(false);
                            }
                        }
                        break;

                    case BluetoothGatt.STATE_DISCONNECTED:
                        // A disconnection with GATT_FAILURE marks the manager as broken
                        if (status == BluetoothGatt.GATT_FAILURE) {
                            listener.getManager().setBroken(true);
                        }
                        connected = false;
                        connecting = false;
                        // Each service is detached from its system service and from this object,
                        // and pending requests are discarded along with the link.
                        for (BleService service : services) {
                            service.setService(null);
                            service.setGatt(null);
                        }
                        queue.clear();
                        // onConnect(false) reaches a connect listener still waiting, for example
                        // when the link drops before discovery ends; BleDevice clears that
                        // listener after its first call, so later disconnects do not repeat it.
                        // The disconnect counts as clean only with GATT_SUCCESS.
                        listener.onConnect(false);
                        listener.onDisconnect(status == BluetoothGatt.GATT_SUCCESS);
                        // When closing, the system object is closed 200 ms after the disconnect is
                        // confirmed, replacing the timer cancelled above.
                        if (closing && gatt != null) {
                            closeDelayed();
                        }
                        break;

                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Getting services
                    for (BleService service : services) {
                        service.setGatt(BleGatt.this);
                        // getService returns null for a service the device does not offer, and
                        // that null is passed on unchanged.
                        service.setService(gatt.getService(service.getUUID()));
                    }
                    // A connect succeeds only here, after every registered service has been bound.
                    listener.onConnect(true);
                } else {
                    connected = false;
                    listener.onConnect(false);
                    listener.onDisconnect(false);
                }
                // Discovery is over, so the scheduler is dropped; a later close creates a new one.
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Results are matched to a wrapper only by UUID; an unknown UUID is ignored, but
                // the queue is still polled because the read has ended.
                if (characteristics.containsKey(characteristic.getUuid())) {
                    characteristics.get(characteristic.getUuid()).readCharacteristic(status == BluetoothGatt.GATT_SUCCESS);
                }
                pollQueue();
            }
        });
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same routing for writes; the status is reduced to success or failure before
                // reaching the characteristic.
                if (characteristics.containsKey(characteristic.getUuid())) {
                    characteristics.get(characteristic.getUuid()).writeCharacteristic(status == BluetoothGatt.GATT_SUCCESS);
                }
                pollQueue();
            }
        });
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (characteristics.containsKey(characteristic.getUuid())) {
                    characteristics.get(characteristic.getUuid()).changeCharacteristic();
                }
                // A notification ends no operation, so the queue is polled only while none is in
                // flight.
                if (!working) {
                    pollQueue();
                }
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The status is not checked: this callback only marks the descriptor write as
                // finished and starts the next queued request.
                pollQueue();
            }
        });
    }

    /**
     * One queued operation; type selects which fields pollQueue uses: descriptor requests carry
     * only the descriptor, and enable matters only for NOTIFICATION.
     */
    private static class Request {
        final int type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        boolean enable;

        Request(int type, BluetoothGattCharacteristic characteristic) {
            this.type = type;
            this.characteristic = characteristic;
        }

        Request(int type, BluetoothGattCharacteristic characteristic, boolean enable) {
            this.type = type;
            this.characteristic = characteristic;
            this.enable = enable;
        }

        Request(int type, BluetoothGattDescriptor descriptor) {
            this.type = type;
            this.descriptor = descriptor;
        }
    }
}
