/*
 * Static helpers that turn slices of a scan record into unsigned numbers and hex text for
 * SytazaBeacon.
 */
package com.solvoza.androidbluetooth;

class BluetoothUtils {
    private static final char[] HEXARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Reads up to four bytes as an unsigned big-endian value, so {0x01, 0x02} gives 258. More than
     * four bytes drives j below zero and throws.
     */
    static int byteArraytoInt(byte[] bytes) {
        byte[] padded = new byte[4];
        int j=3;
        for(int i=0; i<bytes.length; i++)
            padded[j--]=bytes[bytes.length-1-i];
        return (padded[3] & 0xFF) | (padded[2] & 0xFF) << 8 | (padded[1] & 0xFF) << 16 | (padded[0] & 0xFF) << 24;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first and with no separators, so {0x0A, 0xFF}
     * gives "0AFF".
     */
    static String byteToHexString(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEXARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEXARRAY[v & 0x0F];
        }
        return new String(hexChars);

    }

}
