/*
 * Keeps at most one RFCOMM socket. startScan and stopScan register and unregister a receiver
 * around adapter discovery. connect opens a socket on a background thread and keeps reading from
 * it, and write sends on that socket's output stream. The closes counter ties each connection
 * thread to the close() that preceded it: a thread whose generation no longer matches drops its
 * socket and reports nothing. Shared fields are guarded by this object's monitor, and connection
 * events are posted to the main looper.
 */
package com.taltalia.everyday.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial-port (RFCOMM) client over classic Bluetooth: discovery, one connection, and the bytes
 * written and read on it.
 */
public class BluetoothServiceClient {
    /**
     * Only these two states are ever reported; nothing is sent while a connection is being made.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;

    private final Activity activity;
    private final BluetoothServiceCallback callback;
    private final UUID uuid;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;
    private BluetoothSocket socket;
    private OutputStream output;
    private String deviceName;
    /** Counts close() calls, so a connection thread knows whether it was closed on purpose. */
    private int closes;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                callback.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                callback.onScanFinished();
            }
        }
    };

    public BluetoothServiceClient(Activity activity, BluetoothServiceCallback callback, UUID uuid) {
        this.activity = activity;
        this.callback = callback;
        this.uuid = uuid;
    }

    /**
     * The scanning flag turns repeated starts into no-ops and keeps register and unregister
     * paired. A stopScan without a prior startScan does nothing.
     */
    public synchronized void startScan() {
        if (scanning) {
            return;
        }
        scanning = true;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(scanReceiver, filter);
        adapter.startDiscovery();
        post(() -> callback.onScanStateChanged(true));
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        // The flag follows these calls, not discovery itself. After ACTION_DISCOVERY_FINISHED the
        // receiver stays registered and startScan stays a no-op until stopScan runs.
        adapter.cancelDiscovery();
        activity.unregisterReceiver(scanReceiver);
        post(() -> callback.onScanStateChanged(false));
    }

    /** Connects on a thread of its own, then reads until the connection ends. */
    public void connect(final BluetoothDevice device, final boolean secure) {
        // close() increments closes before generation is read, so any earlier connection thread
        // sees a mismatch and ends silently.
        close();
        final int generation = closes;
        new Thread(() -> {
            BluetoothSocket current = null;
            try {
                current = secure ? device.createRfcommSocketToServiceRecord(uuid)
                        : device.createInsecureRfcommSocketToServiceRecord(uuid);
                current.connect();
                InputStream input = current.getInputStream();
                synchronized (BluetoothServiceClient.this) {
                    // If close() or another connect ran during the blocking connect(), the new
                    // socket is closed here and no state is reported.
                    if (generation != closes) {
                        current.close();
                        return;
                    }
                    socket = current;
                    output = current.getOutputStream();
                    deviceName = device.getName();
                }
                post(() -> callback.onConnectionStateChanged(STATE_CONNECTED));
                byte[] buffer = new byte[1024];
                int length = 0;
                int n;
                // Each read appends after the bytes still held. The loop ends when read returns -1
                // at end of stream, or 0 once the buffer is full with no terminator. Both cases
                // fall through to the disconnect report below.
                while ((n = input.read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                    // A reply ends with 0x0D 0x0A (a 0x0D inside it is followed by 0), so a read
                    // may hold part of a reply or several; each whole reply is handed on.
                    for (int end = 1; end < length; end++) {
                        if (buffer[end - 1] == 0x0D && buffer[end] == 0x0A) {
                            // Example: the buffer holds 41 42 0D 0A 43 with length 5. At end 3 the
                            // four-byte reply is posted and length becomes 1. The 43 moves to
                            // index 0, and end restarts so the scan resumes from 1. Each reply is
                            // a copy because the buffer is reused before the posted runnable runs.
                            final byte[] data = Arrays.copyOf(buffer, end + 1);
                            post(() -> callback.onDataReceived(data));
                            length -= end + 1;
                            System.arraycopy(buffer, end + 1, buffer, 0, length);
                            end = 0;
                        }
                    }
                }
            } catch (IOException e) {
                // Failures of both connect and read end here. The local socket is closed because
                // it may never have been stored in the field.
                Log.d("BluetoothServiceClient", "connection ended: " + e.getMessage());
                try {
                    if (current != null) {
                        current.close();
                    }
                } catch (IOException ignored) {
                    // already closed
                }
            }
            // A connection closed by close() ends quietly; a lost or failed one is reported.
            synchronized (BluetoothServiceClient.this) {
                // A thread whose generation has changed was ended by close(), so it reports
                // nothing.
                if (generation != closes) {
                    return;
                }
                closeSocket();
            }
            post(() -> callback.onConnectionStateChanged(STATE_NONE));
        }).start();
    }

    /**
     * Synchronized with the thread's setup, so a write never sees a socket without its output.
     * With no connection the bytes are dropped.
     */
    public synchronized void write(byte[] data, int length) {
        if (output == null) {
            return;
        }
        try {
            output.write(data, 0, length);
            output.flush();
        } catch (IOException e) {
            Log.d("BluetoothServiceClient", "write failed: " + e.getMessage());
        }
    }

    public synchronized void close() {
        // Incrementing first makes the reading thread's IOException path end quietly.
        closes++;
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d("BluetoothServiceClient", "close failed: " + e.getMessage());
            }
        }
        socket = null;
        output = null;
    }

    /**
     * Not cleared by close(), so it keeps the name of the last connected device.
     */
    public String getDeviceName() {
        return deviceName;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
