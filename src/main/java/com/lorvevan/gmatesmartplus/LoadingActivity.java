/*
 * Splash screen that, from API 23 on, asks in turn for microphone, storage, contacts, SMS and
 * phone-state permissions, then waits one second and opens HomeActivity. Each step's request code
 * also marks its place in the chain, so doAfterAuthCheck maps a finished code to the next
 * permission. A denial or cancelled prompt at any step finishes the splash without starting
 * HomeActivity. Below API 23 the chain is skipped and only the delay runs.
 */
package com.lorvevan.gmatesmartplus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class LoadingActivity extends AppCompatActivity {

    private static final String TAG = "LoadingActivity";

    /**
     * Request codes name the steps; doAfterAuthCheck and onRequestPermissionsResult rely on them
     * being distinct.
     */
    private static final int APP_PERMISSIONS_REQ_MIC = 1000;
    private static final int APP_PERMISSIONS_REQ_STORAGE = 1100;
    private static final int APP_PERMISSIONS_REQ_CONTACT = 1200;
    private static final int APP_PERMISSIONS_REQ_SMS = 1300;
    private static final int APP_PERMISSIONS_REQ_PHONE = 1400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // Permissions are checked one at a time, each grant moving on to the next
        checkAppAuth(android.Manifest.permission.RECORD_AUDIO,APP_PERMISSIONS_REQ_MIC);
    }

    /**
     * Created with the activity, so it is bound to the main thread's looper and runs the delayed
     * start there.
     */
    private final Handler handler = new Handler();

    private void goAppStart(){
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // close this activity
                createMainActivity();
            }
        }, 1000);

    }
    @Override
    protected void onDestroy() {
        // Closing the splash (Back) before its second is up opens no home screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * finish() removes the splash so Back from HomeActivity does not return to it.
     */
    private void createMainActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A permission already granted skips its dialog and moves straight to the next step, so when
     * all five are held the chain reaches goAppStart within this call.
     */
    private void checkAppAuth(String appNeedAuth, int nAppPermission) {

        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(appNeedAuth) == PackageManager.PERMISSION_DENIED) {

                if (shouldShowRequestPermissionRationale(appNeedAuth)) {
                    requestPermissions(new String[]{appNeedAuth}, nAppPermission);
                } else {
                    requestPermissions(new String[]{appNeedAuth}, nAppPermission);
                }
            } else {
                doAfterAuthCheck(nAppPermission);
            }
        }else{
            goAppStart();
        }
    }

    /**
     * Each code chains to the next permission, and the phone-state step, the last one, starts the
     * app; an unknown code does nothing.
     */
    private  void doAfterAuthCheck(int requestCode){
        if( requestCode == APP_PERMISSIONS_REQ_MIC){
            checkAppAuth(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,APP_PERMISSIONS_REQ_STORAGE);
        }else if(requestCode == APP_PERMISSIONS_REQ_STORAGE){
            checkAppAuth(android.Manifest.permission.WRITE_CONTACTS,APP_PERMISSIONS_REQ_CONTACT);
        }else if(requestCode ==APP_PERMISSIONS_REQ_CONTACT){
            checkAppAuth(android.Manifest.permission.SEND_SMS,APP_PERMISSIONS_REQ_SMS);
        }else if(requestCode ==APP_PERMISSIONS_REQ_SMS){
            checkAppAuth(android.Manifest.permission.READ_PHONE_STATE,APP_PERMISSIONS_REQ_PHONE);
        }else if(requestCode ==APP_PERMISSIONS_REQ_PHONE){
            goAppStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each request names one permission, so only the first result is checked; an empty result
        // array, as when the prompt is cancelled, counts as a denial and ends the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doAfterAuthCheck(requestCode);
        } else {
            finish();
        }
    }
}
