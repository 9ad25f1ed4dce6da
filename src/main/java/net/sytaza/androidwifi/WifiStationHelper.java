package net.sytaza.androidwifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

/**
 * This class allows to connect to an open or secured Wi-Fi
 * Acess Point in station mode. It can connect/disconnect to
 * a Wi-Fi Access Point and save/remove the network to/from
 * the configuration list.
 *
 */
public class WifiStationHelper {

    /** debug tag */
    private static final String TAG = "WifiStationHelper";

    /** wifi manager */
    private WifiManager mWifiManager;

    /** current network id */
    private int mCurrentNetworkId;

    /** previous network id, -1 for none */
    private int mPreviousNetworkId = -1;

    /** wifi helper channel */
    private Object mChannel;

    /** recognizes the SSIDs of Sytaza networks */
    private SSIDValidatorInterface mSSIDValidator;

    /**
     * Construct a WifiHelper object to configure
     * Wi-Fi stations.
     *
     * @param context the application context
     * @param ssidValidator {@link SSIDValidatorInterface} that recognizes
     *                      Sytaza SSIDs
     */
    public WifiStationHelper(Context context,
            SSIDValidatorInterface ssidValidator) {
        // Each reflective step below is tried on its own and any failure is swallowed, so
        // construction always succeeds; if "initialize" is absent, mChannel stays null and the
        // channel-based connect in associate() cannot use it.
        mSSIDValidator = ssidValidator;

        // get the Wi-Fi manager
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        // hidden ICS API, only present on some platform versions
        try {
            // new Handler() binds to the calling thread's Looper; on a thread without one it
            // throws, which the catch absorbs, so the async channel is then never set up.
            Method asyncConnect = mWifiManager.getClass().getMethod(
                    "asyncConnect", Context.class, Handler.class);
            asyncConnect.invoke(mWifiManager, context, new Handler());
            Log.d(TAG, "Connected ICS async channel");
        } catch (Exception e) {
            // ignore
        }
        // hidden JB 4.1 API, only present on some platform versions
        try {
            Class[] innerClasses = mWifiManager.getClass().getClasses();
            Class channelListenerClass = null;
            for (Class innerClass : innerClasses) {
                if (innerClass.getName().equals(
                        "android.net.wifi.WifiManager$ChannelListener")) {
                    channelListenerClass = innerClass;
                }
            }
            Method init = mWifiManager.getClass().getMethod("initialize",
                    Context.class, Looper.class, channelListenerClass);

            // The channel is bound to the main looper with no listener and is kept only for the JB
            // 4.1 connect call in associate().
            mChannel = init.invoke(mWifiManager, context,
                    context.getMainLooper(), null);
            Log.d(TAG, "Created JB 4.1 channel");
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Checks if the Wi-Fi state is enabled or not
     *
     * @return true if Wi-Fi is enabled | false if not
     */
    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Enable/disable Wi-Fi interface.
     * This call needs
     * <uses-permission
     * android:name="android.permission.CHANGE_WIFI_STATE"/>
     * permission in the manifest.
     *
     * @param context the application context
     * @param enable true to enable or false to disable
     * @return true on success or false on error
     */
    public static boolean enableWifi(Context context,
            boolean enable) {
        return ((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enable);
    }

    /**
     * Get the actual Wi-Fi interface name (wlanX|athX etc)
     *
     * @return the actual Wi-Fi interface name or null on error
     */
    public String getInterfaceName() {
        // The third line of /proc/net/wireless names the first wireless interface before a colon,
        // e.g. "  wlan0: 0000 ..." gives "wlan0". Too few lines (null line) or no colon throws,
        // which switches to the MAC-based lookup below.
        try {
            // read file in /proc
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(
                            "/proc/net/wireless")));
            // skip first 2 lines
            reader.readLine();
            reader.readLine();

            // read wlanX line
            String line = reader.readLine();
            reader.close();

            // cut to get wlanX
            return line.substring(0, line.indexOf(':')).trim();
        } catch (Exception e) {
            // read not successful, try another way
            String interfaceName = null;
            // The MAC lookup needs API 9 (NetworkInterface.getHardwareAddress); below that the
            // result is null. Colons are stripped so "AA:BB:.." compares case-insensitively with
            // the lower-case hex of the hardware address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // find the network interface with this MAC address
                try {
                    // get the own Wi-Fi MAC address
                    String devAddress = mWifiManager
                            .getConnectionInfo().getMacAddress().replace(":", "");

                    for (Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        if (intf.getHardwareAddress() != null &&
                                devAddress.equalsIgnoreCase(
                                        WifiUtils.byteArrayToHexString(
                                                intf.getHardwareAddress()))) {
                            // The value returned is the matching interface's display name.
                            interfaceName = intf.getDisplayName();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return interfaceName;
        }
    }

    /**
     * Get the actual SSID
     *
     * @return the actual SSID or null on error
     */
    public String getCurrentSSID() {
        String currentSSID = null;

        try {
            // An SSID is reported only in the COMPLETED or ASSOCIATED states; otherwise, or when
            // there is no connection info, the result is null.
            if (mWifiManager.getConnectionInfo().getSupplicantState() ==
                    SupplicantState.COMPLETED ||
                    mWifiManager.getConnectionInfo().getSupplicantState() ==
                    SupplicantState.ASSOCIATED) {
                currentSSID = WifiUtils.removeEnclosingQuotes(
                        mWifiManager.getConnectionInfo().getSSID());
            }
        } catch (NullPointerException ex) {
            // nothing to do here
        }

        return currentSSID;
    }

    /**
     * Associate the WifiHelper to an access point whose SSID contains
     * the given substring. An SSID equal to the substring is preferred.
     * This call needs
     * <uses-permission
     * android:name="android.permission.CHANGE_NETWORK_STATE"/> and
     * <uses-permission
     * android:name="android.permission.ACCESS_NETWORK_STATE"/>
     * permission in the manifest.
     *
     * @param substring the substring the SSID has to contain
     * @param passphrase the password to the AP of the given SSID, null
     * for open networks
     * @param doPingTest if this method should also do a ping test to
     * the gateway
     * @param timeout the number of seconds to wait for the connection
     * @return the SSID associated to on success or null on error
     */
    public String associateWithSSIDSubstring(String substring,
            String passphrase, boolean doPingTest, int timeout) {
        String connectedSSID = null;

        try {
            String SSID = null;
            // get the scan results
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            // inspect the scan results
            for (ScanResult scanResult : scanResults) {
                // The last SSID containing the substring wins unless one equals it exactly, which
                // stops the scan. For "ab": "xab","ab","abc" gives "ab"; "xab","abc" gives "abc".
                // A null scan list or any exception from associate() yields null.
                if (scanResult.SSID.contains(substring)) {
                    SSID = scanResult.SSID;
                    if (scanResult.SSID.equals(substring)) {
                        break;
                    }
                }
            }

            if (SSID != null &&
                    associate(SSID, null, passphrase, doPingTest, timeout)) {
                connectedSSID = SSID;
            }
        } catch (Exception e) {
        }

        return connectedSSID;
    }

    /**
     * Associate the WifiHelper to an access point of given BSSID
     * (MAC address), SSID and passphrase in keystore.
     * This call needs
     * <uses-permission
     * android:name="android.permission.CHANGE_NETWORK_STATE"/> and
     * <uses-permission
     * android:name="android.permission.ACCESS_NETWORK_STATE"/>
     * permission in the manifest.
     *
     * @param SSID the SSID of the AP
     * @param BSSID the BSSID of the AP to connect to, null for any
     * AP with given SSID
     * @param passphrase the password to the AP of the given SSID, null
     * for open networks
     * @param doPingTest if this method should also do a ping test to
     * the gateway
     * @param timeoutSeconds the number of seconds to wait for the connection
     * @return true on success or false on error
     */
    public boolean associate(String SSID, String BSSID, String passphrase,
            boolean doPingTest, int timeoutSeconds) {
        // Only the passphrase length is logged, never its text.
        Log.d(TAG, "Associating to " + SSID + " " +
                BSSID + " PL: "
                + (passphrase != null ? passphrase.length() : 0));

        try {
            WifiInfo wInfo = mWifiManager.getConnectionInfo();

            // The current network is remembered only if its SSID is not one the validator
            // recognizes, so disassociate() does not restore one of these networks. Otherwise the
            // value from an earlier call is kept. No connection info sets -1, which skips the
            // restore.
            if (!mSSIDValidator.isValidID(WifiUtils.removeEnclosingQuotes(wInfo.
                    getSSID()))) {
                mPreviousNetworkId = wInfo.getNetworkId();
            }
        } catch (NullPointerException ex) {
            mPreviousNetworkId = -1;
        }

        /*
         * Prepare the Wi-Fi configuration and add the network to the
         * supplicant config.
         */
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration takes an ASCII SSID and passphrase wrapped in double quotes.
        wifiConfig.SSID = "\"" + SSID + "\"";
        // only set BSSID if explicitly given
        wifiConfig.BSSID = BSSID;

        // An empty passphrase is treated the same as null: an open network.
        if (passphrase != null && passphrase.length() > 0) {
            // WPA encryption (wpa_supplicant sets WPA2 (RSN) when
            // appropriate)
            // pads out password with itself to be at least 8 chars (wpa
            // minimum ascii length)
            while (passphrase.length() < 8) {
                // A passphrase shorter than 8 characters is joined to itself until it has at
                // least 8 (length n becomes 2n, e.g. "abcd" becomes "abcdabcd" and "ab" becomes
                // "abababab"), so the network's real key must be that doubled form.
                passphrase = passphrase
                        + passphrase;
            }
            wifiConfig.preSharedKey = "\"" + passphrase + "\"";
            wifiConfig.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // i) Open network
            wifiConfig.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);
        }

        /*
         * add network to the configuration list added is enabled but not
         * connected in this step -1 is returned on error
         */
        mCurrentNetworkId = mWifiManager.addNetwork(wifiConfig);
        // addNetwork returns -1 on failure; at this point no priorities have been touched, but
        // mPreviousNetworkId has already been updated.
        if (mCurrentNetworkId < 0) {
            Log.d(TAG, "Failure adding network config "
                    + wifiConfig.toString() + "\n" + "bailing out...");
            return false;
        }
        Log.d(TAG, "config added: " + wifiConfig.toString());
        /*
         * lower the priority of all configured networks
         */
        List<WifiConfiguration> netlist = mWifiManager
                .getConfiguredNetworks();
        // The new network is in this list too, so every entry is lowered to 0 first and ours is
        // raised to Integer.MAX_VALUE only afterwards; the reverse order would undo the raise.
        for (WifiConfiguration wifiConfiguration : netlist) {
            Log.d(TAG, "after add conf'd net: "
                    + wifiConfiguration.toString());
            // apply lower priority
            if (wifiConfiguration.networkId != -1) {
                WifiConfiguration otherConfig = new WifiConfiguration();
                otherConfig.networkId = wifiConfiguration.networkId;
                otherConfig.priority = 0;
                mWifiManager.updateNetwork(otherConfig);
            }
        }

        // apply higher priority to our network
        WifiConfiguration ownConfig = new WifiConfiguration();
        ownConfig.networkId = mCurrentNetworkId;
        ownConfig.priority = Integer.MAX_VALUE;
        mWifiManager.updateNetwork(ownConfig);

        // JB 4.2 version of connect
        Method jb42Connect;
        // Connect variants are tried newest first: connect(int, ActionListener), then
        // connect(Channel, int, ActionListener) with mChannel, then connectNetwork(int), and
        // finally the public enableNetwork(id, true), which also disables all other networks. Any
        // exception, including a failed invoke, moves on to the next.
        try {
            Class[] innerClasses = mWifiManager.getClass().getClasses();
            Class actionListenerClass = null;
            for (Class innerClass : innerClasses) {
                if (innerClass.getName().equals(
                        "android.net.wifi.WifiManager$ActionListener")) {
                    actionListenerClass = innerClass;
                    break;
                }
            }
            jb42Connect = mWifiManager.getClass().getMethod("connect",
                    int.class, actionListenerClass);
            Log.d(TAG, "Using JB 4.2 method");
            // With a null listener there is no result callback; success is judged only by the
            // polling loop below.
            jb42Connect.invoke(mWifiManager, mCurrentNetworkId, null);
        } catch (Exception e) {
            // JB 4.1 version of connect
            Method jb41Connect;
            try {
                Class[] innerClasses = mWifiManager.getClass().getClasses();
                Class actionListenerClass = null;
                Class channelClass = null;
                for (Class innerClass : innerClasses) {
                    if (innerClass.getName().equals(
                            "android.net.wifi.WifiManager$ActionListener")) {
                        actionListenerClass = innerClass;
                    }
                    if (innerClass.getName().equals(
                            "android.net.wifi.WifiManager$Channel")) {
                        channelClass = innerClass;
                    }
                }
                jb41Connect = mWifiManager.getClass().getMethod("connect",
                        channelClass, int.class, actionListenerClass);
                Log.d(TAG, "Using JB 4.1 method");
                jb41Connect.invoke(mWifiManager, mChannel, mCurrentNetworkId,
                        null);
            } catch (Exception ex) {
                // ICS version of connect
                Method icsConnect;
                try {
                    icsConnect = mWifiManager.getClass().getMethod(
                            "connectNetwork", int.class);
                    Log.d(TAG, "Using ICS method");
                    icsConnect.invoke(mWifiManager, mCurrentNetworkId);
                } catch (Exception ae) {
                    Log.d(TAG,
                            "Using default method");
                    // fallback to default
                    mWifiManager.enableNetwork(mCurrentNetworkId, true);
                }
            }
        }

        printCurrentState();

        /*
         * Check once per second if the AP is connected, until
         * timeoutSeconds have passed.
         */
        int elapsedSeconds = 0;
        // wait for it
        while ((!SSID.equals(
                WifiUtils.removeEnclosingQuotes(
                        mWifiManager.getConnectionInfo().getSSID())) || BSSID != null)
                && (BSSID == null
                || !BSSID.equals(mWifiManager.getConnectionInfo().getBSSID()))
                || ((mWifiManager.getConnectionInfo().getSupplicantState() !=
                SupplicantState.COMPLETED
                && mWifiManager.getConnectionInfo().getSupplicantState() !=
                SupplicantState.ASSOCIATED)
                ||
                (doPingTest
                && mWifiManager.getDhcpInfo().gateway == 0))) {
            // The loop runs while (the SSID differs when no BSSID was given, or the given BSSID
            // differs) OR the state is neither COMPLETED nor ASSOCIATED OR (ping wanted AND DHCP
            // gateway still 0). A given BSSID is matched alone, even if the SSID text differs.
            try {
                // Each pass counts as one second, plus the polling time. An interrupt abandons the
                // attempt and removes the networks.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                disassociate();
                return false;
            }

            printCurrentState();

            // if disconnected, bail out
            if (mWifiManager.getConnectionInfo().getSupplicantState() ==
                    SupplicantState.DORMANT) {

                // DORMANT while waiting is taken as a lost connection, and the attempt ends at
                // once.
                Log.e(TAG, "disconnected from AP while connecting"
                        + ", bailing out");
                disassociate();
                return false;
            }
            // update counter
            elapsedSeconds++;
            // timeoutSeconds of 0 or less still allows one pass: after the first sleep
            // elapsedSeconds is 1, which already meets the limit.
            if (elapsedSeconds >= timeoutSeconds) {
                Log.e(TAG, "did not connect" + " after " + elapsedSeconds
                        + " seconds" + ", bailing out");
                disassociate();
                return false;
            }
        }

        // after we are connected - carry out a ping test to see if
        // everything works as it should
        if (doPingTest) {
            // Perform the ping test one time
            final InetAddress lookupHost =
                    WifiUtils.intToInet4Address(mWifiManager
                    .getDhcpInfo().gateway);

            Log.d(TAG, "ping test wanted, gateway is "
                    + lookupHost.getHostAddress());

            try {
                // One echo (-c 1) with a 3-second deadline (-w 3); only exit status 0 counts as
                // success. Any exception, such as the binary not running, is treated as failure
                // and the network is dropped.
                Process localPing = Runtime.getRuntime().exec(
                        "/system/bin/ping -w 3 -c 1 " + lookupHost.getHostAddress());
                // waitFor blocks the calling thread for up to the ping deadline.
                int result = localPing.waitFor();
                Log.d(TAG, "ping returned " + result);
                if (result != 0) {
                    Log.d(TAG, "ping failed");
                    disassociate();
                    return false;
                }
            } catch (Exception e) {
                disassociate();
                return false;
            }
        }

        // we are successfully connected
        Log.d(TAG, "Successful, connecting took " +
                +elapsedSeconds + " seconds");

        printCurrentState();
        return true;
    }

    /**
     * Dis-associate from the Access Point that was associated to by the
     * associate() call. This call needs
     * <uses-permission
     * android:name="android.permission.CHANGE_NETWORK_STATE"/> and
     * <uses-permission
     * android:name="android.permission.ACCESS_NETWORK_STATE"/>
     * permission in the manifest.
     *
     */
    public boolean disassociate() {
        // The order is: remove our network, remove every validator-matched network, persist,
        // re-enable the rest, then restore the previous one. The return value reflects only the
        // first removal.
        boolean success = false;
        Log.d(TAG, "Disassociating from netId " + mCurrentNetworkId);
        // disable and remove associated network
        success = mWifiManager.removeNetwork(mCurrentNetworkId);
        // remove all Sytaza networks
        removeAllSytazaNets();
        // reconnect to other networks
        enableNetworks();
        /* re-enable the previously connected network */
        if (mPreviousNetworkId != -1) {
            // disableOthers is false so the networks enabled just before stay enabled; reconnect
            // then triggers a connection attempt.
            mWifiManager.enableNetwork(mPreviousNetworkId, false);
            mWifiManager.reconnect();
        }
        return success;
    }

    /**
     * Remove all of Shoutrs WiFi networks
     */
    private void removeAllSytazaNets() {
        // A null configuration list skips removal, but the configuration is still saved.
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config != null && config.SSID != null) {
                    String shortSSID = WifiUtils.removeEnclosingQuotes(config.SSID);
                    if (mSSIDValidator.isValidID(shortSSID)) {
                        mWifiManager.removeNetwork(config.networkId);
                    }
                }
            }
        }

        mWifiManager.saveConfiguration();
    }

    /**
     * Enable all networks currently known to the device's wifi subsystem
     * that are not enabled yet
     */
    private void enableNetworks() {
        try {
            List<WifiConfiguration> netlist = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : netlist) {
                // Null entries and networks already ENABLED are skipped; the rest are enabled
                // without disabling others.
                if (wifiConfiguration == null || wifiConfiguration.status == WifiConfiguration.Status.ENABLED) {
                    continue;
                }
                mWifiManager.enableNetwork(wifiConfiguration.networkId, false);
            }
        } catch (NullPointerException ex) {
            // the configured network list may be null
        }
    }

    // for debugging
    public void printCurrentState() {
        // Each line queries getConnectionInfo() again, so the logged values may come from
        // different moments.
        Log.d(TAG, "current conn's SSID: " + mWifiManager.getConnectionInfo().getSSID());
        Log.d(TAG, "current conn's BSSID: " + mWifiManager.getConnectionInfo().getBSSID());
        Log.d(TAG, "current supplicant state: " + mWifiManager.getConnectionInfo().getSupplicantState().toString());
        Log.d(TAG, "current WifiInfo " + mWifiManager.getConnectionInfo().toString());
    }
}
