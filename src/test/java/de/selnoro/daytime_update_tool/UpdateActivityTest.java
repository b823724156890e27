/*
 * Runs the firmware upload screen end to end on Robolectric. Each test sets up a simulated Daytime
 * device and then calls update, which starts the update server on a folder, takes the connect
 * screen through its Bluetooth gate, scan and tap, and returns the UpdateActivity it started. The
 * outcome is read from the finish dialog, the latest toast or whether the activity finishes. On
 * success, the file the device wrote is compared byte for byte with the expected image. tearDown
 * stops the server that update created, so every test calls update.
 */
package de.selnoro.daytime_update_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.selnoro.blemanagement.managers.DaytimeManager;
import de.selnoro.stubs.DaytimeStandIn;
import de.selnoro.stubs.Start;
import de.selnoro.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The firmware update and its failures, from the scan list on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

  /**
   * The folder served in the successful runs, relative to the working directory.
   */
  private static final File SERVED = new File("stubs/update-server");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private UpdateServer server;
  private DaytimeStandIn device;

  @Before
  public void setUp() {
    // Clears DaytimeManager's static instance, so each test builds its manager afresh instead of
    // reusing one from an earlier test.
    ReflectionHelpers.setStaticField(DaytimeManager.class, "instance", null);
    // The third argument makes it advertise the 0xFFE0 UART service; tap and the header check look
    // for the name "Kitchen".
    device = new DaytimeStandIn("00:11:22:33:44:01", "Kitchen", true);
    // Moves the received image into the per-test temporary folder, so one test never reads another
    // test's image.
    device.imageFile = new File(folder.getRoot(), "image.bin");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * The proxy routes the app's firmware download to this server. ConnectActivity finishes once the
   * tapped device is connected. Start.next throws if the activity it started is not
   * UpdateActivity.
   */
  private ActivityController<UpdateActivity> update(File served) throws Exception {
    server = new UpdateServer(served);
    server.proxy();
    ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class).setup();
    Start.passBluetoothGate(connect.get(), true, true);
    Start.scan(Collections.singletonList(device));
    Start.tap(connect.get(), device.name);
    assertTrue(Start.waitFor(() -> connect.get().isFinishing(), 5000));
    return Start.next(connect.get(), UpdateActivity.class);
  }

  private static String text(Dialog dialog) {
    return ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
  }

  @Test
  public void uploadsTheServedFirmwareInSegments() throws Exception {
    device.version = "SC16 0.9";
    UpdateActivity activity = update(SERVED).get();
    assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.text_connected_device)).getText().toString());
    // The upload sends three 259-byte frames, each answered on the main looper, which waitFor
    // keeps running.
    assertTrue(Start.waitFor(() -> Start.finishDialog(activity) != null, 60_000));
    Dialog dialog = Start.finishDialog(activity);
    assertEquals("Upload successful", text(dialog));
    assertEquals("Currently installed: SC16 0.9",
        ((TextView) activity.findViewById(R.id.text_current_firmware)).getText().toString());
    assertServedImageReceived();
    // The bar and the text must agree, e.g. a progress of 100 must show "100 %".
    int progress = ((ProgressBar) activity.findViewById(R.id.progress_update)).getProgress();
    assertTrue(progress > 0);
    assertEquals(progress + " %", ((TextView) activity.findViewById(R.id.text_percentage)).getText().toString());
    dialog.findViewById(R.id.button_ok).performClick();
    assertTrue(activity.isFinishing());
  }

  /** The sample hex holds 600 bytes (i * 7 + 3), padded with FF to three segments. */
  private void assertServedImageReceived() throws Exception {
    // 768 = 3 × 256, the data bytes of three segments. The 600 image bytes need ceil(600 / 256) =
    // 3 segments, and the last 168 bytes stay 0xFF.
    byte[] expected = new byte[768];
    Arrays.fill(expected, (byte) 0xFF);
    for (int i = 0; i < 600; i++) {
      // The cast keeps only the low byte, e.g. i = 40 gives 283, stored as 283 − 256 = 27.
      expected[i] = (byte) (i * 7 + 3);
    }
    assertArrayEquals(expected, Files.readAllBytes(device.imageFile.toPath()));
  }

  @Test
  public void linkLostDuringTheUploadReconnectsFillsAndResends() throws Exception {
    // The device keeps the first 256 bytes of segment 1 and drops the link. The app must
    // reconnect, fill that frame, resend, and still end with the same image.
    device.breakSegment = 1;
    UpdateActivity activity = update(SERVED).get();
    assertTrue(Start.waitFor(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()), 30_000));
    assertTrue(Start.waitFor(() -> Start.finishDialog(activity) != null, 60_000));
    assertEquals("Upload successful", text(Start.finishDialog(activity)));
    assertServedImageReceived();
  }

  @Test
  public void missingFirmwareClosesTheScreen() throws Exception {
    // An empty new folder has no firmware to serve, so the download fails.
    UpdateActivity activity = update(folder.newFolder()).get();
    assertTrue(Start.waitFor(activity::isFinishing, 10_000));
    assertEquals("Firmware download failed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void repeatedReceptionErrorsFailTheUpload() throws Exception {
    // With reject set, every write after the bootloader handshake is answered with '-', so no
    // frame is ever accepted.
    device.reject = true;
    UpdateActivity activity = update(SERVED).get();
    assertTrue(Start.waitFor(() -> Start.finishDialog(activity) != null, 30_000));
    assertEquals("Upload failed", text(Start.finishDialog(activity)));
  }

  @Test
  public void silentDeviceFailsTheUpload() throws Exception {
    // The device never answers, so only the app's own time limit can end the upload.
    device.silent = true;
    UpdateActivity activity = update(SERVED).get();
    assertTrue(Start.waitFor(() -> Start.finishDialog(activity) != null, 30_000));
    assertEquals("Upload failed", text(Start.finishDialog(activity)));
  }

  @Test
  public void linkLostBeforeTheUploadClosesTheScreen() throws Exception {
    // The first write the app makes disconnects the link, before any segment is sent.
    device.drop = true;
    ActivityController<UpdateActivity> controller = update(SERVED);
    UpdateActivity activity = controller.get();
    assertTrue(Start.waitFor(activity::isFinishing, 10_000));
    assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
    // the tasks still scheduled are dropped with the screen
    controller.pause().stop().destroy();
    // The private scheduler is read by reflection. It terminates within a second only if
    // destroying the activity shut it down.
    ExecutorService scheduler = ReflectionHelpers.getField(activity, "scheduler");
    assertTrue(scheduler.awaitTermination(1, TimeUnit.SECONDS));
  }
}
