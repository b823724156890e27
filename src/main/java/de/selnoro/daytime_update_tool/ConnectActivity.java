/*
 * Lists Daytime devices as a scan finds them and connects to the one the user taps. Each resume
 * posts one start through the base activity, and doBle clears the manager and the list before a
 * new scan begins. Scans stop on pause and before a connect, and a successful connect replaces
 * this screen with UpdateActivity.
 */
package de.selnoro.daytime_update_tool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import de.selnoro.blemanagement.BleDevice;
import de.selnoro.blemanagement.BleManager;
import de.selnoro.blemanagement.devices.DaytimeDevice;

import java.util.ArrayList;
import java.util.List;

public class ConnectActivity extends BaseBleActivity {

  private ScanAdapter adapter;
  private boolean starting;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.connect);
    RecyclerView list = findViewById(R.id.list_devices);
    list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    adapter = new ScanAdapter(this);
    // A mutable ArrayList is needed because addItem appends to this list, and the adapter's
    // default empty list does not allow adding.
    adapter.setItems(new ArrayList<DaytimeDevice>());
    list.setAdapter(adapter);
    adapter.setItemClickListener(new CustomAdapter.ItemClickListener<ScanAdapter, DaytimeDevice>() {
      @Override
      public void onItemClick(ScanAdapter scanAdapter, int position, DaytimeDevice daytimeDevice) {
        // Scanning stops before a connect begins.
        if ((manager != null) && manager.isScanning()) {
          manager.stopScan();
        }
        // The progress dialog stays open until onConnect reports the outcome.
        showProgress(R.string.connecting, R.string.connecting_device);
        daytimeDevice.connect(ConnectActivity.this, new BleDevice.ConnectListener<DaytimeDevice>() {
          @Override
          public void onConnect(DaytimeDevice daytimeDevice, boolean success) {
            dismissProgress();
            if (success) {
              showToast(R.string.connect_successful);
              startActivity(new Intent(ConnectActivity.this, UpdateActivity.class));
              // Finishing this screen means back from the update screen does not come back to the
              // scan list.
              finish();
            } else {
              showToast(R.string.connect_failed);
            }
          }
        });
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Prevents queueing a second start while one is pending, since resuming after the enable or
    // permission dialog would otherwise post again. doBle and onStop clear the flag.
    if (!starting) {
      starting = true;
      startBle();
    }
  }

  @Override
  protected void onPause() {
    // Stopping on pause keeps scanning from running while the screen is hidden.
    if ((manager != null) && manager.isScanning()) {
      manager.stopScan();
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    // A start left pending, as after a declined enable or permission request, is dropped, so
    // coming back to this screen starts again.
    starting = false;
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    if (manager != null) {
      // Clears the manager's state before leaving.
      manager.clear();
    }
    super.onBackPressed();
  }

  @Override
  protected void doBle() {
    // Clearing the flag lets the next resume start again.
    starting = false;
    if (manager != null) {
      // Each scan starts from a cleared manager and list.
      manager.clear();
      // A fresh list replaces the old one, and setItems refreshes every row.
      adapter.setItems(new ArrayList<DaytimeDevice>());

      manager.startScan(new BleManager.ScanListener<DaytimeDevice>() {
        @Override
        public void onScanUpdate(DaytimeDevice daytimeDevice) {
          // Each update adds a row at the end of the list.
          adapter.addItem(daytimeDevice);
        }

        // Rows are added as each device arrives, so the final list is not used.
        @Override
        public void onScanFinished(List<? extends DaytimeDevice> list) {

        }

      });
    }
  }

  // -----------------------------------------------------------------------------

  private static class ScanAdapter extends CustomAdapter<ScanAdapter, DaytimeDevice, ScanAdapter.ScanHolder> {

    static class ScanHolder extends RecyclerView.ViewHolder {
      final Button button;

      ScanHolder(View itemView) {
        super(itemView);
        // The scan_item layout's root must be a Button, or this cast fails.
        button = (Button) itemView;
      }
    }

    private Context context;

    ScanAdapter(Context context) {
      super(context, R.layout.scan_item);
      // The context is kept for formatting row labels.
      this.context = context;
    }

    @Override
    protected ScanHolder doCreateHolder(int viewType, View itemView) {
      return new ScanHolder(itemView);
    }

    @Override
    protected void doBindHolder(ScanHolder scanHolder, DaytimeDevice daytimeDevice) {
      // The override below does its own binding, so rows are labelled through it instead.
      scanHolder.button.setText(daytimeDevice.getName());
    }

    @Override
    public void onBindViewHolder(ScanHolder holder, int position) {
      // Labels each row with its one-based number and the device name, for example position 0
      // shows as 1.
      holder.button.setText(context.getString(R.string.scan_item, position + 1, items.get(position).getName()));
    }

  }
}
