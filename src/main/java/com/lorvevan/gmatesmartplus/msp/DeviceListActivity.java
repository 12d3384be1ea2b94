/*
 * Runs a Bluetooth LE scan of at most SCAN_PERIOD and lists each device found once, as
 * "name\naddress". Scan callbacks are moved onto the UI thread before they touch the list. The
 * addresses list parallels the rows, so a tapped position maps to its address. The scanning flag
 * makes scan() do nothing when asked for the state it is already in, so the timer, a tap and
 * onDestroy can each stop the scan without stopping it twice.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and lists them; the picked device's address is returned as the
 * extra BluetoothDevice.EXTRA_DEVICE with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    /**
     * The scan length in milliseconds: 10 s.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter adapter;
    private final Handler handler = new Handler();
    /**
     * The same order as listAdapter's rows; the click handler relies on index n of both being the
     * same device.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private TextView emptyText;
    /**
     * True between startLeScan and stopLeScan.
     */
    private boolean scanning;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scan(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // The result set up front, so Back or Cancel returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        emptyText = (TextView) findViewById(R.id.textView_DeviceList_Empty);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.listView_DeviceList);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before the activity leaves, so no callback adds rows after the
                // result is chosen.
                scan(false);
                Intent result = new Intent();
                result.putExtra(BluetoothDevice.EXTRA_DEVICE, addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        ((Button) findViewById(R.id.button_DeviceList_Cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, only the message is shown. scan() returns early on a null
        // adapter, so onDestroy still works.
        if (adapter == null) {
            emptyText.setText(R.string.devicelist_no_bluetooth);
            return;
        }
        scan(true);
    }

    private void addDevice(BluetoothDevice device) {
        // A device is reported many times during a scan; repeats of an address already listed are
        // dropped.
        if (addresses.contains(device.getAddress())) return;
        addresses.add(device.getAddress());
        String name = device.getName();
        // A device without a name is listed with the devicelist_unknown text.
        listAdapter.add((name == null ? getString(R.string.devicelist_unknown) : name) + "\n" + device.getAddress());
        emptyText.setVisibility(View.GONE);
    }

    private void scan(boolean enable) {
        if (adapter == null || scanning == enable) return;
        scanning = enable;
        if (enable) {
            // The stop is posted before the scan starts, so it ends after SCAN_PERIOD even if
            // nothing is found.
            handler.postDelayed(stopScan, SCAN_PERIOD);
            adapter.startLeScan(scanCallback);
            emptyText.setText(R.string.devicelist_scanning);
        } else {
            handler.removeCallbacks(stopScan);
            adapter.stopLeScan(scanCallback);
            // The "none" text appears only when nothing was found; otherwise addDevice has already
            // hidden emptyText.
            if (addresses.isEmpty()) emptyText.setText(R.string.devicelist_none);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scan and removes the pending stop task, so neither runs after the activity is
        // gone.
        scan(false);
        super.onDestroy();
    }
}
