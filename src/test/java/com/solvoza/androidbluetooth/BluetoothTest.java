/*
 * Drives the BLE beacon scanner, its adapter helpers and the beacon value type under Robolectric,
 * against a shadow Bluetooth adapter that setUp enables before each test. Scanner tests build an
 * activity and feed results to the ScanCallback that the scanner registered with the shadow LE
 * scanner. They then compare the strings that mListener appends to mEvents, in call order.
 * Advertisements are byte arrays built by record() and wrapped by result(), so the scanner parses
 * them as it would parse real scan results.
 */
package com.solvoza.androidbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Sixteen bytes written as 32 hex digits; record() turns each pair into one byte, and the
     * beacon's UUID string reads back as exactly this text.
     */
    private static final String UUID = "0102030405060708090A0B0C0D0E0F10";
    private static final int ALL = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

    private BluetoothAdapter mAdapter;
    /**
     * One entry per listener call: "start", "idle", "reset" or "major/minor" for each reported
     * beacon, so a single list comparison checks both which events came and their order.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final BLEScanner.OnBLEScanEventListener mListener = new BLEScanner.OnBLEScanEventListener() {
        @Override public void OnIdle() { mEvents.add("idle"); }
        @Override public void OnStartScan() { mEvents.add("start"); }
        @Override public void OnScanResult(SytazaBeacon beacon) { mEvents.add(beacon.mMajor + "/" + beacon.mMinor); }
        @Override public void OnReset() { mEvents.add("reset"); }
    };

    @Before
    public void setUp() {
        // Declares BLE support and an enabled adapter with a fixed address, which adapterHelpers
        // reads back; listedHardwareIsPowerCycledBeforeScanning overrides the address.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mAdapter).setAddress("00:11:22:33:44:55");
    }

    /** An iBeacon advertisement: UUID at bytes 9-24, then major, minor and power. */
    static byte[] record(String uuid, int major, int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // Each pair of hex digits becomes one byte, for example "0A" becomes 10, so the string
        // must hold exactly 32 hex digits.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        // Major and minor go in big-endian, two bytes each: 258 gives 0x01 then 0x02, which
        // getSytazaBoxxBeaconURL shows as "01:02".
        record[25] = (byte) (major >> 8); record[26] = (byte) major;
        record[27] = (byte) (minor >> 8); record[28] = (byte) minor;
        // As a signed byte this is negative, yet mPower reads it as 197, its unsigned value.
        record[29] = (byte) 0xC5;
        return record;
    }

    private static ScanResult result(String address, byte[] record) {
        // RSSI -60 and timestamp 0 are fixed; only the device address and the advertisement vary
        // between results.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    private static String address(int i) {
        // Spreads i over the last two octets, so 258 gives AA:BB:CC:DD:01:02 and every i below
        // 65536 yields a distinct device.
        return String.format("AA:BB:CC:DD:%02X:%02X", i >> 8, i & 0xFF);
    }

    @Test
    public void scanningReportsBeaconsOfTheGivenUUIDAndClearsTheStackAtTheDeviceLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BLEScanner scanner = new BLEScanner(activity, UUID, mListener);
        scanner.startScan();
        ScanCallback callback = shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        callback.onScanResult(ALL, result(address(0), record(UUID, 258, 7)));
        // Only the first UUID byte differs, and that is enough for the scanner not to report this
        // beacon.
        callback.onScanResult(ALL, result(address(1), record("FF" + UUID.substring(2), 1, 1)));
        assertEquals(Arrays.asList("start", "258/7"), mEvents);

        assertFalse(mAdapter.isDiscovering());
        // Addresses 0 and 1 were already seen, so starting at 2 brings the count of distinct
        // devices to exactly DISTINCT_DEVICE_LIMIT; reaching it turns adapter discovery on, which
        // the assert above showed was off.
        for (int i = 2; i < BluetoothCrashResolver.DISTINCT_DEVICE_LIMIT; i++) {
            callback.onScanResult(ALL, result(address(i), record(UUID, 1, i)));
        }
        assertTrue(mAdapter.isDiscovering());

        // Stopping cancels that discovery and also unregisters the scan callback from the shadow
        // LE scanner.
        scanner.stopScan();
        assertFalse(mAdapter.isDiscovering());
        assertTrue(shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void listedHardwareIsPowerCycledBeforeScanning() {
        // With this address, the scanner constructor reports "reset" and switches the adapter off
        // at once.
        shadowOf(mAdapter).setAddress("40:B0:FA:00:00:01");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BLEScanner scanner = new BLEScanner(activity, UUID, mListener);
        assertEquals(Arrays.asList("reset"), mEvents);
        assertFalse(mAdapter.isEnabled());

        scanner.startScan();
        // Advancing the main looper by two seconds lets the delayed re-enable run; only then does
        // the start event follow the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(mAdapter.isEnabled());
        assertEquals(Arrays.asList("reset", "start"), mEvents);
    }

    @Test
    public void adapterHelpers() {
        assertTrue(BLEScanner.isBluetoothEnabled());
        assertEquals("00:11:22:33:44:55", BLEScanner.getBluetoothMAC());
        // Returns true for the accepted request, and the shadow adapter is off afterwards.
        assertTrue(BLEScanner.enableBluetooth(false));
        assertFalse(BLEScanner.isBluetoothEnabled());
    }

    @Test
    public void beaconFieldsURLOrderAndEquality() {
        // Arguments are the address, RSSI, a long and the advertisement; minor 0xFFFF reads back
        // as 65535, so both bytes are taken as unsigned.
        SytazaBeacon near = new SytazaBeacon("AA", -40, 1L, record(UUID, 258, 0xFFFF));
        SytazaBeacon far = new SytazaBeacon("BB", -80, 2L, record(UUID, 1, 2));

        assertEquals(UUID, near.mUuidStr);
        assertEquals(258, near.mMajor);
        assertEquals(65535, near.mMinor);
        assertEquals(197, near.mPower);
        assertEquals("01:02:03:04:05:06:07:08:09:0A:0B:0C:0D:0E:0F:10-01:02-FF:FF", near.getSytazaBoxxBeaconURL());

        List<SytazaBeacon> beacons = new ArrayList<>(Arrays.asList(far, near));
        // The comparator puts the stronger signal first, -40 before -80, while compareTo ranks far
        // below near.
        beacons.sort(SytazaBeacon.comparator);
        assertEquals(Arrays.asList(near, far), beacons);
        assertTrue(far.compareTo(near) < 0);

        // Same address with another RSSI and advertisement: equality and hashing go by the address
        // alone, so the set keeps two entries.
        SytazaBeacon nearAgain = new SytazaBeacon("AA", -90, 3L, record("00000000000000000000000000000000", 0, 0));
        assertEquals(near, nearAgain);
        assertNotEquals(near, far);
        assertEquals(2, new HashSet<>(Arrays.asList(near, far, nearAgain)).size());
    }
}
