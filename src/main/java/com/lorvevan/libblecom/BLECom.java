package com.lorvevan.libblecom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

/**
 * Bluetooth LE link to a meter: connects to the picked device's GATT server, subscribes to every
 * characteristic that notifies, and hands each received value to the handler set by the app
 * (arg1 = byte count, arg2 = 100 as for received frames, obj = the bytes).
 */
public class BLECom {
    private static final String TAG = "BLECom";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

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
                if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) return;
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(d);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                byte[] value = c.getValue();
                if (receiveDataHandler == null || value == null) return;
                Message msg = receiveDataHandler.obtainMessage();
                msg.arg1 = value.length;
                msg.arg2 = 100;
                msg.obj = value.clone();
                receiveDataHandler.sendMessage(msg);
            }
        };
    }
}
