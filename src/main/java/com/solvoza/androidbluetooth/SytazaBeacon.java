/*
 * Parses one advertisement record at fixed offsets: 16 UUID bytes from index 9, major and minor as
 * two-byte big-endian values, and one power byte at index 29. Equality and hashing use only the
 * device address. The static comparator puts the strongest RSSI first, while compareTo orders
 * ascending.
 */
package com.solvoza.androidbluetooth;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class SytazaBeacon implements Comparable {

    public final String adress;
    public final byte[] mUuidBytes;
    public final String mUuidStr;
    public final int mMajor;
    public final int mMinor;
    /**
     * Read from a single byte as an unsigned value, so 0xC5 becomes 197 rather than a negative
     * number.
     */
    public final int mPower;
    public int mFlag;

    protected float mRssi;
    private long lastupdate;

    /**
     * copyOfRange zero-pads short slices, so a record shorter than 29 bytes throws, and one of
     * exactly 29 bytes gives a power of 0.
     */
    public SytazaBeacon(String adress, int rssi, long lastupdate, byte[] scanRecord) {
        //Uuid
        mUuidBytes = Arrays.copyOfRange(scanRecord, 9, 25);
        mUuidStr = BluetoothUtils.byteToHexString(mUuidBytes);

        //Major
        mMajor = BluetoothUtils.byteArraytoInt(Arrays.copyOfRange(scanRecord, 25, 27));

        //Minor
        mMinor = BluetoothUtils.byteArraytoInt(Arrays.copyOfRange(scanRecord, 27, 29));

        //mPower
        mPower = BluetoothUtils.byteArraytoInt(Arrays.copyOfRange(scanRecord, 29, 30));

        //Rssi
        mRssi = rssi;

        // Last update
        this.lastupdate = lastupdate;

        // Device adress
        this.adress = adress;

    }

    public int getRssi() {
        return Math.round(mRssi);
    }

    public long getLastUpdate() {
        return lastupdate;
    }

    /**
     * Inserts a colon after each hex pair except the last: with major 258 the middle part is
     * "01:02", and the result has the form "01:02:…:10-01:02-00:05".
     */
    public String getSytazaBoxxBeaconURL() {
        return mUuidStr.toUpperCase(Locale.getDefault()).replaceAll("..(?!$)", "$0:")
                + "-" + String.format("%04X", mMajor).replaceAll("..(?!$)", "$0:")
                + "-" + String.format("%04X", mMinor).replaceAll("..(?!$)", "$0:");
    }

    public static Comparator<SytazaBeacon> comparator = new Comparator<SytazaBeacon>() {
        @Override
        public int compare(SytazaBeacon lhs, SytazaBeacon rhs) {
            // Descending order: with lhs at -50 and rhs at -70 the result is -20, so the stronger
            // lhs sorts first.
            return rhs.getRssi() - lhs.getRssi();
        }
    };

    @Override
    public int compareTo(Object another) {
        if (!(another instanceof SytazaBeacon)) throw new ClassCastException();
        SytazaBeacon sytazaBeacon = (SytazaBeacon) another;
        // Ascending order, the opposite of the comparator; a difference under 0.5 rounds to 0 and
        // counts as equal.
        return Math.round(mRssi - sytazaBeacon.mRssi);
    }

    @Override
    public boolean equals(Object another) {
        if (another == null) return false;
        if (!(another instanceof SytazaBeacon)) return false;
        SytazaBeacon sytazaBeacon = (SytazaBeacon) another;
        // UUID, major, minor and RSSI are ignored, so two sightings of one device compare equal;
        // hashCode agrees with this.
        if (adress.equals(sytazaBeacon.adress)) return true;
        return false;
    }

    @Override
    public int hashCode() {
        return adress.hashCode();
    }

    @Override
    public String toString() {
        return "Device Adress:" + this.adress +
                " UUID: " + BluetoothUtils.byteToHexString(this.mUuidBytes) +
                " Major: " + this.mMajor +
                " Minor: " + this.mMinor +
                " MPower " + this.mPower +
                "  Rssi: " + this.mRssi +
                " lastupdate: " + this.getLastUpdate();
    }

}
