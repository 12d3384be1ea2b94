package com.lorvevan.stubs.usbmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.lorvevan.libmicrocom.UsbService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Part of the stand-in USB meter: plays the Android system around it. attach lists the meter as
 * a USB device, lets the app bind its UsbService and creates that service once the app starts it
 * (Robolectric records startService without creating the service); unplug removes the device and
 * sends ACTION_USB_DEVICE_DETACHED. A run or test using it declares the three ShadowMeter* shadows.
 */
public class UsbMeterHost {
    private static ServiceController<UsbService> service;

    /** @param allowPermission whether the user taps Allow at once on the USB permission prompt */
    public static void attach(Application app, UsbMeter meter, boolean allowPermission) {
        ShadowMeterUsbManager.clearPrompt();
        ShadowMeterUsbManager.autoAllow = allowPermission;
        ShadowMeterUsbDeviceConnection.attached = meter;
        ShadowUsbManager usbManager = Shadow.extract(app.getSystemService(UsbManager.class));
        usbManager.addOrUpdateUsbDevice(meter.getDevice(), false);
        hostUsbService(app);
    }

    /**
     * What Android does for the app's UsbService, with or without a meter: binding hands the
     * app the service's binder (Robolectric hands a null one otherwise, which UsbConnector cannot
     * take), and the service is created once the app starts it. Every test or run that starts
     * HomeActivity needs this; detach() ends it.
     */
    public static void hostUsbService(Application app) {
        UsbService.running = false; // a fresh process: no service runs yet
        service = Robolectric.buildService(UsbService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.get().onBind(null));
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Intent started : shadowOf(app).getAllStartedServices()) {
                    if (started.getComponent() != null && UsbService.class.getName().equals(started.getComponent().getClassName())) {
                        service.create().startCommand(0, 0);
                        return;
                    }
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /** Plugs a meter in while the app runs: listed as a device, then ACTION_USB_DEVICE_ATTACHED. */
    public static void plug(Application app, UsbMeter meter) {
        ShadowMeterUsbDeviceConnection.attached = meter;
        ShadowUsbManager usbManager = Shadow.extract(app.getSystemService(UsbManager.class));
        usbManager.addOrUpdateUsbDevice(meter.getDevice(), false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, meter.getDevice()));
    }

    /** Lets the app's threads and main looper run (real time) until the condition holds; fails after 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static void unplug(Application app, UsbMeter meter) {
        meter.unplug();
        ShadowUsbManager usbManager = Shadow.extract(app.getSystemService(UsbManager.class));
        usbManager.removeUsbDevice(meter.getDevice());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, meter.getDevice()));
    }

    /**
     * For the app's start: the user at the meter acts on the screen shown (DeviceInActivity:
     * inserts a strip of code 8; BloodInActivity: applies blood, and the meter reads AD 670 at
     * 25.5 degrees), then the app's next screen of its own is awaited in real time, or null after 20 s.
     */
    public static Intent userStep(Application app, Activity shown, UsbMeter meter) throws InterruptedException {
        String screen = shown.getClass().getSimpleName();
        if (screen.equals("DeviceInActivity")) {
            meter.insertStrip(8);
        } else if (screen.equals("BloodInActivity") && shown.getIntent().getIntExtra("blood", 0) == 0) {
            meter.applySample();
        } else if (screen.equals("BloodInActivity")) {
            meter.result(670, 255);
        }
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The system destroys the app's UsbService, as when the app has stopped it and unbound. */
    public static void destroyService() {
        service.destroy();
    }

    /** Ends the service's polling thread, as the system does when it destroys the service. */
    public static void detach() {
        if (service != null) {
            service.get().stop();
            service = null;
        }
    }
}
