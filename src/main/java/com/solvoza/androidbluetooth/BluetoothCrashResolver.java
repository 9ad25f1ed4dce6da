package com.solvoza.androidbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Android's Bluetooth stack is known to crash once it has seen about 2,000 distinct devices in one
 * run. While started, this keeps the distinct addresses it is told of; at DISTINCT_DEVICE_LIMIT it
 * makes the stack drop the devices it remembers by running a discovery, and starts counting anew.
 */
@SuppressWarnings("deprecation")
public class BluetoothCrashResolver {
    private static final String TAG = "BluetoothCrashResolver";
    static final int DISTINCT_DEVICE_LIMIT = 1590;

    private final BluetoothAdapter mBluetoothAdapter;
    private final Set<String> mDistinctAddresses = new HashSet<>();
    private boolean mIsStarted = false;
    private boolean mDidStartDiscovery = false;

    public BluetoothCrashResolver(Context context) {
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public synchronized void start() {
        mDistinctAddresses.clear();
        mIsStarted = true;
        Log.d(TAG, "started");
    }

    public synchronized void stop() {
        mIsStarted = false;
        if (mDidStartDiscovery) {
            mBluetoothAdapter.cancelDiscovery();
            mDidStartDiscovery = false;
        }
        Log.d(TAG, "stopped");
    }

    /**
     * @param pre21Callback the running pre-Lollipop scan's callback, null from Lollipop on
     */
    public synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback pre21Callback) {
        if (!mIsStarted) return;
        mDistinctAddresses.add(device.getAddress());
        if (mDistinctAddresses.size() < DISTINCT_DEVICE_LIMIT) return;

        Log.d(TAG, "seen " + mDistinctAddresses.size() + " distinct devices, clearing the stack's list with a discovery");
        if (pre21Callback != null) {
            mBluetoothAdapter.stopLeScan(pre21Callback);
        }
        mDidStartDiscovery = mBluetoothAdapter.startDiscovery();
        mDistinctAddresses.clear();
    }
}
