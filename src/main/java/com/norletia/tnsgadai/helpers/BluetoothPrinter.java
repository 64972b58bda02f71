/*
 * Sends text to a Bluetooth printer over an RFCOMM socket. connectPrinter opens the socket and its
 * output stream on a new thread and reports success or failure on the main thread. printText and
 * printLine write through that stream and return false until it exists. finish closes the socket
 * and clears both fields, and is also called when connecting fails.
 */
package com.norletia.tnsgadai.helpers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norletia.tnsgadai.others.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A receipt printer reached over Bluetooth RFCOMM (serial port profile): connect, write text,
 * close.
 */
public class BluetoothPrinter {
    private static final String TAG = BluetoothPrinter.class.getSimpleName();
    /**
     * Service record UUID the socket is created for.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Width in characters of the rule that printLine draws.
     */
    private static final int LEBAR = 32;

    private final BluetoothDevice printer;
    private BluetoothSocket btSocket;
    /**
     * Stays null until a connect succeeds and again after finish; printText uses that as its
     * connected check.
     */
    private OutputStream btOut;

    public interface PrinterConnectListener {
        void onConnected();

        void onFailed();
    }

    public BluetoothPrinter(BluetoothDevice device) {
        this.printer = device;
    }

    /**
     * Connects on a background thread; the listener is called back on the main thread.
     */
    public void connectPrinter(final PrinterConnectListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sukses;
                try {
                    btSocket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
                    // A blocking call, which is why it runs on its own thread and not the main
                    // one.
                    btSocket.connect();
                    btOut = btSocket.getOutputStream();
                    sukses = true;
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "connectPrinter: " + e.getMessage());
                    finish();
                    sukses = false;
                }
                final boolean connected = sukses;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the connect still happens.
                        if (listener == null) return;
                        if (connected) listener.onConnected();
                        else listener.onFailed();
                    }
                });
            }
        }).start();
    }

    public boolean printText(String text) {
        if (btOut == null || text == null) return false;
        try {
            // Encoded with the platform default charset, and nothing is added, so callers supply
            // their own newlines.
            btOut.write(text.getBytes());
            btOut.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "printText: " + e.getMessage());
            return false;
        }
    }

    public boolean printLine() {
        // Thirty-two dashes followed by a newline.
        return printText(Util.repeat("-", LEBAR) + "\n");
    }

    public void finish() {
        try {
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "finish: " + e.getMessage());
        }
        // Cleared even when close threw, so later prints return false.
        btSocket = null;
        btOut = null;
    }
}
