package com.lorvevan.libmicrocom;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvevan.stubs.usbmeter.ShadowMeterUsbDeviceConnection;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbManager;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbRequest;
import com.lorvevan.stubs.usbmeter.UsbMeter;
import com.lorvevan.stubs.usbmeter.UsbMeterHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The USB link through UsbService, the PL2303 driver and UsbConnector to the meter protocol. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterUsbManager.class, ShadowMeterUsbDeviceConnection.class, ShadowMeterUsbRequest.class})
public class UsbMeterLinkTest {
    private final List<Integer> statuses = new ArrayList<>();

    @After
    public void detach() {
        UsbMeterHost.detach();
    }

    @Test
    public void meterIsFoundOpenedAndMeasures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbService.running = false;
        LibCommon.igInsertStatus = false;
        UsbMeter meter = new UsbMeter("1101234567", "3");
        UsbMeterHost.attach(app, meter, false);
        LibComOnParser parser = new LibComOnParser(app);
        parser.setReceiveDataHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                statuses.add(msg.arg1);
            }
        });
        parser.initLibComOnParser();

        UsbMeterHost.await(ShadowMeterUsbManager::isPermissionAsked);
        ShadowMeterUsbManager.answerPermission(true);
        UsbMeterHost.await(() -> statuses.contains(LibCommon.APP_STAT_WAIT_STRIP_1));
        assertEquals("[9007, 101, 108, 201]", statuses.toString());
        assertEquals("1101234567", LibComOnParser.sSerialNo);
        assertEquals("103", LibComOnParser.sFWVersion);
        assertEquals("3", LibComOnParser.sQCStatus);
        assertEquals(110, LibComOnParser.nMeterUse);

        meter.insertStrip(5);
        meter.applySample();
        meter.result(670, 255);
        UsbMeterHost.await(() -> statuses.contains(LibCommon.APP_STAT_MEASURE_RESULT));
        assertEquals("[9007, 101, 108, 201, 301, 401, 501]", statuses.toString());
        // (670 - 40) / 6.3 at 25.5 - 1.5 = 24 degrees
        assertEquals(100, LibComOnParser.glucoseResult);

        UsbMeterHost.unplug(app, meter);
        UsbMeterHost.await(() -> statuses.contains(LibCommon.APP_STAT_USB_DISCONNECTED));
    }
}
