package com.taltalia.everyday.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a BluetoothServiceClient, delivered on the main thread.
 */
public interface BluetoothServiceCallback {
    void onScanStateChanged(boolean scanning);

    void onDeviceFound(BluetoothDevice device);

    void onScanFinished();

    /** state: 0 none (lost or failed), 3 connected. */
    void onConnectionStateChanged(int state);

    /**
     * data is one whole reply, ending with 0x0D 0x0A.
     */
    void onDataReceived(byte[] data);
}
