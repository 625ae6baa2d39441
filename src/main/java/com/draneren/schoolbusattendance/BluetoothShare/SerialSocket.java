/*
 * Opens an RFCOMM connection to one Bluetooth device on a background thread and reports results
 * through SerialListener. connect stores the context, listener and device, registers a receiver
 * for Constants.INTENT_ACTION_DISCONNECT, and submits run. run connects and then reads in a loop,
 * passing each chunk of bytes to the listener. write sends bytes on the caller's thread, and only
 * once connected is set. disconnect drops the listener, closes the socket and unregisters the
 * receiver, and the closed socket ends the read loop with an exception.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;

class SerialSocket implements Runnable {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord.
     */
    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BroadcastReceiver disconnectBroadcastReceiver;

    private Context context;
    private SerialListener listener;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Set only after socket.connect succeeds and cleared when the read loop fails. write refuses
     * to send while it is false.
     */
    private boolean connected;

    SerialSocket() {
        disconnectBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast of the disconnect action is reported as an I/O error before the
                // socket is closed.
                if(listener != null)
                    listener.onSerialIoError(new IOException("background disconnect"));
                disconnect();
            }
        };
    }

    void connect(Context context, SerialListener listener, BluetoothDevice device) throws IOException {
        // A second connect on the same instance is refused while a socket exists or connected is
        // set.
        if(connected || SerialSocket.this.socket != null)
            throw new IOException("already connected");
        this.context = context;
        this.listener = listener;
        this.device = device;
        context.registerReceiver(disconnectBroadcastReceiver, new IntentFilter(Constants.INTENT_ACTION_DISCONNECT));
        // Each connect creates a new single-thread executor, so the blocking connect and read loop
        // run off the caller's thread.
        Executors.newSingleThreadExecutor().submit(this);
    }

    void disconnect() {
        // The listener is cleared first, so the exception that ends the read loop after the close
        // below is not reported.
        listener = null;
        if(socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
            socket = null;
        }
        // Unregistering throws if the receiver is no longer registered, for example on a second
        // disconnect, and that exception is ignored.
        try { context.unregisterReceiver(disconnectBroadcastReceiver); } catch (Exception ignored) {}
    }

    void write(byte[] data) throws IOException {
        if(!connected)
            throw new IOException("not connected");
        socket.getOutputStream().write(data);
    }

    @Override
    public void run() { // connect & read
        try {
            socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            socket.connect();
            if(listener != null)
                listener.onSerialConnect();
        } catch (Exception e) {
            if(listener != null)
                listener.onSerialConnectError(e);
            try {
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
            return;
        }
        connected = true;
        try {
            // Each read fills at most 1024 bytes, and copyOf trims the copy to the count read. A
            // 10-byte read therefore yields a 10-byte array, and the buffer can be reused for the
            // next read.
            byte[] buffer = new byte[1024];
            int len;
            while (true) {
                // Read from the InputStream
                len = socket.getInputStream().read(buffer);
                byte[] data = Arrays.copyOf(buffer, len);
                if(listener != null)
                    listener.onSerialRead(data);

            }
        } catch (Exception e) {
            // Any read failure ends the loop here, including the one caused when disconnect closes
            // the socket.
            connected = false;
            if(listener != null)
                listener.onSerialIoError(e);
            try {
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
        }
    }
}
