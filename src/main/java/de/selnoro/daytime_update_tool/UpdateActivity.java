/*
 * Downloads a firmware image as an Intel-HEX-style text file, turns it into numbered, checksummed
 * 259-byte segments and uploads them over the UART characteristic of the first connected device.
 * After the download, the activity sends the current time and then a fixed series of string
 * commands, reading newline-terminated replies until the device answers with single-character
 * codes. Each reply re-arms a timeout, advances a counter-driven handshake and moves a target
 * percentage that a once-per-second task slowly animates toward. Errors are retried up to
 * MAX_RETRIES times, and any end state (success, failure or timeout) is shown in FinishDialog,
 * which closes the activity.
 */
package de.selnoro.daytime_update_tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.selnoro.blemanagement.BleDevice;
import de.selnoro.blemanagement.characteristics.DataCharacteristic;
import de.selnoro.blemanagement.devices.DaytimeDevice;
import de.selnoro.server.Address;
import de.selnoro.server.processors.StringProcessor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UpdateActivity extends BaseBleActivity {

    private static final Address SERVER = new Address("http", "updates.example");
    private static final String FIRMWARE_HEX = "/app/SC16-Firmware.hex";

    /**
     * Payload bytes per segment; each segment sent adds a two-byte segment number before the
     * payload and one checksum byte after it.
     */
    private static final int SEGMENT_SIZE = 256;

    // connected device
    private DaytimeDevice device;

    // UI elements
    private TextView textDevice;
    private TextView textFirmware;
    private ProgressBar progressBar;
    private TextView textPercentage;

    // update data
    private List<byte[]> segments;
    /**
     * Index into segments of the segment now awaiting a reply; it only advances on a '~' reply, so
     * a retry resends the same segment.
     */
    private int currentSegment = 0;
    /**
     * currentPercentage is what the bar shows and only rises one step per second; the upload steps
     * only raise targetPercentage.
     */
    private int currentPercentage;
    private int targetPercentage;
    /**
     * Counts newline-terminated replies; onResponse acts when it reaches 3, 5 and 6. startUpdate
     * may set it to 3 directly, so the count does not start from zero in every run.
     */
    private int statusCounter;

    // scheduler management
    private ScheduledExecutorService scheduler;
    /**
     * Fallback that starts the command sequence after 5 seconds; it is cancelled if three reply
     * lines arrive first.
     */
    private ScheduledFuture<?> dateFuture;
    private ScheduledFuture<?> progressFuture;
    /**
     * Only one timeout is kept at a time: every place that schedules it cancels the previous one
     * first.
     */
    private ScheduledFuture<?> timeoutFuture;

    // error handling
    private boolean uploadStarted;
    private int currentFill;
    private int checksum;
    /**
     * Reset to 0 on each '~' reply, so the limit counts consecutive errors for the current segment
     * only.
     */
    private int errorRetries;
    private static final int MAX_RETRIES = 3;
    /**
     * Non-null while the fill task is running; onError checks this to choose between starting the
     * fill and resending the segment.
     */
    private ScheduledFuture<?> fillFuture;


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        textDevice = findViewById(R.id.text_connected_device);
        textFirmware = findViewById(R.id.text_current_firmware);
        progressBar = findViewById(R.id.progress_update);
        textPercentage = findViewById(R.id.text_percentage);

        // A single thread runs every scheduled task, so the delayed commands, timeouts and fill
        // steps run one at a time in the order they come due.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        startBle();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow also drops tasks that are still waiting, so no delayed command or dialog
        // fires after the activity is gone.
        if (!scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }

        if (manager != null) {
            manager.closeAll();
            manager.clear();
        }

        super.onDestroy();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void doBle() {
        // Only the first connected device is used; with no device connected nothing is set up and
        // the screen stays idle.
        if (manager != null) {

            // use the first connected device
            List<DaytimeDevice> connected = manager.getConnectedDevices();
            if (!connected.isEmpty()) {
                device = connected.get(0);

                // show device name
                runOnUiThread(new Runnable() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void run() {
                        textDevice.setText(device.getName());
                    }
                });

                // step progress bar towards the target percentage every second
                progressFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Moves at most one percent per tick, so a jump from 20 to 50
                                // takes 30 seconds to show in full.
                                if (currentPercentage < targetPercentage) {
                                    currentPercentage++;
                                    progressBar.setProgress(currentPercentage);
                                    textPercentage.setText(getString(R.string.percentage, currentPercentage));
                                }
                            }
                        });
                    }
                }, 1, 1, TimeUnit.SECONDS);

                // handle disconnects
                device.setDisconnectListener(new BleDevice.DisconnectListener<DaytimeDevice>() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onDisconnect(DaytimeDevice device, boolean closed) {

                        // stop pending fill and timeout tasks
                        if (fillFuture != null) {
                            fillFuture.cancel(false);
                            fillFuture = null;
                        }

                        if (timeoutFuture != null) {
                            timeoutFuture.cancel(false);
                            timeoutFuture = null;
                        }

                        // closed is taken to mark a disconnect the app asked for, which needs no
                        // reaction.
                        if (!closed) {
                            showToast(R.string.connection_lost);
                            if (uploadStarted) {
                                // The reconnect result is not checked: onError runs whether or not
                                // it succeeded, which counts as one retry.
                                device.connect(UpdateActivity.this, new BleDevice.ConnectListener<DaytimeDevice>() {
                                    @Override
                                    public void onConnect(DaytimeDevice device, boolean success) {
                                        onError();
                                    }
                                });
                            } else {
                                finish();
                            }
                        }
                    }
                });

                // write without response
                device.uart.tx.setWriteWithResponse(false);

                // All device replies arrive here and go through onResponse.
                device.uart.tx.enableNotification(new DataCharacteristic.DataListener() {
                    @Override
                    public void onData(byte[] data, int requestCode, boolean success) {
                        onResponse(data, success);
                    }
                });

                // Everything else (time, handshake, upload) follows from the download callback, so
                // nothing is sent before the firmware is parsed.
                loadFirmware();
            }
        }
    }

    private void startUpdate() {
        // This method sends the time at once; the handshake is sent later by either dateFuture or
        // the third reply line, whichever comes first.
        targetPercentage = 30;

        if (!scheduler.isShutdown()) {

            dateFuture = scheduler.schedule(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (timeoutFuture != null) {
                                timeoutFuture.cancel(false);
                                timeoutFuture = null;
                            }

                            if (!scheduler.isShutdown()) {
                                // Until the first reply arrives the timeout is only 10 seconds;
                                // onResponse replaces it with a 10-minute one.
                                timeoutFuture = scheduler.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        timeoutFuture = null;
                                        if (progressFuture != null) {
                                            progressFuture.cancel(false);
                                            progressFuture = null;
                                        }
                                        FinishDialog.show(UpdateActivity.this, R.string.upload_failed);
                                    }
                                }, 10, TimeUnit.SECONDS);

                                // Putting the counter at 3 makes the next reply lines count as 4,
                                // 5 and 6, the same steps as when three lines had arrived.
                                statusCounter = 3;

                                sendString("00000000+");
                                // The three commands go out at 0 ms, 400 ms and 5 s on the
                                // scheduler, not waiting for replies.
                                scheduler.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendString("S+");
                                    }
                                }, 400, TimeUnit.MILLISECONDS);
                                scheduler.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendString("Q+");
                                    }
                                }, 5, TimeUnit.SECONDS);
                            }
                        }
                    });
                }
            }, 5, TimeUnit.SECONDS);
        }

        // The letters 1 and + are not pattern letters, so they appear literally; 14:05:09 becomes
        // "14:05:091+".
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss1+", Locale.US);
        sendString(formatter.format(Calendar.getInstance().getTime()));
    }

    private void sendString(String command) {
        try {
            // UTF-8 is always supported on Java, so the catch is not expected to run.
            send(command.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void send(byte[] bytes) {
        // Writes without waiting for a response, as set in doBle, and with no callback.
        device.uart.tx.write(bytes, null);
    }

    private void onResponse(byte[] response, boolean success) {
        // Any reply, including an error code, counts as a sign of life and restarts the 10-minute
        // window.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }

        if (!scheduler.isShutdown()) {
            timeoutFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    timeoutFuture = null;
                    if (progressFuture != null) {
                        progressFuture.cancel(false);
                        progressFuture = null;
                    }
                    FinishDialog.show(UpdateActivity.this, R.string.upload_failed);
                }
            }, 10, TimeUnit.MINUTES);
        }

        // check response for known requests
        try {
            final String responseString = new String(response, "UTF-8");

            // Line replies belong to the handshake and return here; only replies without a
            // trailing newline reach the code-character switch below.
            if (responseString.endsWith("\n")) {

                statusCounter++;

                // Reached when three lines arrive before dateFuture fires, so the same handshake
                // is sent at once and the fallback is cancelled.
                if (statusCounter == 3) {
                    if (!scheduler.isShutdown()) {
                        targetPercentage = 40;

                        if (dateFuture != null) {
                            dateFuture.cancel(false);
                            dateFuture = null;
                        }

                        sendString("00000000+");
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                sendString("S+");
                            }
                        }, 400, TimeUnit.MILLISECONDS);
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                sendString("Q+");
                            }
                        }, 5, TimeUnit.SECONDS);
                    }

                } else if (statusCounter == 5) {
                    // The fifth reply line is shown as the installed firmware version.
                    final String version = responseString.trim();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textFirmware.setText(getString(R.string.currently_installed, version));
                        }
                    });

                } else if (statusCounter == 6) {
                    sendString("b+");
                }

                // Returning here keeps a line that begins with '^', 'C', '-' or '~' from being
                // taken as an upload code.
                return;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // check response for expected answers
        if (response.length > 0) {
            // Only the first byte is checked; other first bytes are ignored apart from resetting
            // the timeout above.
            switch (response[0]) {
                case '^':
                    targetPercentage = 45;
                    send(new byte[]{(byte) 0x24});
                    break;
                case 'C':
                    // reception started
                    targetPercentage = 50;
                    uploadStarted = true;
                    if (!scheduler.isShutdown()) {
                        // The first segment goes out 5 seconds after 'C'; later segments are sent
                        // straight from the '~' case.
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                sendNextSegment();
                            }
                        }, 5, TimeUnit.SECONDS);
                    }
                    break;
                case '-':
                    // error during reception
                    onError();
                    break;
                case '~':
                    // successful reception
                    currentSegment++;
                    errorRetries = 0;
                    // Integer division maps the second half of the bar to progress; with 10
                    // segments, after the 4th is confirmed the target is 50 + 200 / 10 = 70.
                    targetPercentage = 50 + (currentSegment * 50 / segments.size());
                    sendNextSegment();
                    break;
            }
        }
    }

    private void onError() {
        // After three consecutive errors every running task is stopped before the failure dialog
        // shows.
        if (errorRetries >= MAX_RETRIES) {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }

            if (progressFuture != null) {
                progressFuture.cancel(false);
                progressFuture = null;
            }

            if (fillFuture != null) {
                fillFuture.cancel(false);
                fillFuture = null;
            }

            FinishDialog.show(this, R.string.upload_failed);

        } else {
            errorRetries++;

            // The first error starts the fill task; the next error, while the fill is still
            // running, stops it and resends the same segment.
            if (fillFuture == null) {
                // start fill procedure
                final byte[] bytes = segments.get(currentSegment);
                // Seeded from the last byte of the segment, which is its checksum; with a last
                // byte of 0x10 the seed is 0x20.
                checksum = (bytes[bytes.length - 1] * 2) & 0xFF;
                // Fill starts at index 2, the first payload byte, just past the segment number.
                currentFill = 2;

                if (!scheduler.isShutdown()) {
                    fillFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            // Once past the end of the segment the value is no longer reduced by a
                            // data byte but still sent and doubled every 500 ms until the task is
                            // cancelled.
                            if (currentFill < bytes.length) {
                                // Example: seed 0x20 and payload byte 0x05 give 0x1B, so 0x1C is
                                // sent and the next value is (0x1B * 2 + 1) & 0xFF = 0x37.
                                checksum = (checksum - bytes[currentFill]) & 0xFF;
                            }
                            // A value of 0xFF plus one becomes 0x00 when cast to a byte.
                            send(new byte[]{(byte) (checksum + 1)});
                            checksum = (checksum * 2 + 1) & 0xFF;
                            currentFill++;
                        }
                    }, 0, 500, TimeUnit.MILLISECONDS);
                }

            } else {
                fillFuture.cancel(false);
                fillFuture = null;
                sendNextSegment();
            }
        }
    }

    private void sendNextSegment() {
        // When every segment has been confirmed, the two 0xFF bytes form a segment number the
        // counter cannot reach with fewer than 65536 segments.
        if (currentSegment < segments.size()) {
            send(segments.get(currentSegment));

        } else {
            // segment -1 ends the upload
            send(new byte[]{(byte) 0xFF, (byte) 0xFF});
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
            if (progressFuture != null) {
                progressFuture.cancel(false);
                progressFuture = null;
            }
            // Success is reported as soon as the end marker is written; no reply to it is awaited.
            FinishDialog.show(this, R.string.upload_successful);
        }
    }

    private void loadFirmware() {
        targetPercentage = 10;

        // The callback gets a null response on any download error and then leaves the screen.
        SERVER.path(FIRMWARE_HEX).getString(new StringProcessor() {
            @Override
            public void processString(String response, int status) {
                if (response == null) {
                    // error getting firmware file
                    showToast(R.string.firmware_download_failed);
                    finish();
                    return;
                }

                targetPercentage = 20;
                segments = toSegments(fromHexFile(response));
                startUpdate();
            }
        });
    }

    private byte[] fromHexFile(String data) {
        String[] parts = data.split(":");
        // The initial size is only an estimate: each record is taken to add 11 characters (colon,
        // count, address, type, checksum) around two hex digits per data byte.
        ByteArrayOutputStream bin = new ByteArrayOutputStream((data.length() - (parts.length - 1) * 11) / 2);

        for (String part : parts) {
            if (!part.isEmpty()) {
                // Each record after splitting on ':' starts with a two-digit byte count, then four
                // address digits and two type digits, so data starts at index 8;
                // "03000000AABBCC.." yields AA, BB, CC.
                int count = Integer.parseInt(part.substring(0, 2), 16);
                for (int i = 0; i < count * 2; i += 2) {
                    bin.write(Integer.parseInt(part.substring(8 + i, 10 + i), 16));
                }
            }
        }

        return bin.toByteArray();
    }

    private List<byte[]> toSegments(byte[] data) {
        int width = SEGMENT_SIZE + 3;
        // Rounds up so a short last chunk still gets a segment; 600 bytes give 3 segments, the
        // last with 88 data bytes and 168 padding bytes.
        int count = (int) Math.ceil(1. * data.length / SEGMENT_SIZE);
        List<byte[]> result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(width);

            // segment number
            bout.write(i >> 8);
            bout.write(i);
            int sum = 0;

            // payload (255 padding)
            for (int k = 0; k < SEGMENT_SIZE; k++) {
                int idx = i * SEGMENT_SIZE + k;
                // Masking with 0xFF makes signed bytes count 0 to 255 in the sum; positions past
                // the data are padded with 0xFF.
                int value = idx < data.length ? data[idx] & 0xFF : 0xFF;
                bout.write(value);
                sum += value;
            }

            // checksum
            bout.write(sum);

            result.add(bout.toByteArray());
        }

        return result;
    }

    /**
     * Shows a single result message and closes the activity when confirmed; the message is a
     * string resource id.
     */
    public static class FinishDialog extends SimpleDialog<UpdateActivity> {

        private static final String MESSAGE = "FINISH_MESSAGE";

        static void show(UpdateActivity target, @StringRes int message) {
            FinishDialog dialog = new FinishDialog();

            // Keeping the message in the arguments lets the fragment read it again if the system
            // recreates it.
            Bundle arguments = new Bundle();
            arguments.putInt(MESSAGE, message);
            dialog.setArguments(arguments);

            // Allows showing after the activity state is saved, since timeouts and results can
            // fire while the screen is in the background.
            dialog.showAllowingStateLoss(target.getFragmentManager(), "Update finished");
        }

        @Override
        @SuppressLint("InflateParams")
        protected View createView(final UpdateActivity target, Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_finished, null);

            TextView textMessage = view.findViewById(R.id.text_message);
            textMessage.setText(getArguments().getInt(MESSAGE));

            Button buttonOk = view.findViewById(R.id.button_ok);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The activity may already be gone when the button is pressed, so finish is
                    // only called when it is still attached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

            return view;
        }
    }
}
