/*
 * Shows an about screen with the phone's OS release and model, the app's version name, and the
 * attached meter's model name, serial number and product ID, which are read from static fields of
 * the meter communication libraries. onCreate fills every view once, in order. The model, serial
 * and product ID lookups each branch on PHCommon.nMeterKind: 104 reads LibComSmart, 110 reads
 * LibComOnParser, and any other value yields an empty string. The meter info block is shown only
 * when that library's insert flag is set and the serial is non-empty. The back key and the home
 * menu item return to Setting, while a Bluetooth path asks to enable Bluetooth or opens the device
 * list, then connects and goes to HomeActivity.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.msp.DeviceListActivity;
import com.lorvevan.libblecom.BLECom;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;
import com.lorvevan.libsmartcom.LibComSmart;

public class Setting_ProductInfo extends BaseActivity {
    private static final String TAG = "Setting";

    /**
     * Request codes passed to startActivityForResult in doScan; onActivityResult switches on them
     * to tell the device pick apart from the enable-Bluetooth prompt.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Its visibility is decided once, in setMeterInfoView at the end of onCreate.
     */
    @BindView(R.id.InfoLinearLayout)
     LinearLayout igConectionLayout; //gone: no connection, visible: connection

    @BindView(R.id.textView_ActSettingProductInfo_DevModel)
     TextView textView_ActSettingProductInfo_DevModel;
    @BindView(R.id.textView_ActSettingProductInfo_OSVer)
     TextView textView_ActSettingProductInfo_OSVer;

    /**
     * Incremented each time launchBLE gets past the adapter check; nothing in this class reads it.
     */
    int         nBLEInitCnt=0; //BLE InitCount

     /**
      * Static, so it is shared across instances; it is assigned only in launchBLE, and doScan
      * dereferences it, so doScan needs launchBLE to have set a non-null adapter first.
      */
     public static BluetoothAdapter mBtAdapter = null;

    Typeface robo_condensed,robo_regular,robo_light, robo_italic;

    /**
     * These bound fields stay null until ButterKnife.bind runs in onCreate and are nulled again by
     * the binding's unbind.
     */
    @BindView(R.id.textView2)
    TextView appVersion;
    @BindView(R.id.textView5)
    TextView modelText;
    @BindView(R.id.textView7)
    TextView serialNumberText;
    @BindView(R.id.textView9)
    TextView productIDText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__product_info);
        // Must come after setContentView and before any setXxxView call, because the TextView
        // fields are only assigned here.
        ButterKnife.bind(this);

        robo_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robo_condensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
        robo_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        robo_italic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");


        // Phone and app info need no meter, so they are set first; the meter values follow.
        setPhoneView();
        // Opens, or creates, the "GMATESMART" private preferences; the returned object is not kept
        // here.
        getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String sModel = getModel();
        setModelView(sModel);
        String sSerialNumber = getSerialNumber();
        setSerialNumberView(sSerialNumber);
        String sProductId = getProductId();
        setProductIdView(sProductId);
        // Passes the same serial that was displayed, so the info block and the serial label always
        // agree.
        setMeterInfoView(sSerialNumber);
    }



    private void setPhoneView() {
        textView_ActSettingProductInfo_OSVer .setText(Build.VERSION.RELEASE);
        textView_ActSettingProductInfo_DevModel .setText(Build.MODEL);
        setAppVersionView();
    }

    @OnClick(R.id.button_Toolbar_Back)
    void clickBack() {
        onBackPressed();
    }


    private void setModelView(String model) {
        modelText.setText(model);
    }
    /**
     * Both the kind and the library's nMeterUse must hold the same number; for example, kind 104
     * with LibComSmart.nMeterUse at 110 returns "", which leaves the model label blank.
     */
    private String getModel() {
        String sModel = "";
        if (PHCommon.nMeterKind == 104) {
            if (LibComSmart.nMeterUse == 104) {
                sModel = getResources().getString(R.string.DevNameGmateSmart);
            }
        } else if (PHCommon.nMeterKind == 110) {
            if (LibComOnParser.nMeterUse == 110) {
                sModel = getResources().getString(R.string.DevNameGmateOn);
            }
        }
        return sModel;
    }


    /**
     * Example: the insert flag is true but the serial is "" because the meter type was neither 100
     * nor 200, so the layout is GONE.
     */
    private void setMeterInfoView(String sSerialNumber) {
        if (checkInsertMeter() && sSerialNumber.length() > 0)
            igConectionLayout.setVisibility(View.VISIBLE);
        else
            igConectionLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the insert flag from the library that matches the kind; for any kind other than 104
     * or 110 it stays false.
     */
    private boolean checkInsertMeter() {
        boolean IsInsert = false;
        if (PHCommon.nMeterKind == 104) {
            IsInsert = PHCommon.igInsertStatus;//한번이라도 접속되서 읽어졌으면....측정기구분..
        } else if (PHCommon.nMeterKind == 110) {
            IsInsert=  LibCommon.igInsertStatus;//한번이라도 접속되서 읽어졌으면....측정기 구분
        }
        return IsInsert;
    }

    private void setProductIdView(String productId) {
        productIDText.setText(productId);
    }

    private String getProductId() {
        String sProductId = "";
        if (PHCommon.nMeterKind == 104) {
            if( LibComSmart.nMeterType== 200 ) {
                sProductId = LibComSmart.sFWVersion + "." + LibComSmart.sPCBVersion + "." + LibComSmart.sUnit;
            }else if( LibComSmart.nMeterType== 100 ){
                sProductId = LibComSmart.sFWVersion.length()==0 ? "000.000.0"  :  LibComSmart.sFWVersion+".000.0";
            }
        } else if (PHCommon.nMeterKind == 110) {
            if( LibComOnParser.nMeterType== 200 ) {
                sProductId = LibComOnParser.sFWVersion + "." + LibComOnParser.sPCBVersion + "." + LibComOnParser.sUnit;
            }else if( LibComOnParser.nMeterType== 100 ){
                sProductId = LibComOnParser.sFWVersion.length()==0 ? "000.000.0"  :  LibComOnParser.sFWVersion+".000.0";
            }
        }
        return sProductId;
    }

    /**
     * Types 200 and 100 both read the same sSerialNo field; any other kind or type leaves the
     * result as "".
     */
    private String getSerialNumber() {
        String sSerialNumber = "";
        if (PHCommon.nMeterKind == 104) {
            if( LibComSmart.nMeterType== 200 ) {
                sSerialNumber = LibComSmart.sSerialNo;
            }else if( LibComSmart.nMeterType== 100 ){
                sSerialNumber=LibComSmart.sSerialNo;
            }
        } else if (PHCommon.nMeterKind == 110) {
            if( LibComOnParser.nMeterType== 200 ) {
                sSerialNumber = LibComOnParser.sSerialNo;
            }else if( LibComOnParser.nMeterType== 100 ){
                sSerialNumber=LibComOnParser.sSerialNo;
            }
        }
        return sSerialNumber;
    }

    private void setSerialNumberView(String serialNumber) {
        serialNumberText.setText(serialNumber);
    }

    /**
     * Reads versionName for this app's own package; if the lookup throws, the label is set to an
     * empty string.
     */
    private void setAppVersionView() {
        String versionName = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVersion.setText(versionName);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing Setting instance is brought forward and the
     * activities above it, this one included, are finished. Other items return false, so default
     * handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case android.R.id.home:
                Intent intent = new Intent(Setting_ProductInfo.this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
            default:
                return false;
        }
    }

    /**
     * Volume keys return true, so they are consumed and do not change the volume on this screen.
     * Back takes the same route to Setting as the home menu item. Any other key returns false
     * without calling super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(Setting_ProductInfo.this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
        }
        return false;
    }

    /**
     * A null default adapter means the device has no Bluetooth, so it shows a dialog and returns
     * before bleServiceInit. Otherwise it starts the BLE service, then opens the device picker
     * through doScan.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void launchBLE() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Is Bluetooth supported on this device?
        if (mBtAdapter == null) {
            PHLib.showMessageDialog("Bluetooth is not available", this);
            return;
        }
        BLECom.bleServiceInit(getApplicationContext());
        doScan(true);
        nBLEInitCnt++;
    }


    /**
     * If Bluetooth is off, the system enable prompt is shown and its answer arrives under
     * REQUEST_ENABLE_BT; the picker is not opened in that case. With sel true the device list
     * opens; with sel false any existing service is disconnected.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void doScan(boolean sel) {

        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (sel == true) {
                //Connect button pressed, open DeviceListActivity class, with popup windows that scan for devices
                Intent newIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
            } else {
                //Disconnect button pressed
                if ( BLECom.mService != null) {
                    BLECom.mService.disconnect();
                }
            }
        }

    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE://When the DeviceListActivity return, with the selected device address
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    // getRemoteDevice throws IllegalArgumentException if the returned string is
                    // not a valid Bluetooth address.
                    BLECom.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    PHLib.LOG(TAG, "... onActivityResultdevice.address==" + BLECom.mDevice + "mserviceValue" + BLECom.mService);
                    BLECom.mService.connect(deviceAddress);
                    goHome();
                }
                break;
            case REQUEST_ENABLE_BT:
                // 사용자가 블루투스 사용을 허락함
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    PHLib.LOGe(TAG, "BT not enabled");
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                Log.e(TAG, "wrong request code");
                break;

        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and finishes everything above it,
     * so this screen does not stay on the back stack.
     */
    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

}
