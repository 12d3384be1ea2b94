package com.lorvevan.libmicrocom.usb.serial;

/**
 * What a USB serial port offers to UsbService: open and close, the line settings, writing, and
 * reading through callbacks.
 */
public interface SerialIO {
    boolean open();

    void close();

    void write(byte[] data);

    int read(ReadCallback callback);

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    void setBreakCallback(BreakCallback breakCallback);

    void setErrorCallback(ErrorCallback errorCallback);

    interface ReadCallback {
        void onDataReceived(byte[] data);

        // The read threads deliver under this name.
        default void onReceivedData(byte[] data) { onDataReceived(data); }
    }

    interface BreakCallback {
        void onBreak(boolean state);
    }

    interface ErrorCallback {
        void onError(boolean state);
    }
}
