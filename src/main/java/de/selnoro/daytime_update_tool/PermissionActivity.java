/*
 * Keeps a list of tracked runtime permissions, stores in private shared preferences whether each
 * was last granted, and sends permission results and activity results back to per-request
 * callbacks. requestPermissions and performAction both take their request code from one shared
 * counter. They store the callback in a sparse array under that code, and the matching result
 * handler looks it up, removes it and calls it with this activity cast to the subclass type.
 * preferences is assigned in onCreate, so every method that reads or writes it depends on onCreate
 * having run first. The toast and progress helpers post their work through runOnUiThread.
 */
package de.selnoro.daytime_update_tool;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SubActivity is meant to be the concrete subclass itself, so callbacks get it through an
 * unchecked cast of this and need no cast of their own.
 */
public abstract class PermissionActivity<SubActivity extends PermissionActivity<SubActivity>> extends AppCompatActivity {
    /**
     * Holds one boolean per permission name, true when that permission was last reported granted.
     */
    private final static String PREFERENCE_FILE = "DE_GNM_PERMISSIONACTIVITY";
    /**
     * Code 0 is kept for the re-requests made in onResume; requestCounter starts at 1 so stored
     * callbacks never sit under this code.
     */
    private final static int REQUEST_STANDARD = 0;
    /**
     * Only these permissions get their results saved to preferences and get checked again on
     * resume; duplicates are harmless because only contains is used.
     */
    private final List<String> permissions = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Shared by permission requests and startActivityForResult calls, and incremented after each
     * use, so each pending entry in requests and actions gets its own code.
     */
    private int requestCounter = 1;
    private final SparseArray<Request<SubActivity>> requests = new SparseArray<>();
    private final SparseArray<ActionListener<SubActivity>> actions = new SparseArray<>();
    /**
     * Only read and replaced inside runOnUiThread tasks.
     */
    protected ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        // Called on the UI thread, so runOnUiThread runs the dismissal at once, before
        // super.onDestroy.
        this.dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-request tracked permissions that were granted before but have since been revoked
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            // Skips permissions never stored or stored as denied, so a denial is not asked again
            // on every resume; only a grant that has since been taken away is requested again.
            if (!preferences.getBoolean(permission, false)) continue;
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) continue;
            list.add(permission);
        }

        if (!list.isEmpty()) {
            // Using code 0 means the result only refreshes the stored flags and calls no listener.
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), REQUEST_STANDARD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: performAction run while the counter was 3 stored its listener under 3; a result
        // with code 3 finds it, removes it and calls it. A code with no listener returns quietly.
        ActionListener<SubActivity> action = actions.get(requestCode);
        if (action == null) return;
        actions.remove(requestCode);
        action.onResult((SubActivity) this, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing is ever stored under code 0, so that code skips the lookup.
        Request<SubActivity> request = requestCode == REQUEST_STANDARD ? null : requests.get(requestCode);
        if (request != null) requests.remove(requestCode);
        boolean result = true;
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < permissions.length; i++) {
            final boolean newValue = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            final String permission = permissions[i];
            // Permissions that were never added with addPermissions are left out of preferences,
            // even when they appear in the result.
            if (this.permissions.contains(permission)) editor.putBoolean(permission, newValue);
            if (request != null && request.permissions.contains(permission)) result &= newValue;
        }
        editor.apply();
        // The extra containsAll check catches answers that leave out requested permissions.
        // Example: the request was for one permission but the arrays come back empty, so the loop
        // leaves result true while containsAll fails, and the listener gets false.
        if (request != null && request.listener != null)
            request.listener.onPermission((SubActivity) this, result && Arrays.asList(permissions).containsAll(request.permissions));
    }

    /**
     * Only marks permissions for saving and for the resume check; it requests nothing.
     */
    protected void addPermissions(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
    }

    /**
     * Reads stored flags only, not the live system state: an empty argument list gives true, and a
     * permission never stored gives false.
     */
    protected boolean checkPermissions(String... perms) {
        boolean result = true;
        for (String permission : perms) {
            result &= preferences.getBoolean(permission, false);
        }
        return result;
    }

    /**
     * Can set a flag by hand, for example to true so that onResume asks for the permission again
     * if it is missing.
     */
    protected void savePermission(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Permissions already granted are filtered out, so the later result covers only the missing
     * ones. When none are missing, the listener is called at once with true, and no preferences
     * are written.
     */
    protected void requestPermissions(String[] perms, @Nullable PermissionListener<SubActivity> listener) {
        List<String> missedPermissions = new ArrayList<>();
        for (String permission : perms)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missedPermissions.add(permission);
        if (!missedPermissions.isEmpty()) {
            // Stored before the system request so onRequestPermissionsResult can find it under
            // this code.
            requests.put(requestCounter, new Request<>(missedPermissions, listener));
            ActivityCompat.requestPermissions(this, missedPermissions.toArray(new String[missedPermissions.size()]), requestCounter);
            requestCounter++;
        } else if (listener != null) {
            listener.onPermission((SubActivity) this, true);
        }
    }

    protected void requestPermission(String permission, @Nullable PermissionListener<SubActivity> listener) {
        requestPermissions(new String[]{permission}, listener);
    }

    protected void performAction(Intent intent, @Nullable ActionListener<SubActivity> listener) {
        // With a null listener no entry is stored, but a code is still used up, and
        // onActivityResult then returns early.
        if (listener != null) actions.put(requestCounter, listener);
        startActivityForResult(intent, requestCounter);
        requestCounter++;
    }

    protected void performAction(String action, @Nullable ActionListener<SubActivity> listener) {
        performAction(new Intent(action), listener);
    }

    public void showToast(@StringRes int textId) {
        showToast(textId, Toast.LENGTH_SHORT);
    }

    public void showToast(final @StringRes int textId, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PermissionActivity.this, textId, duration).show();
            }
        });
    }

    public void showToast(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PermissionActivity.this, text, duration).show();
            }
        });
    }

    protected void showProgress(final String title, final String message, final boolean indeterminate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes any dialog still showing first, so progress refers to only one dialog at
                // a time.
                if (progress != null && progress.isShowing()) progress.dismiss();
                progress = ProgressDialog.show(PermissionActivity.this, title, message, indeterminate);
            }
        });
    }

    protected void showProgress(@StringRes final int titleId, @StringRes int messageId, boolean indeterminate) {
        showProgress(getString(titleId), getString(messageId), indeterminate);
    }

    protected void showProgress(final String title, final String message) {
        showProgress(title, message, true);
    }

    public void showProgress(@StringRes final int titleId, @StringRes int messageId) {
        showProgress(titleId, messageId, true);
    }

    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reference is cleared only when the dialog is showing; a dialog that is not
                // showing stays referenced.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });
    }

    public interface PermissionListener<SubActivity> {
        void onPermission(SubActivity activity, boolean granted);
    }

    public interface ActionListener<SubActivity> {
        void onResult(SubActivity activity, int result, Intent data);
    }

    /**
     * Pairs the permissions actually requested with the callback waiting for their result.
     */
    private static class Request<SubActivity> {
        final List<String> permissions;
        final PermissionListener<SubActivity> listener;
        Request(List<String> permissions, PermissionListener<SubActivity> listener) {
            this.permissions = permissions;
            this.listener = listener;
        }
    }
}
