/*
 * Connects the library to a USB serial service and turns its byte stream into meter frames.
 * initialize registers a broadcast receiver for the service's status actions and starts and binds
 * UsbService, whose connection hands the service the MessageHandler. Incoming chunks reach
 * parseBytes and are queued in a ByteRingBuffer, and parseFrame assembles '('...')' frames and
 * passes each to uiHandler as a DATA_FROM_METER message. sendAscii and sendHex write through the
 * bound service and echo the bytes as DATA_FROM_APP, while status broadcasts become
 * DATA_FROM_STACK messages with optional toasts. Writes are dropped until the service connection
 * completes, and shutdown undoes initialize.
 */
package com.lorvevan.libmicrocom;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class UsbConnector {
    private UsbService usbService;
    private MessageHandler messageHandler;
    private static long pollIntervalMs = 1000;
    private static long timeoutMs;
    /**
     * Queued byte count above which parseFrame runs even without a ')'.
     */
    private static long maxFrameLength = 1000;
    private ByteRingBuffer byteQueue;
    /**
     * Static, so the latest constructor call sets the context for every instance, including the
     * toasts in the static MessageHandler.
     */
    private static Context context;
    /**
     * Receives every message this class posts; while it is null, status codes, received frames and
     * sent data are not forwarded.
     */
    private static Handler uiHandler;

    // Reusable buffer + state for parsing
    private byte[] frameBuffer = new byte[1024];
    private int frameLength = 0;
    /**
     * True between an opening '(' and the ')' that completes the frame.
     */
    private boolean inFrame = false;
    /**
     * Minimum frame length taken from the bytes right after '('; 0 means the first ')' ends the
     * frame.
     */
    private int expectedLength = 0;
    public UsbConnector(Context  _context) {
        context = _context;
        messageHandler = new MessageHandler(this);
        byteQueue = new ByteRingBuffer();
    }

    /**
     * Logs the status text and shows a toast only for "not supported" and "disconnected". The code
     * always goes to uiHandler with arg1 DATA_FROM_STACK; READY and ATTACHED have no text, so they
     * are only forwarded.
     */
    private void showStatus(int p_iStatus) {
        String statusLog = "";
        boolean bToast = true;
        switch (p_iStatus) {
            case LibCommon.APP_STAT_USB_PERMISSION_GRANTED:
                statusLog = "USB Permission granted";
                bToast = false;
                break;
            case LibCommon.APP_STAT_USB_PERMISSION_NOT_GRANTED:
                statusLog = "USB Permission not granted";
                bToast = false;
                break;
            case LibCommon.APP_STAT_USB_NOT_SUPPORTED:
                statusLog = "USB device not supported";
                break;
            case LibCommon.APP_STAT_USB_DISCONNECTED:
                statusLog = "USB disconnected";
                break;
            case LibCommon.APP_STAT_NO_USB:
                statusLog = "No USB connected";
                bToast = false;
                break;
        }
        if (statusLog.length() > 0) {
            LogUtils.logDebug("LibComOn", "#################### " + statusLog);
            if(bToast) {
                Toast.makeText(context, statusLog, Toast.LENGTH_SHORT).show();
            }
        }
        if(uiHandler != null) {
            Message msg_a = new Message();
            msg_a.arg1 = LibCommon.DATA_FROM_STACK;
            msg_a.arg2 = p_iStatus;
            uiHandler.sendMessage(msg_a);
        }
    }

    /**
     * Maps each service broadcast action to its status code for showStatus; other actions are
     * ignored.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (intent.getAction()) {
                case "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_GRANTED":
                    showStatus(LibCommon.APP_STAT_USB_PERMISSION_GRANTED);
                    break;
                case "com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    showStatus(LibCommon.APP_STAT_USB_PERMISSION_NOT_GRANTED);
                    break;
                case "com.lorvevan.onterminal.felhr.connectivityservices.USB_READY":
                    showStatus(LibCommon.APP_STAT_USB_READY);
                    break;
                case "com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED":
                    showStatus(LibCommon.APP_STAT_USB_ATTACHED);
                    break;
                case "com.lorvevan.onterminal.felhr.usbservice.USB_DISCONNECTED":
                    showStatus(LibCommon.APP_STAT_USB_DISCONNECTED);
                    break;
                case "com.lorvevan.onterminal.felhr.usbservice.USB_NOT_SUPPORTED":
                    showStatus(LibCommon.APP_STAT_USB_NOT_SUPPORTED);
                    break;
            }
        }
    };

    private static void logHexDefault(String _strPrefix, byte[] _data, int _length){
        logHexTagged(_strPrefix, _data, _length, "w");
    }

    /**
     * Logs the bytes as characters on one line and as hex on a second. Integer.toHexString
     * sign-extends, so byte 0x80 prints as 0xffffff80.
     */
    private static void logHexTagged(String _strPrefix, byte[] _data, int _length, String _strLogType) {
        StringBuffer result = new StringBuffer();
        StringBuffer asciiResult = new StringBuffer();
        for (int i = 0; i < _length; i++) {
            result.append(" 0x" + Integer.toHexString(_data[i]));
            asciiResult.append((char) _data[i]);
        }
        if (_strLogType.equals("e")) {
            LogUtils.logDebug("LibComOn", _strPrefix + asciiResult.toString());
        } else {
            LogUtils.logDebug("LibComOn", _strPrefix + asciiResult.toString());
        }
        LogUtils.logDebug("LibComOn", result.toString());
    }

    private void onDataReceived(byte[] data, int len) {
        logHexTagged("recvHEX <<<< : ", data, len, "e");
        // Copies the frame because frameBuffer is reused for the next frame while this message may
        // still be pending.
        byte[] recvData = new byte[len];
        for(int i=0;i<len;i++)
            recvData[i] = data[i];
        if(uiHandler != null) {
            Message msg_a = new Message();
            msg_a.arg1 = LibCommon.DATA_FROM_METER;
            msg_a.arg2 = len;
            msg_a.obj = recvData;
            uiHandler.sendMessage(msg_a);
        }
    }

    // Use a queue to process incoming bytes
    private void parseBytes(byte[] data) {
        // Queues every byte first, then parses only when this chunk held a ')' or more than 1000
        // bytes are waiting. A frame split across chunks is therefore parsed once its end arrives.
        boolean hasEnd = false;
        for (byte b : data) {
            byteQueue.write(b);
            if (b == ')') hasEnd = true;
        }
        if (hasEnd || byteQueue.available() > maxFrameLength) {
            parseFrame();
        }
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED");
        filter.addAction("com.lorvevan.onterminal.felhr.connectivityservices.USB_READY");
        filter.addAction("com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.lorvevan.onterminal.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.lorvevan.onterminal.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        context.registerReceiver(usbReceiver, filter);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registering messageHandler makes it the target of the service's messages, which
            // handleMessage routes to parseBytes.
            usbService = ((UsbService.LocalBinder) binder).getService();
            usbService.setHandler(messageHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    /**
     * Starts the service only when UsbService.running is false, copying each extra as a string,
     * then always binds with BIND_AUTO_CREATE. usbService is set later by the connection callback.
     */
    private void startAndBind(Class<?> serviceClass, ServiceConnection serviceConnection, Bundle extras) {
        if (!UsbService.running) {
            Intent startService = new Intent(context, serviceClass);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    startService.putExtra(key, extras.getString(key));
                }
            }
            context.startService(startService);
        }
        Intent bindingIntent = new Intent(context, serviceClass);
        context.bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void resetFrame() {
        frameLength = 0;
        expectedLength = 0;
        for(byte b : frameBuffer)
            b = 0;
    }

    /**
     * Consumes queued bytes until a frame completes. It returns right after reporting one, so
     * bytes behind that frame stay queued until the next parseBytes call triggers another pass.
     */
    private void parseFrame() {
        while (!byteQueue.isEmpty()) {
            byte b = byteQueue.read();
            // On overflow the partial frame is dropped and scanning starts fresh.
            if (frameLength >= frameBuffer.length) {
                inFrame = false;
                resetFrame();
            }
            // A '(' outside a frame starts a new one; inside a frame it is stored as data.
            if (!inFrame && b == '(') {
                inFrame = true;
                resetFrame();
                frameBuffer[frameLength++] = b;
                continue;
            }
            if (inFrame && b == ')') {
                frameBuffer[frameLength++] = b;
                // If expectedLength > 0, wait for that many bytes (an earlier ')' is data), else finish here
                if (expectedLength <= frameLength || expectedLength == 0 || frameLength >= frameBuffer.length) {
                    inFrame = false;
                    onDataReceived(frameBuffer, frameLength);
                    return;
                }
                continue;
            }
            if (inFrame) {
                // The byte after '(' may name a known command, whose packet length then applies.
                // Otherwise the first two bytes after '(' go to decodeCode.
                if (frameLength == 1) {
                    char ch = (char)(b & 0xFF);
                    if (MeterProtocol.isKnownCommand(ch)) {
                        expectedLength = MeterProtocol.packetLength(ch);
                    }
                } else if (frameLength == 2 && expectedLength == 0) {
                    expectedLength = ResponseParser.decodeCode(frameBuffer[frameLength - 1], b);
                }
            }
            frameBuffer[frameLength++] = b;
        }
    }

    /**
     * Must run before sending: it registers the receiver and binds the service, which sets
     * usbService asynchronously.
     */
    public void initialize() {
        LogUtils.logDebug("LibComOn", "initLibComOn~~~~~~~~~~!!");
        registerUsbReceiver();
        startAndBind(UsbService.class, serviceConnection, null);
    }
    public void setHandler(Handler _uiHandler){
        uiHandler= _uiHandler;
    }

    /**
     * Converts the text with LibCommon.getSendBytesASCII and logs it, then writes it only once the
     * service is bound. Written bytes are echoed to uiHandler as DATA_FROM_APP with their length.
     */
    public void sendAscii(String p_strData) {
        byte[] baSendData = LibCommon.getSendBytesASCII(p_strData);
        logHexDefault("sendASCII >>>> : ", baSendData, baSendData.length);
        if(usbService != null && baSendData != null)
        {
            usbService.write(baSendData);
            if(uiHandler != null) {
                Message msg_a = new Message();
                msg_a.arg1 = LibCommon.DATA_FROM_APP;
                msg_a.arg2 = baSendData.length;
                msg_a.obj = baSendData;
                uiHandler.sendMessage(msg_a);
            }
        }
    }
    /**
     * Writes the bytes unchanged; the echoed message holds the caller's array itself rather than a
     * copy.
     */
    public void sendHex(byte[] p_SendData) {
        logHexDefault("sendHEX >>>> : ", p_SendData, p_SendData.length);
        if(usbService != null && p_SendData != null)
        {
            usbService.write(p_SendData);
            if(uiHandler != null) {
                Message msg_a = new Message();
                msg_a.arg1 = LibCommon.DATA_FROM_APP;
                msg_a.arg2 = p_SendData.length;
                msg_a.obj = p_SendData;
                uiHandler.sendMessage(msg_a);
            }
        }
    }

    /**
     * Unregisters the receiver, unbinds, stops the service and calls stopService. The first
     * exception is printed and skips the steps after it.
     */
    public void shutdown() {
        LogUtils.logDebug("LibComOn", "unInitLibComOn~~~~~~~~~~!!");
        try {
            context.unregisterReceiver(usbReceiver);
            context.unbindService(serviceConnection);
            if (usbService != null) // not bound yet: stopService below still ends the service
                usbService.stop();
            Intent stopIntent = new Intent(context, UsbService.class);
            context.stopService(stopIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep the connector alive. Message 0
     * carries received bytes; 1 and 2 show CTS and DSR changes as toasts.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<UsbConnector> outerRef = null;
        public MessageHandler(UsbConnector connector) {
            outerRef = new WeakReference<UsbConnector>(connector);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    byte[] data = (byte[]) msg.obj;
                    if (data != null && data.length > 0) {
                        outerRef.get().parseBytes(data);
                    }
                    break;
                case 1:
                    Toast.makeText(context, "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(context, "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
