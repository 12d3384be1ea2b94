package com.lorvevan.libblecom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Bluetooth LE link to a meter: connects to and disconnects from the picked device's GATT server.
 * The handler that the app sets is kept for the meter's data; no meter protocol over Bluetooth is known here.
 */
public class BLECom {
    private static final String TAG = "BLECom";

    public static BluetoothDevice mDevice = null;
    public static BLEService mService = null;
    private static Handler receiveDataHandler = null;

    public static void setReceiveDataHandlerBLE(Handler handler) {
        receiveDataHandler = handler;
    }

    public static void bleServiceInit(Context context) {
        if (mService == null) mService = new BLEService(context.getApplicationContext());
    }

    public static class BLEService {
        private final Context context;
        private BluetoothGatt gatt;

        BLEService(Context context) {
            this.context = context;
        }

        /** Starts connecting to the device at address; false when Bluetooth or the address is unusable. */
        public boolean connect(String address) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
            disconnect();
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
            return gatt != null;
        }

        public void disconnect() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        private final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                Log.i(TAG, "connection state " + newState + " (status " + status + ")");
            }
        };
    }
}
