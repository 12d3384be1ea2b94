/*
 * Base class for USB serial adapters. createDevice picks a driver subclass by vendor and product
 * id, and falls back to the CDC-ACM driver when any interface has the CDC data class. The
 * protected helpers cover the port's lifetime: claimBulkEndpoints finds the bulk endpoints,
 * startBulkIo starts a read thread and the write thread and gives them those endpoints, and
 * closeBulkIo stops both threads and releases the interface and connection. Incoming data goes
 * from the read thread to the callback registered with read. Outgoing data goes from write into
 * the shared DataBuffer, which WriteThread drains.
 */
package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.lorvevan.libmicrocom.usb.deviceid.Ch34xIds;
import com.lorvevan.libmicrocom.usb.deviceid.Cp2102Ids;
import com.lorvevan.libmicrocom.usb.deviceid.FtdiIds;
import com.lorvevan.libmicrocom.usb.deviceid.Pl2303Ids;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UsbSerialDevice implements SerialIO {
    private static final String TAG = "UsbSerialDevice";
    /**
     * Usb device class
     * UsbDevice 객체와 UsbDeviceConnection 인스턴스
     */
    protected final UsbDevice device;
    /**
     * Used by every worker thread and by the claim helpers; closeBulkIo closes it.
     */
    protected final UsbDeviceConnection connection;
    /**
     * Only one of requestThread and bulkReadThread is ever created; useAsyncRequests decides
     * which, and the other stays null.
     */
    protected RequestReadThread requestThread;
    protected BulkReadThread bulkReadThread;
    protected WriteThread writeThread;
    /**
     * Read and write data buffer
     */
    protected DataBuffer buffer;
    /**
     * 비동기 요청 업데이트 확인용
     */
    private static boolean useAsyncRequests = Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * 연결 상태
     */
    protected boolean isOpen;

    public UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        // isOpen is true from construction, so read and write accept calls before startBulkIo
        // runs; closeBulkIo clears it.
        isOpen = true;

        // DataBuffer gets the same flag that picks the read-thread kind: true from API 18 upward,
        // i.e. above JELLY_BEAN_MR1 (API 17).
        buffer = new DataBuffer(useAsyncRequests);
    }

    /**
     * Creates the correct {@link UsbSerialDevice} for the given {@link UsbDevice}
     *
     * @param usbDevice  the {@link UsbDevice} to create a {@link UsbSerialDevice}
     *                   for.
     * @param connection the connection to work with.
     * @return the class instantiated as {@link UsbSerialDevice}, allowing the
     * user to call generic methods on it without having to determine the
     * device type. {@code null} if the supplied UsbDevice is not a
     * supported device or otherwise has error.
     * 처리하는 방법이 다르므로 디바이스의 해당 드라이버 클래스를 선언한다.
     */
    public static UsbSerialDevice createDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
        // Same as the three-argument form with iInterface set to -1.
        return createDevice(usbDevice, connection, -1);
    }

    /**
     * The vendor tables are checked before the CDC class test, so a listed chip gets its vendor
     * driver even if it also has a CDC data interface. A null device, an unmatched device or a
     * constructor that throws gives null; the exception is only logged.
     */
    public static UsbSerialDevice createDevice(UsbDevice usbDevice, UsbDeviceConnection connection, int iInterface) {
        if (usbDevice == null) {
            return null;
        }

        try {
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();

            if (FtdiIds.isDeviceSupported(vendorId, productId)) {
                return new FtdiSerial(usbDevice, connection, iInterface);
            } else if (Cp2102Ids.isDeviceSupported(vendorId, productId)) {
                return new Cp2102Serial(usbDevice, connection, iInterface);
            } else if (Ch34xIds.isDeviceSupported(vendorId, productId)) {
                return new Ch34xSerial(usbDevice, connection, iInterface);
            } else if (Pl2303Ids.isDeviceSupported(vendorId, productId)) {
                return new Pl2303Serial(usbDevice, connection, iInterface);
            } else if (hasCdcInterface(usbDevice)) {
                return new CdcAcmSerial(usbDevice, connection, iInterface);
            }

        } catch (Exception e) {
            Log.e(TAG, "createUsbSerialDevice error:" + e.getMessage());
        }
        return null;
    }

    /**
     * 이 디바이스가 CDC 데이터 인터페이스를 가지고 있는지 테스트 한다.
     * Returns {@code true} if this device has an interface of the CDC data class.
     *
     * @param device the {@link UsbDevice} to check.
     * @return {@code true} If CDC interface detected.
     */
    public static boolean hasCdcInterface(UsbDevice device) {
        // Scans each interface and stops at the first of class CDC data; a device with no
        // interfaces gives false.
        for (int j = 0; j <= device.getInterfaceCount() - 1; j++) {
            UsbInterface iface = device.getInterface(j);

            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the read threads pass incoming bytes through the FTDI modem-status and
     * adaptArray steps.
     */
    private boolean isFtdiDevice() {
        return this instanceof FtdiSerial;
    }

    /**
     * Registers the read callback and makes sure a read thread is running.
     *
     * @return -1 if the device is not open, 0 otherwise
     */
    @Override
    public int read(ReadCallback callback) {
        // Only one callback is kept, so a later call replaces the earlier one. If the matching
        // read thread doesn't exist yet, it is started here.
        if (!isOpen) {
            return -1;
        }

        if (useAsyncRequests) {
            if (requestThread == null) {
                restartReadThread();
            }

            requestThread.setCallback(callback);

            // The request stays null until handleRequest runs, so before startBulkIo nothing is
            // queued and only the callback is stored.
            final UsbRequest request = requestThread.getRequest();
            if (request != null) {
                // Each call queues one more 16384-byte read into the buffer's read area; the
                // thread re-queues after each completion, so one call is enough to keep reading
                // going.
                request.queue(buffer.getReadBuffer(), 16384);
            }

        } else {
            if (bulkReadThread == null) {
                restartReadThread();
            }

            bulkReadThread.setCallback(callback);
        }

        return 0;
    }

    /**
     * Creates a thread only when the field for the current mode is null, so repeated calls leave a
     * running thread alone.
     */
    protected void restartReadThread() {
        Log.i("GmateON", "############# restartWorkingThread: readThread:" + bulkReadThread);

        if (useAsyncRequests && requestThread == null) {
            requestThread = new RequestReadThread(this);
            // start is followed by a spin on isAlive, so the thread is running when this method
            // returns.
            requestThread.start();
            while (!requestThread.isAlive());
        } else if (!useAsyncRequests && bulkReadThread == null) {
            bulkReadThread = new BulkReadThread(this);
            bulkReadThread.start();
            while (!bulkReadThread.isAlive());
        }
    }

    /**
     * Only clears the running flag and drops the reference; the thread leaves its loop once its
     * blocking wait or transfer returns.
     */
    protected void stopReadThread() {
        if (useAsyncRequests && requestThread != null) {
            requestThread.stopThread();
            requestThread = null;
        } else if (!useAsyncRequests && bulkReadThread != null) {
            bulkReadThread.stopThread();
            bulkReadThread = null;
        }
    }

    /**
     * Both the read thread for the current mode and writeThread must already exist, because they
     * are dereferenced without checks. In bulk mode only the request's endpoint is used.
     */
    protected void handleRequest(UsbRequest request, UsbEndpoint bulkOut) {
        if (useAsyncRequests) {
            requestThread.setRequest(request);
        } else {
            bulkReadThread.setEndpoint(request.getEndpoint());
        }

        writeThread.setEndpoint(bulkOut);
    }

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /**
     * Once closed, data is dropped silently with no error; otherwise it is handed to the buffer
     * for WriteThread to send.
     */
    public void write(byte[] data) {
        if(isOpen) {
            buffer.putWriteBuffer(data);
        }
    }

    public abstract boolean open();

    public abstract void close();

    /**
     * The isAlive spin makes the thread running on return; a second call does nothing while the
     * field is set.
     */
    protected void startWriteThread() {

        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.start();
            while (!writeThread.isAlive()) ;
        }
    }

    protected void stopWriteThread() {
        if (writeThread != null) {
            writeThread.stopThread();
            writeThread = null;
            // Clearing the write buffer keeps data queued before the stop from being sent by a
            // later write thread.
            buffer.resetWriteBuffer();
        }
    }

    /** Claims the interface and finds its bulk endpoints {in, out}; null when it can't be claimed or lacks one. */
    protected UsbEndpoint[] claimBulkEndpoints(UsbInterface iface) {
        // force=true lets the claim detach a kernel driver that holds the interface.
        if (!connection.claimInterface(iface, true)) {
            Log.i(TAG, "Interface could not be claimed");
            return null;
        }
        UsbEndpoint[] bulk = new UsbEndpoint[2];
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Slot 0 takes the IN endpoint and slot 1 the OUT endpoint; if an interface has
                // several bulk endpoints in one direction, the last one found wins.
                bulk[endpoint.getDirection() == UsbConstants.USB_DIR_IN ? 0 : 1] = endpoint;
            }
        }
        return bulk[0] == null || bulk[1] == null ? null : bulk;
    }

    /** Opens the port once the chip is set up: the read thread reads bulk[0], the write thread writes bulk[1]. */
    protected boolean startBulkIo(UsbEndpoint[] bulk) {
        UsbRequest requestIn = new UsbRequest();
        requestIn.initialize(connection, bulk[0]);
        restartReadThread();
        startWriteThread();
        // The threads must be started first, because handleRequest writes straight into their
        // fields. Returns true every time.
        handleRequest(requestIn, bulk[1]);
        isOpen = true;
        return true;
    }

    /** Closes the port: stops both threads, then releases the interface and the connection. */
    protected void closeBulkIo(UsbInterface iface) {
        stopReadThread();
        // Saved before stopWriteThread clears the field, so the interrupt can still reach the
        // thread.
        Thread writer = writeThread;
        stopWriteThread();
        if (writer != null) writer.interrupt(); // it waits in DataBuffer.getWriteBuffer
        // Released only after both threads have been told to stop.
        connection.releaseInterface(iface);
        connection.close();
        isOpen = false;
    }

    // 응답 읽기
    protected class RequestReadThread extends Thread {
        /**
         * One request serves the whole read loop: it is set by handleRequest and re-queued after
         * each completion.
         */
        private UsbRequest request;
        private AtomicBoolean running;
        private UsbSerialDevice owner;
        private ReadCallback callback;

        public RequestReadThread(UsbSerialDevice owner) {
            this.owner = owner;
            this.running = new AtomicBoolean(true);
        }

        private void notifyData(byte[] bytes) {
            if(callback != null) {
                callback.onReceivedData(bytes);
            }
        }

        public UsbRequest getRequest() {
            return request;
        }

        public void setRequest(UsbRequest usbRequest) {
            this.request = usbRequest;
        }

        public void setCallback(ReadCallback callback) {
            this.callback = callback;
        }

        public void stopThread() {
            running.set(false);
        }

        @Override
        public void run() {
            while(running.get()) {
                // Blocks until any queued request on this connection completes; only bulk IN
                // completions below are handled.
                final UsbRequest usbRequest = connection.requestWait();
                if (usbRequest != null && usbRequest.getEndpoint().getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && usbRequest.getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
                    byte[] data = buffer.getDataReceived();
                    // 데이터 처리
                    if (isFtdiDevice()) {
                        ((FtdiSerial) owner).ftdiUtilities.checkModemStatus(data);
                        buffer.clearReadBuffer();

                        // With FTDI, adaptArray runs only on data longer than 2 bytes, and shorter
                        // data never reaches the callback; the modem status is checked either way.
                        if (data.length > 2) {
                            data = ((FtdiSerial) owner).ftdiUtilities.adaptArray(data);
                            notifyData(data);
                        }
                    } else {
                        buffer.clearReadBuffer();
                        notifyData(data);
                    }

                    // Re-queueing is what keeps reads going; without it the next requestWait would
                    // never return data.
                    request.queue(buffer.getReadBuffer(), 16384);
                }
            }
        }
    }

    // 시리얼 읽기
    protected class BulkReadThread extends Thread {
        private AtomicBoolean running;
        private UsbSerialDevice owner;
        private ReadCallback callback;
        private UsbEndpoint endpoint;

        public BulkReadThread(UsbSerialDevice owner) {
            this.owner = owner;
            this.running = new AtomicBoolean(true);
        }

        private void notifyData(byte[] bytes) {
            if(callback != null) {
                callback.onReceivedData(bytes);
            }
        }

        public void stopThread() {
            this.running.set(false);
        }

        public void setEndpoint(UsbEndpoint endpoint) {
            this.endpoint = endpoint;
        }

        public void setCallback(ReadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            while (running.get()) {
                int bytes = 0;
                if (endpoint != null) {
                    // A timeout of 0 blocks until data arrives. Up to 16384 bytes land in the
                    // buffer's read array.
                    bytes = connection.bulkTransfer(endpoint, buffer.getReadArray(), 16384, 0);
                }
                // Zero or negative results deliver nothing, and the loop tries again.
                if (bytes > 0) {
                    // Copies only the first bytes of the array that were filled, e.g. 5 bytes for
                    // a 5-byte transfer.
                    byte[] data = buffer.copyReadArray(bytes);
                    if (isFtdiDevice()) {
                        ((FtdiSerial) owner).ftdiUtilities.checkModemStatus(data);
                        // Same FTDI rule as the request thread: 2 bytes or fewer are checked for
                        // modem status but not delivered.
                        if (data.length > 2) {
                            data = ((FtdiSerial) owner).ftdiUtilities.adaptArray(data);
                            notifyData(data);
                        }
                    } else {
                        notifyData(data);
                    }
                }
            }
        }
    }

    // 시리얼 전송
    protected class WriteThread extends Thread {
        private AtomicBoolean running = new AtomicBoolean(true);
        private UsbEndpoint endpoint;

        public WriteThread() {

        }

        public void stopThread() {
            this.running.set(false);
        }

        public void setEndpoint(UsbEndpoint endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public void run() {
            while (running.get()) {
                // Each chunk taken from the buffer goes out in one bulkTransfer with a 5000 ms
                // timeout; the result isn't checked.
                byte[] outBuff = buffer.getWriteBuffer();

                // 패킷 전송
                if (connection != null) {
                    connection.bulkTransfer(endpoint, outBuff, outBuff.length, 5000);
                }
            }
        }
    }
}
