/*
 * Finds a supported USB serial device, asks for permission, opens it at 9600 baud, 8 data bits, 1
 * stop bit, no parity, and passes incoming bytes to a handler, announcing each state change as a
 * broadcast intent. While nothing is connected and the service is running, a daemon poll thread
 * calls checkDevice every three seconds; attach intents reach it through the receiver too. A
 * permission grant stops polling and opens the device on UsbConnectThread, which sets connected;
 * detaching the remembered device closes the driver, clears connected and restarts polling. The
 * connected, deviceFound, running and pollThread fields are static, so every instance shares them.
 */
package com.lorvevan.libmicrocom;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lorvevan.libmicrocom.usb.serial.CdcAcmSerial;
import com.lorvevan.libmicrocom.usb.serial.SerialIO;
import com.lorvevan.libmicrocom.usb.serial.UsbSerialDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbService extends Service
{
	/**
	 * Set true in onCreate and false in stop; the poll loop exits once it reads false.
	 */
	public static boolean running = false;

    public class LocalBinder extends Binder
    {
        public UsbService getService()
        {
            return UsbService.this;
        }
    }
    private Handler handler;			// Handler
    private IBinder binder = new LocalBinder();

    //var - UART connection
    private Context context;

    /**
     * Set by UsbConnectThread after a successful open and cleared on detach; while it is true,
     * polling and scanning stop.
     */
    private static boolean connected = false;
    
    /// Serial Port
    private UsbDevice usbDevice;
    /**
     * Set when findDevice accepts a device, so later checkDevice calls skip scanning; startPolling
     * sets it back to false.
     */
    private static boolean deviceFound = false;	// USB장치가 찾아 졌는지 아닌지 여부
    private UsbManager usbManager;
    private UsbSerialDevice serialDriver;
    private UsbDeviceConnection usbConnection;

    /**
     * Runs for each read, after read(rawDataCallback) is registered in UsbConnectThread; the bytes
     * go to the client handler as what 0 with the array as obj.
     */
    private SerialIO.ReadCallback rawDataCallback = new SerialIO.ReadCallback()
    {
        @Override
        public void onDataReceived(byte[] data)
        {
            if(handler != null)
            {
                handler.obtainMessage(0, data).sendToTarget();
            }
        }
    };

    /**
     * Reported as what 1 with no payload, so the client cannot tell the state argument.
     */
    private SerialIO.BreakCallback breakCallback = new SerialIO.BreakCallback()
    {
		@Override
		public void onBreak(boolean state) 
		{
			if(handler != null)
            {
                handler.obtainMessage(1).sendToTarget();
            }
		}
	};

	/**
	 * Reported as what 2; the state argument is dropped here too.
	 */
	private SerialIO.ErrorCallback errorCallback = new SerialIO.ErrorCallback() 
	{
		@Override
		public void onError(boolean state)
		{
			if(handler != null)
            {
                handler.obtainMessage(2).sendToTarget();
            }
		}
	};
	
    //helper - interface filters
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {
            Intent intent;
            // Permission is taken as granted only if the extra says so and the device remembered
            // by findDevice still exists and holds permission.
            if (receivedIntent.getAction().equals("com.android.example.USB_PERMISSION"))
            {
                Bundle extras = receivedIntent.getExtras();
                boolean granted = extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)
                		&& usbDevice != null && usbManager.hasPermission(usbDevice);
                if(granted)// granted permission
                {
                	// Polling stops before the open so that findDevice cannot replace usbDevice
                	// while the connect thread uses it.
                	stopPolling();
                 	intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_GRANTED");
                 	receiverContext.sendBroadcast(intent);
                 	
                    // The connection is opened on this thread, but the driver is created and
                    // opened on a new thread.
                    usbConnection = usbManager.openDevice(usbDevice);
                    // 오픈하는 쓰레드..
                    new UsbConnectThread().start();
                }
                else // not granted perdevice permission
                {
                 	intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
                 	receiverContext.sendBroadcast(intent);
                }
            }
            else if (receivedIntent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || (receivedIntent.getAction().equals("MSG_USB_DEVICE_ATTACHED")))
            {
            	checkDevice();
            }
            else if (receivedIntent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED) && !isDevicePresent(usbDevice))
            {
                if(connected) // disconnect it
                {
                    serialDriver.close();
                }
                connected = false;
                // startPolling clears deviceFound, so the next scan can accept a new device.
                startPolling();
                intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.USB_DISCONNECTED");
                receiverContext.sendBroadcast(intent);
            }
        }
    };
    
    private class UsbConnectThread extends Thread
    {
		public UsbConnectThread()
		{
		}

		@Override
		public void run() 
		{
			Intent intent;
			// A null result means no driver exists for the device, which ends in the
			// USB_NOT_SUPPORTED broadcast.
			serialDriver = UsbSerialDevice.createDevice(usbDevice, usbConnection);

            if(serialDriver != null)
            {
	           	if(serialDriver.open())
	    		{	
	               	connected = true;
	               	// These settings must follow open; the read callback is registered after them,
	               	// so data is delivered only after the port is set up.
	               	serialDriver.setBaudRate(9600);
	               	serialDriver.setDataBits(8);
	               	serialDriver.setStopBits(1);
	               	serialDriver.setParity(0);
	               	serialDriver.setFlowControl(0);
	               	serialDriver.read(rawDataCallback);
	               	serialDriver.setBreakCallback(breakCallback);
	               	serialDriver.setErrorCallback(errorCallback);
	               	intent = new Intent("com.lorvevan.onterminal.felhr.connectivityservices.USB_READY");
	    		}
	            else // not granted permission to open
	            {
	            	// A failed open names the CDC case apart from other drivers, so listeners get
	            	// a different action for each.
	            	if(serialDriver instanceof CdcAcmSerial)
	                {
	            		intent = new Intent("com.lorvevan.onterminal.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
	                }
	                else 
	                {
	                	intent = new Intent("com.lorvevan.onterminal.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
	                }
	            }
            }
            else // driver not supported
            {
            	intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.USB_NOT_SUPPORTED");
            }
            // Every branch above assigns intent, so exactly one result broadcast goes out for each
            // connect attempt.
            context.sendBroadcast(intent);
		}
    	
    }
    
    private static UsbPollThread pollThread = null;
    
    private class UsbPollThread extends Thread
    {
    	public UsbPollThread()
    	{
    		
    	}
		@Override
		public void run() 
		{
			super.run();
			// The loop checks the flags once per pass, so a connect or stop takes effect within
			// one three-second sleep.
			while (connected == false && running == true)
			{
				checkDevice();
				
				LogUtils.sleep(1000 * 3);
			}
		}
    }

    private void stopPolling()
    {
    	if (pollThread != null)
    	{
    		pollThread.interrupt();
    		pollThread = null;
    	}
    }
    
    private void startPolling()
    {
    	deviceFound = false;
    	
    	stopPolling();
    	pollThread = new UsbPollThread();
    	// As a daemon, the thread does not keep the process alive.
    	pollThread.setDaemon(true);
    	pollThread.start();
    }
    
    //Main methods
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    /**
     * 폴링을 중지하고 running 플래그를 해제함
     */
    public void stop()
    {
    	stopPolling();
    	// Setting running to false also ends any poll loop still running at its next check.
    	running = false;
    }

    /**
     * 수신 메시지 핸들러 설정
     * @param h
     */
    public void setHandler(Handler h)
    {
    	handler = h;
    }
    
    @Override
    public void onCreate()
    {
        this.context = this;
        connected = false;
        // running must be true before startPolling, or the new thread would leave its loop at
        // once.
        running = true;
        registerUsbReceiver();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        
        startPolling();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started or bound again.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
    	unregisterReceiver(usbReceiver);
    	stop();
    	// The driver is closed only when connected, since serialDriver can be null or unopened
    	// otherwise.
    	if(connected) // closing the driver also closes the device connection
    		serialDriver.close();
    	super.onDestroy();
    }

    /** 시리얼 장치로 데이터를 전송함
     * @param data
     */
    public void write(byte[] data)
    {
    	// Writes made before the connect thread has created a driver are dropped without notice.
    	if (serialDriver != null)
        	serialDriver.write(data);
    }
    
    //UART Service
    private void registerUsbReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("MSG_USB_DEVICE_ATTACHED");
        
        registerReceiver(usbReceiver, filter);
    }

    private void findDevice()
    {
    	try
		{
            int deviceVID;
            int devicePID;
            boolean keep;
            HashMap<String, UsbDevice> usbDeviceHashMap = usbManager.getDeviceList();
			Intent intent;
			
            if (usbDeviceHashMap.isEmpty() == false)
            {
            	keep = true;
	        	Iterator<Map.Entry<String, UsbDevice>> iterator = usbDeviceHashMap.entrySet().iterator();
			    while(iterator.hasNext() && keep)
			    {
	                usbDevice = iterator.next().getValue();
	            	deviceVID = usbDevice.getVendorId();
	            	devicePID = usbDevice.getProductId();

	            	LogUtils.logDebug("UsbService", "deviceVID:" + deviceVID + " devicePID:" + devicePID);
	            	// Only the two listed VID/PID pairs pass the second clause; for example, VID
	            	// 0x0403 with PID 0x6015 is accepted, while any device with VID 0x1d6b is
	            	// rejected.
	            	if( deviceVID != 0x1d6b && devicePID != 1 && devicePID != 2 && devicePID != 3
	            			&& ( ( (deviceVID == 0x067B) && (devicePID == 0x2303) ) || ( (deviceVID == 0x0403) && (devicePID == 0x6015) ) ) )
	            	{
	            		keep = false;
	            		deviceFound = true;
	            		intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.USB_DEVICE_ATTACHED");
	                    context.sendBroadcast(intent);
			            requestUsbPermission();
	            	}
	            	else
	            	{
	                    // Clearing both fields on each rejected device means that when the loop
	                    // ends with no match, usbDevice is null.
	                    usbConnection = null;
			            usbDevice = null;
	            	}
			    }

			    // A match returns here, so NO_USB is broadcast only for an empty list or a list
			    // with no match.
			    if (keep == false)
            		return;
			}
			intent = new Intent("com.lorvevan.onterminal.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
        }
        catch (Exception e)
		{
    		 LogUtils.logDebug("UsbService", "findSerialPortDevice error:" + e.getMessage());
        }   
    }
    
    private boolean isDevicePresent(UsbDevice device)
    {
    	// Matches by device name against the current list, so a device that is detached and
    	// attached again under a new name counts as absent.
    	return device != null && usbManager.getDeviceList().containsKey(device.getDeviceName());
    }

    private void requestUsbPermission()
    {
		// Mutable, so the system can add its grant extras; the package keeps the intent to this app.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				"com.android.example.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		usbManager.requestPermission(usbDevice, mPendingIntent);
    }
    
    public synchronized void checkDevice()
    {
    	// Scanning happens only while not connected and no device has been found yet. Both the
    	// receiver and the poll thread call this, one at a time.
    	if (connected == false && deviceFound == false)
    		findDevice();
    }
}
