package com.lorvevan.gmatesmartplus.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorvevan.gmatesmartplus.R;

import java.util.ArrayList;

/**
 * Small helpers used by every screen: logging, unit conversion, dialogs, SMS and quitting.
 */
public class PHLib {

    public static void LOG(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LOGe(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** dp to pixels for the screen's density, unrounded. */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /** dp to whole pixels for the screen's density. */
    public static int dpToPixel(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The number a text holds; 0 for null, blank or text that is not a whole number. */
    public static int convertToInt(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "" for null, else the text itself. */
    public static String getNullCheck(String str) {
        return str == null ? "" : str;
    }

    /** A message with an OK button that just closes it. */
    public static void showMessageDialog(String msg, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /** A list dialog of the items; the listener gets the position picked. */
    public static void onPopSelect(String title, String[] items, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setItems(items, listener);
        builder.show();
    }

    /** Sends a text of any length to the number, split into as many SMS parts as it needs. */
    public static void sendLMS(String phoneNumber, String message) {
        // The default SMS subscription named outright: SmsManager.getDefault() asks the phone
        // service for it inside divideMessage.
        SmsManager smsManager = Build.VERSION.SDK_INT >= 24
                ? SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
                : SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
    }

    /** Closes every screen of the app and ends its process. */
    public static void killApp(Activity activity) {
        activity.moveTaskToBack(true);
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
