package net.sytaza.androidwifi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiUtils {

    /**
     * Return whether Airplane mode is on or off
     * @param context
     * @return true if airplane mode on, false if otherwise
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0
                : Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Convert integer to Inet4Address
     * @param hostAddress the int representing the address
     * @return the parsed Inet4Address or null on error
     **/
    public static InetAddress intToInet4Address(int hostAddress) {
        byte[] addressBytes = {
                (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for a wrong array length, so with four bytes null is not
            // expected.
            return null;
        }
    }

    /**
     * Return lower case hex string representation of byte array
     * @param in the bytes to convert to hex
     * @return the hex representation
     */
    static String byteArrayToHexString(byte[] in) {
        byte ch = 0x00;
        int i = 0;

        String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "a", "b", "c", "d", "e", "f" };
        StringBuffer out = new StringBuffer(in.length * 2);

        // Each byte gives two characters, e.g. {0x0A, (byte)0xFF} gives "0aff". The & 0x0F is
        // needed because the byte is sign-extended before >>>: (byte)0xF0 >>> 4 casts back to -1,
        // which would be an invalid index.
        while (i < in.length) {
            // first 4 bits
            ch = (byte) (in[i] & 0xF0);
            // shift the bits down
            ch = (byte) (ch >>> 4);
            // must handle sign
            ch = (byte) (ch & 0x0F);
            // convert the nibble to a String Character
            out.append(hexDigits[ch]);
            // second 4 bits
            // get the last four bits
            ch = (byte) (in[i] & 0x0F);
            // convert the nibble to a String Character
            out.append(hexDigits[ch]);
            i++;
        }

        return out.toString();
    }

    /**
     * Get a private field from an object
     * @param clazz the class the field is in
     * @param field the name of the field
     * @return the accessible field
     * @throws NoSuchFieldException
     */
    static Field getFieldOfClass(Class clazz, String field)
            throws NoSuchFieldException {
        // getDeclaredField finds only fields declared directly on clazz, not inherited ones.
        Field f = clazz.getDeclaredField(field);
        f.setAccessible(true); // make it accessible here
        return f;
    }

    /**
     * Removes enclosing double quotes, but only if both are present.
     * @param string the string to check
     * @return the string with removed quotes or unchanged
     */
    public static String removeEnclosingQuotes(String string) {
        // Strings of length 2 or less are returned unchanged, so "\"\"" keeps its two quotes, and
        // a lone leading or trailing quote stays.
        if (string == null
                || string.length() <= 2
                || string.charAt(0) != '"'
                || string.charAt(string.length() - 1) != '"') {
            return string;
        } else {
            return string.substring(1, string.length() - 1);
        }
    }

    /**
     * Turns pain into glory. Converts signal levels in dB into weights
     * between 0 and 1, centered at -60dB, so that levels from about -120dB
     * to 0dB map onto nearly the whole range.
     * @param level the signal level in dB
     * @return the converted weight
     */
    public static double signalLevelToWeight(int level) {
        // Worked values: -60 gives 0.5, -40 gives about 0.881, -80 gives about 0.119, 0 gives
        // about 0.9975 and -120 gives about 0.0025.
        return (Math.tanh((level + 60) / 20.0) + 1.0) / 2.0;
    }
}
