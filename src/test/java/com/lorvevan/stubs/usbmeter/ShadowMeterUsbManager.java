package com.lorvevan.stubs.usbmeter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Part of the stand-in USB meter: Robolectric's UsbManager plus the permission prompt that
 * requestPermission shows. The user's answer (answerPermission, or at once when autoAllow is set)
 * grants the device and sends the app's PendingIntent with EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class ShadowMeterUsbManager extends ShadowUsbManager {
    static volatile boolean autoAllow;
    private static volatile PendingIntent pendingIntent;
    private static volatile UsbDevice pendingDevice;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        pendingDevice = device;
        pendingIntent = pi;
        if (autoAllow) {
            new Handler(Looper.getMainLooper()).post(() -> answerPermission(true));
        }
    }

    /** Whether the app is asking for permission and no answer was given yet. */
    public static boolean isPermissionAsked() {
        return pendingIntent != null;
    }

    /** The user taps Allow (true) or Deny on the USB permission prompt. */
    public static void answerPermission(boolean allow) {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent pi = pendingIntent;
        pendingIntent = null;
        if (allow) {
            usbManager.grantPermission(pendingDevice);
        }
        try {
            pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, pendingDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    static void clearPrompt() {
        autoAllow = false;
        pendingIntent = null;
        pendingDevice = null;
    }
}
