/*
 * Loads per-MCU device settings into LibComSmart, preferring the Firebase database and falling
 * back on stored JSON. When a network is up, InitDeviceModelCheck starts two single Firebase
 * reads: one for the whole root, which is written to an internal cache file, and one for the node
 * named by mcu, which is applied directly. After 2000 ms a timer checks the shared static
 * bFirebaseDBConnect flag. If the node has not arrived by then, it applies the same node from the
 * cache file or from the bundled device-setting.json asset.
 */
package com.lorvevan.gmatesmartplus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.libsmartcom.LibComSmart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceSettingCommon {
    /**
     * Only ever set to true, when the mcu node arrives from Firebase, so after one successful read
     * any later timer skips the offline load.
     */
    private static boolean bFirebaseDBConnect = false;

    public static boolean isNetworkAvailable(Context context) {
        // Returns false when there is no active network, where getActiveNetworkInfo gives null, or
        // when that network is not yet connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isFilePresent(Context mContext, String firebaseFile) {
        // Looks in the app's internal files directory, the same place that openFileOutput and
        // openFileInput use.
        String path = mContext.getFilesDir().getAbsolutePath() + "/" + firebaseFile;
        File file = new File(path);
        return file.exists();
    }

    public static String loadJSONFromAsset(InputStream stream) {
        String json = null;
        try {
            // The buffer size comes from available(), and a single read fills it before the stream
            // is closed and the bytes are decoded as UTF-8. Any IOException is logged and yields
            // null.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static void InitDeviceModelCheck(final Context mCtx, final String mcu) {

        // Without a network no Firebase read starts, so the flag stays false and the timer applies
        // the offline data.
        if(isNetworkAvailable(mCtx)){
            getSettingInfoFromFireBase(mCtx, mcu);
        }

        Timer timer = new Timer();

        // Runs once on the Timer thread after 2000 ms. Looper.prepare gives that thread a message
        // loop; nothing waits on it, so the loop is quit and the timer's thread ends.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Example: if the Firebase node arrives at 800 ms, the flag is true and nothing is
                // loaded here. If it arrives at 3 s, the offline data is applied at 2 s and then
                // replaced by the Firebase data.
                if(!bFirebaseDBConnect) {
                    Looper.prepare();

                    setOffLineDeviceData(mCtx, mcu);

                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
                timer.cancel();
            }
        }, 2000);
    }

    private static void getSettingInfoFromFireBase(Context context, String mcu) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

        // The root read refreshes the cache file for later offline use, and the child read applies
        // this MCU's settings now.
        setDBDataListener(mDatabase, context);
        setMcuDbDataListener(mDatabase, context, mcu);
    }

    private static void setMcuDbDataListener(DatabaseReference mDatabase, Context mCtx, String mcu) {
        mDatabase.child(mcu).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();
                // The flag is set before the mcu check, so a value that matches neither resource
                // still stops the offline fallback.
                bFirebaseDBConnect = true;

                // mcu is compared with the efm and msp string resources to pick the LibComSmart
                // setter; any other value applies nothing.
                if (mcu.equals(mCtx.getResources().getString(R.string.efm))) {
                    LibComSmart.setEFMDeviceInfo(map);
                } else if (mcu.equals(mCtx.getResources().getString(R.string.msp))) {
                    LibComSmart.setMSPDeviceInfo(map);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private static void setDBDataListener(DatabaseReference mDatabase, Context mCtx) {
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = (Map) dataSnapshot.getValue();

                // Each successful root read replaces the cache file with the string form of the
                // map.
                writeFireBaseData(mCtx, map.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private static void writeFireBaseData(Context mCtx, String strJSon) {
        String filename = mCtx.getResources().getString(R.string.device_setting_firebase);
        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE overwrites any earlier file, and getBytes uses the platform default
            // charset, which is UTF-8 on Android.
            outputStream = mCtx.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(strJSon.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void setOffLineDeviceData(Context mCtx, String mcu) {
        String firebaseFile = mCtx.getResources().getString(R.string.device_setting_firebase);
        String deviceJsonStringData;

        try {
            // The saved Firebase copy is used if present; otherwise the bundled asset is used.
            if (isFilePresent(mCtx, firebaseFile)) {
                deviceJsonStringData = loadJSONFromAsset(mCtx.openFileInput(firebaseFile));
            } else {
                deviceJsonStringData = loadJSONFromAsset(mCtx.getAssets().open("device-setting.json"));
            }
            // Every space is removed before parsing, including spaces inside values.
            deviceJsonStringData = deviceJsonStringData.replaceAll(" ", "");

            loadDeviceSettingData(mCtx, mcu, deviceJsonStringData);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadDeviceSettingData(Context mCtx, String mcu, String deviceJsonStringData) {
        try {
            JSONObject jsonObject = new JSONObject(deviceJsonStringData);
            // getString throws JSONException when mcu is not a key; that and any Gson error are
            // logged, and nothing is applied.
            String mcuJsonStringData = jsonObject.getString(mcu);

            // Gson turns JSON numbers in this Map<String, Object> into Double.
            Map<String, Object> map = new Gson().fromJson(mcuJsonStringData, new TypeToken<Map<String, Object>>() {
            }.getType());

            if (mcu.equals(mCtx.getResources().getString(R.string.efm))) {
                LibComSmart.setEFMDeviceInfo(map);
            } else if (mcu.equals(mCtx.getResources().getString(R.string.msp))) {
                LibComSmart.setMSPDeviceInfo(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
