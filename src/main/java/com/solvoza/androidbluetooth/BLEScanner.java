/*
 * Runs a repeating Bluetooth LE scan loop and passes beacons whose parsed UUID string matches the
 * configured one to a listener. The constructor builds the callback for the running SDK level:
 * ScanCallback on API 21 and up, LeScanCallback below. It then runs resetBT, which power-cycles
 * adapters whose address starts with one of the listed prefixes before setting mIsHardwareReady.
 * startScan sets mIsRunning and enters cycleScans, which scans for MS_SCAN ms, stops, and
 * reschedules itself, or polls every second while the adapter is off or not ready. Every hit goes
 * through OnScanCallback, which notifies the crash resolver and builds a SytazaBeacon on the UI
 * thread.
 */
package com.solvoza.androidbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Covers the LeScanCallback and startLeScan/stopLeScan calls used below API 21.
 */
@SuppressWarnings("deprecation")
public class BLEScanner {
    /**
     * cycleScans starts a scan only while this is true and the adapter is enabled; resetBT clears
     * it for the duration of a power cycle.
     */
    private boolean mIsHardwareReady = false;
    protected static final String TAG = "BLEScanner";
    /**
     * Makes startScan and stopScan no-ops when repeated, and is checked by the loop's posted
     * runnables so that the loop ends after stopScan.
     */
    private boolean mIsRunning = false;
    /**
     * Compared with equals against SytazaBeacon.mUuidStr, which is 32 uppercase hex digits with no
     * dashes, so a value in any other form never matches.
     */
    private String mBeaconUUID;
    public static final int MS_SCAN = 9000;
    /**
     * Zero delay still posts the next cycleScans through the handler, so a new window begins on a
     * later message rather than recursively.
     */
    private static final int MS_IDLE = 0;
    private OnBLEScanEventListener mOnBLEScanEventListener;
    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mPre21LeScanCallback;
    private BluetoothCrashResolver mCrashResolver;
    /**
     * stopScan cancels only runnables posted to this handler; the polling in resetBT uses its own
     * Handler.
     */
    private Handler mScanCycleHandler;

    /**
     * Throws before anything but mActivity is set when the device lacks the BLE feature.
     */
    public BLEScanner(Activity activity, String beaconUUID, OnBLEScanEventListener listener) throws UnsupportedOperationException{
        mActivity = activity;

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException("Needs Bluetooth LE hardware!");
        }
        mBeaconUUID = beaconUUID;
        mOnBLEScanEventListener = listener;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only one of mScanCallback and mPre21LeScanCallback is assigned, so every later use
        // branches on the same SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // The raw record bytes are forwarded, so both API paths reach the same parsing
                    // in OnScanCallback.
                    OnScanCallback(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.d(TAG,"getting batch");
                    // Each result in a batch is forwarded in order, exactly like a single result.
                    for (ScanResult result : results) {
                        OnScanCallback(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // Failures are only logged, and unlisted codes do nothing. The window's stop
                    // and reschedule are already posted separately, so the loop continues.
                    switch(errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.d(TAG,"scan failed: already started");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.d(TAG,"scan failed: app registration failed");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.d(TAG,"scan failed: feature unsupported");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.d(TAG,"scan failed: internal error");
                            break;
                    }
                }
            };
        } else {
            mPre21LeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device,final int rssi, final byte[] scanRecord) {
                    OnScanCallback(device,rssi,scanRecord);
                }
            };
        }


        // Must follow the assignment of the listener and adapter, because resetBT reads the
        // adapter and may call OnReset.
        resetBT();
        mCrashResolver = new BluetoothCrashResolver(mActivity);
        // new Handler() binds to the looper of the thread that constructs the scanner, and every
        // scan cycle runs there.
        mScanCycleHandler = new Handler();
    }

    // Device scan callback.
    private void OnScanCallback(final BluetoothDevice device,final int rssi, final byte[] scanRecord) {
        // On API 21 and up the second argument is null, since only mScanCallback is assigned
        // there.
        mCrashResolver.notifyScannedDevice(device, mPre21LeScanCallback);
        // Parsing and filtering run on the UI thread, so the listener receives OnScanResult there
        // whichever thread delivered the scan.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SytazaBeacon beacon = new SytazaBeacon(device.getAddress(),rssi,System.currentTimeMillis(), scanRecord);
                // Exact, case-sensitive comparison: record bytes 9 to 24 of 01 02 … 10 give
                // "0102…10", and mBeaconUUID must equal that string character for character.
                if ( beacon.mUuidStr.equals(mBeaconUUID)) {
                    mOnBLEScanEventListener.OnScanResult(beacon);
                }
            }
        });
    }

    /**
     * OnStartScan fires at each scan window, OnIdle each second while ready but the adapter is
     * off, OnScanResult for each matching beacon, and OnReset when resetBT begins a power cycle.
     */
    public interface OnBLEScanEventListener {
        void OnIdle();
        void OnStartScan();
        void OnScanResult(SytazaBeacon beacon);
        void OnReset();
    }

    /**
     * Clearing readiness first makes cycleScans idle until the power cycle below completes.
     */
    private void resetBT() {
        // check for hardware needing reset
        mIsHardwareReady = false;
        // The address is lowercased before the prefix checks, so the match ignores case.
        String address = mBluetoothAdapter.getAddress();
        // A power cycle is done only while the adapter is enabled; otherwise the hardware counts
        // as ready at once and cycleScans waits for Bluetooth to be switched on.
        if(mBluetoothAdapter.isEnabled() &&
                (
                        address.toLowerCase().startsWith("40:b0:fa") ||
                        address.toLowerCase().startsWith("80:6c:1b") ||
                        address.toLowerCase().startsWith("bc:d1:d3")
                )
            ){
            Log.d(TAG, "reset: hardware listed for reset!");
            mOnBLEScanEventListener.OnReset();
            Log.d(TAG, "reset: BT is on, will turn off and on again");
            // disable only requests the change, so its completion is polled for below.
            mBluetoothAdapter.disable();

            // Wait until previous state is finished before enabling again
            final Handler resetHandler = new Handler();
            // Polls every 500 ms until the adapter reports off, then calls enable and polls every
            // 500 ms until it reports on; neither wait has an upper limit.
            resetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBluetoothAdapter.isEnabled() == false){
                        Log.d(TAG, "reset: BT off, restarting");
                        mBluetoothAdapter.enable();
                        resetHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mBluetoothAdapter.isEnabled()){
                                    Log.d(TAG, "reset: BT on again, enabling access");
                                    // cycleScans notices this on its next one-second idle poll.
                                    mIsHardwareReady = true;
                                }else{
                                    Log.d(TAG, "reset: BT still off, waiting to get enabled");
                                    resetHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    }else{
                        Log.d(TAG, "reset: BT still on, waiting to get disabled");
                        resetHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        }else{
            mIsHardwareReady = true;
            Log.d(TAG, "reset: hardware does NOT need reset!");
        }
    }

    /**
     * Enters the loop in the same call, so a scan begins right away if the hardware is ready.
     */
    public void startScan(){
        if (!mIsRunning) {
            mIsRunning = true;
            Log.d(TAG, "starting scan");
            mCrashResolver.start();
            cycleScans();
        }
        else Log.d(TAG, "cannot start, already scanning");
    }

    public void stopScan(){
        if (mIsRunning) {
            mIsRunning = false;
            // Pending window ends and retries are removed first, so no queued runnable restarts
            // scanning after the stop.
            mScanCycleHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "stopping scan");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //api level >=5.0
                try {
                    // A NullPointerException here is caught, so mCrashResolver.stop() is still
                    // reached when the LE scanner is unavailable.
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                } catch (NullPointerException e) {
                }
            } else {
                //api level lower than 5.0
                mBluetoothAdapter.stopLeScan(mPre21LeScanCallback);
            }
            mCrashResolver.stop();
        }
        else Log.d(TAG, "cannot stop, already stopped");
    }

    /**
     * One pass: when running, ready and enabled, it fires OnStartScan, starts scanning, and posts
     * a stop after MS_SCAN (9000 ms) followed by the next pass after MS_IDLE (0 ms), so windows
     * run nearly back to back; otherwise it retries after 1000 ms.
     */
    private void cycleScans(){

        if(mIsRunning) {
            if (mIsHardwareReady && mBluetoothAdapter.isEnabled()) {
                mOnBLEScanEventListener.OnStartScan();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Api level >= 21 (Android 5.0)
                    try {
                        // Use setScanMode to control the pace of scan
                        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                        // A zero report delay asks for each result as soon as it is seen instead
                        // of batched delivery.
                        scanSettingsBuilder.setReportDelay(0);
                        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        // The null filter list scans for all devices; UUID filtering happens in
                        // OnScanCallback. Any exception is caught, so the window's stop is still
                        // scheduled.
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettingsBuilder.build(), mScanCallback);
                    } catch (Exception e) {
                    }
                } else {
                    //Api level lower than 21
                    boolean result = mBluetoothAdapter.startLeScan(mPre21LeScanCallback);

                    // Restart bluetooth if starting scan failed
                    if (!result) {
                        Log.d(TAG, "starting scan FAILED, trying reset");
                        resetBT();
                        // Wait until reset is finished
                        mScanCycleHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cycleScans();
                            }
                        }, 1000);
                        return;
                    }
                }

                Log.d(TAG, "BT on, scanning");

                mScanCycleHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            //api level >=5.0
                            try {
                                // Flushing before stopScan sends any queued results to
                                // mScanCallback while it is still registered.
                                mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                            }catch (Exception e) {

                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            //api level >=5.0
                            try {
                                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                            }catch (Exception e) {

                            }
                        } else {
                            //api level lower than 5.0
                            mBluetoothAdapter.stopLeScan(mPre21LeScanCallback);
                        }
                        Log.d(TAG, "sleeping");
                        // Checked again so that a loop ended by stopScan during the window is not
                        // restarted.
                        if (mIsRunning) {
                            mScanCycleHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cycleScans();
                                }
                            }, MS_IDLE);
                        }
                    }
                }, MS_SCAN);
            } else {
                Log.v(TAG, "BT off, idling");
                if (mIsRunning) {
                    // OnIdle is withheld while a reset is in progress, so the listener sees only
                    // genuine adapter-off idling.
                    if (mIsHardwareReady) mOnBLEScanEventListener.OnIdle();
                    mScanCycleHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cycleScans();
                        }
                    }, 1000);
                }
            }
        }
    }

    /***** Static Utilities *******/

    public static boolean isBluetoothEnabled(){
        // Any exception, for example a device without a Bluetooth adapter, is reported as false.
        try {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }catch (Exception e){
            return false;
        }
    }

    public static boolean enableBluetooth(boolean enable){
        try {
            if(enable){
                // Returns whether the enable or disable request was accepted, not the final
                // adapter state.
                return BluetoothAdapter.getDefaultAdapter().enable();
            }else{
                return BluetoothAdapter.getDefaultAdapter().disable();
            }
        }catch (Exception e){
            return false;
        }

    }

    public static String getBluetoothMAC(){
        try {
            return BluetoothAdapter.getDefaultAdapter().getAddress();
        }catch (Exception e){
            // An empty string stands for any failure to read the address.
            return "";
        }
    }

}
