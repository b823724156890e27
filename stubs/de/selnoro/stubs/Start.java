package de.selnoro.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.selnoro.daytime_update_tool.ConnectActivity;
import de.selnoro.daytime_update_tool.R;
import de.selnoro.daytime_update_tool.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the real app on Robolectric, its Android host here, the way a user goes, with
 * the stand-ins for the Daytime devices and the update server, and prints what the screens show.
 * Settings (system properties, -Dname=value): daytime.devices (names, comma-separated),
 * daytime.select (the name to tap, else the first row), daytime.version (the installed firmware
 * the devices report), daytime.refuse, daytime.silent, daytime.drop (true: the tapped device
 * refuses the connection, answers nothing, or drops the link before the upload), daytime.break
 * (the segment during whose first send the link breaks), update.folder
 * (the folder the update server serves).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Bound on any one wait, in milliseconds. */
  static final long BOUND = 120_000;

  private static int toasts;

  @Test
  public void run() throws Exception {
    UpdateServer server = new UpdateServer(new File(System.getProperty("update.folder", "stubs/update-server")));
    server.proxy();
    List<DaytimeStandIn> devices = new ArrayList<>();
    int n = 0;
    for (String name : System.getProperty("daytime.devices", "Daytime Kitchen,Daytime Office").split(",")) {
      devices.add(new DaytimeStandIn(String.format("00:11:22:33:44:%02X", ++n), name.trim(), true));
    }
    devices.add(new DaytimeStandIn("00:11:22:33:44:FF", "Other device", false));
    String select = System.getProperty("daytime.select", devices.get(0).name);
    DaytimeStandIn selected = null;
    for (DaytimeStandIn device : devices) {
      if (device.name.equals(select)) {
        selected = device;
        device.refuse = Boolean.getBoolean("daytime.refuse");
        device.silent = Boolean.getBoolean("daytime.silent");
        device.drop = Boolean.getBoolean("daytime.drop");
        device.breakSegment = Integer.getInteger("daytime.break", -1);
        device.version = System.getProperty("daytime.version", device.version);
      }
    }

    Activity main = launch();
    print("main screen", main);
    main.findViewById(R.id.button_update).performClick();
    ActivityController<ConnectActivity> connect = next(main, ConnectActivity.class);
    passBluetoothGate(connect.get(), true, true);
    scan(devices);
    print("scan list", connect.get());
    tap(connect.get(), select);
    print("scan list", connect.get());
    if (!waitFor(() -> connect.get().isFinishing(), 10_000)) {
      print("scan list", connect.get());
      return;
    }
    ActivityController<UpdateActivity> update = next(connect.get(), UpdateActivity.class);
    connect.pause().stop().destroy();
    String shown = "";
    long end = System.currentTimeMillis() + BOUND;
    while (!waitFor(() -> update.get().isFinishing() || finishDialog(update.get()) != null, 1000)
        && System.currentTimeMillis() < end) {
      String now = texts(update.get().getWindow().getDecorView());
      if (!now.equals(shown)) {
        System.out.println("update screen: " + (shown = now));
      }
    }
    Dialog dialog = finishDialog(update.get());
    if (dialog != null) {
      System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
      System.out.println("received image: " + selected.imageFile);
      System.out.println("taps OK");
      dialog.findViewById(R.id.button_ok).performClick();
      idle();
    }
    System.out.println("update screen closed: " + update.get().isFinishing());
    update.pause().stop().destroy();
    server.stop();
  }

  /** Starts the manifest's launcher activity. */
  public static Activity launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Sets up the activity that the given one started last. */
  public static <A extends Activity> ActivityController<A> next(Activity from, Class<A> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
      throw new AssertionError(type.getSimpleName() + " not started: " + intent);
    }
    return Robolectric.buildActivity(type, intent).setup();
  }

  /**
   * Answers the Bluetooth-enable request (OK turns the adapter on) and the location permission
   * request, if the activity asks.
   */
  public static void passBluetoothGate(Activity activity, boolean enable, boolean grant) {
    idle();
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
    if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
      System.out.println("asks to enable Bluetooth: " + (enable ? "OK" : "declined"));
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enable);
      shadow.receiveResult(request.intent, enable ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      idle();
    }
    ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
    if (permissions != null) {
      System.out.println("asks for " + Arrays.toString(permissions.requestedPermissions) + ": "
          + (grant ? "granted" : "denied"));
      int[] results = new int[permissions.requestedPermissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      if (grant) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.requestedPermissions);
      }
      activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
      idle();
    }
  }

  /** Lets each device advertise twice once the app scans. */
  public static void scan(List<DaytimeStandIn> devices) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000);
    for (int i = 0; i < 2; i++) {
      for (DaytimeStandIn device : devices) {
        device.advertise();
      }
      idle();
    }
  }

  /** The texts of the scan list's rows. */
  public static List<String> rows(Activity activity) {
    RecyclerView list = activity.findViewById(R.id.list_devices);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(((Button) list.getChildAt(i)).getText().toString());
    }
    return rows;
  }

  /** Taps the scan list's row of the named device. */
  public static void tap(Activity activity, String name) {
    RecyclerView list = activity.findViewById(R.id.list_devices);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (((Button) list.getChildAt(i)).getText().toString().endsWith(". " + name)) {
        System.out.println("taps " + name);
        list.getChildAt(i).performClick();
        idle();
        return;
      }
    }
    throw new AssertionError(name + " not listed");
  }

  /** The shown dialog of UpdateActivity's FinishDialog, or null. */
  public static Dialog finishDialog(Activity activity) {
    DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Update finished");
    return fragment == null ? null : fragment.getDialog();
  }

  /** Runs what is due on the main looper and prints the toasts shown since the last call. */
  public static void idle() {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    toasts = Math.min(toasts, ShadowToast.shownToastCount());
    for (; toasts < ShadowToast.shownToastCount(); toasts++) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  /** Keeps the main looper going (idle, short sleep, check) until the condition holds. */
  public static boolean waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + Math.min(millis, BOUND);
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    idle();
    return true;
  }

  private static void print(String screen, Activity activity) {
    idle();
    System.out.println(screen + ": " + texts(activity.getWindow().getDecorView()));
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
    }
  }

  /** The texts of the visible text views under the view, in order. */
  public static String texts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      return text.length() == 0 ? "" : "[" + text + "]";
    }
    StringBuilder texts = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts.toString();
  }
}
