package net.sytaza.androidwifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * This class offloads Wifi Access Point configuration from the Activity.
 */
public class WifiAPHelper {
    // result reporting
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_INIT_FAILED = 2;
    public static final int STATUS_FAIL_AIRPLANEMODE_ON = 3;
    public static final int WIFI_AP_STATE_DISABLING = 0;
    public static final int WIFI_AP_STATE_DISABLED = 1;
    public static final int WIFI_AP_STATE_ENABLING = 2;
    public static final int WIFI_AP_STATE_ENABLED = 3;
    public static final int WIFI_AP_STATE_FAILED = 4;
    public static final int WIFI_AP_STATE_UNKNOWN = -1;
    // wait up to 15 seconds for AP creation
    private static final int WIFI_AP_ACTION_TIMEOUT = 15000;
    private static final String TAG = "WifiAPHelper";
    /**
     * Poll interval for both wait loops. It also sets the timeout granularity.
     */
    private final int GET_WIFI_STATE_TIME_MS = 500;
    private Method setAPenabledMethod;
    private Method getAPstateMethod, getAPconfigMethod;
    private Method setAPconfigMethod;
    private boolean mIsHTC = false;
    private boolean mIsOK = false;
    private Context mContext;
    private WifiManager mWifiManager;
    private WifiLock mWifiLock;
    private WakeLock mCPULock;
    private WifiConfiguration mWifiConfig, mPreviousWifiConfig;
    private SSIDValidatorInterface mSSIDValidator;

    /**
     * Creates a new WifiAPHelper
     * <p/>
     * Initialization failure is reported by the public methods with
     * STATUS_INIT_FAILED.
     *
     * @param context pretty obvious
     */
    public WifiAPHelper(Context context, SSIDValidatorInterface ssidValidator) {
        mContext = context;
        mSSIDValidator = ssidValidator;
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists only from API 12 (HONEYCOMB_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mWifiLock = mWifiManager
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        } else {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    TAG);
        }
        // Not reference counted: one release undoes repeated acquires, and closeWifiAP may release
        // a lock that was never acquired.
        mWifiLock.setReferenceCounted(false);
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mCPULock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mCPULock.setReferenceCounted(false);

        try {
            getAPstateMethod = mWifiManager.getClass().getMethod(
                    "getWifiApState");
        } catch (Exception e1) {
            // this is bad!
            e1.printStackTrace();
            return;
        }

        try {
            getAPconfigMethod = mWifiManager.getClass().getMethod(
                    "getWifiApConfiguration");
        } catch (Exception e1) {
            // this is bad!
            e1.printStackTrace();
            return;
        }

        // may not exist on some devices
        try {
            setAPconfigMethod = mWifiManager.getClass().getMethod(
                    "setWifiApConfiguration", WifiConfiguration.class);
        } catch (Exception e) {
            // Without a setter, setWifiAPConfig fails its invoke and returns false. Only the
            // config passed to setWifiApEnabled then takes effect, and no previous config is
            // restored.
            setAPconfigMethod = null;
        }

        try {
            setAPenabledMethod = mWifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
        } catch (Exception e1) {
            // this is bad!
            e1.printStackTrace();
            return;
        }

        // check if this is an HTC device: if so, use the *old*
        // API on an *old* field. Note that getWifiApConfiguration might still
        // use the old API..
        try {
            // getDeclaredField and getMethod throw when the field or the HTC setter is absent, so
            // mIsHTC becomes true only if both exist, and the HTC setter then replaces
            // setWifiApConfiguration.
            Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");

            setAPconfigMethod = mWifiManager.getClass().getMethod(
                    "setWifiApConfig", WifiConfiguration.class);
            mIsHTC = (profileField != null);
            Log.d(TAG, "detected HTC phone");
        } catch (Exception e) {
            // do nothing, it's ok
        }
        Log.d(TAG, "created successfully");
        // Reached only when the state, config-getter and enable methods were all found. Otherwise
        // closeWifiAP and createWifiAp return STATUS_INIT_FAILED.
        mIsOK = true;
    }

    /**
     * Shuts down the Wifi Access Point. Call this when you are done using the
     * WifiAPHelper.
     *
     * @param restoreWifiState if true, re-enable Wifi afterwards
     * @return STATUS_SUCCESS, STATUS_FAILURE or STATUS_INIT_FAILED
     */
    public int closeWifiAP(boolean restoreWifiState) {

        if (!mIsOK) {
            return STATUS_INIT_FAILED;
        }

        // release locks, remove stored config
        mWifiLock.release();
        mCPULock.release();
        // Cleared before disabling so that setWifiApEnabled(false) writes mPreviousWifiConfig, or
        // the default, back to the device.
        mWifiConfig = null;

        int state = setWifiApEnabled(false);
        // turn Wifi back on if requested
        if (restoreWifiState) {
            mWifiManager.setWifiEnabled(true);
        }

        // return success or failure
        if (state == WIFI_AP_STATE_DISABLED) {
            return STATUS_SUCCESS;
        } else {
            return STATUS_FAILURE;
        }

    }

    /**
     * Create an Wifi Access Point with given SSID and password. The password is
     * used for WPA2-PSK security mode only. If the password is not at least 8
     * characters long, it is printed twice, and again until it is, to create a valid password.
     *
     * @param ssid SSID of the AP
     * @param pw   Password of the AP
     */
    public int createWifiAp(String ssid, String pw) {
        if (!mIsOK) {
            Log.d(TAG, "init failed, bailing out!");
            return STATUS_INIT_FAILED;
        }

        // if Airplane mode is active we can't activate the Access Point
        if (WifiUtils.isAirplaneModeOn(mContext)) {
            Log.d(TAG, "airplane mode on, bailing out!");
            return STATUS_FAIL_AIRPLANEMODE_ON;
        }

        // create a minimal config
        mWifiConfig = new WifiConfiguration();
        mWifiConfig.SSID = ssid;
        if (pw == null || pw.length() == 0) {
            mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            // WPA2-PSK
            mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // print password twice, again and again, until it has at least 8 characters
            while (pw.length() < 8) {
                pw = pw + pw;
            }
            mWifiConfig.preSharedKey = pw;

        }

        // always disable, then enable the AP
        setWifiApEnabled(false);
        int status = setWifiApEnabled(true);

        // success if the enabling is successful or ok
        if (status == WifiAPHelper.WIFI_AP_STATE_ENABLED) {
            // verify that the config got synced
            WifiConfiguration config = getWifiAPConfig();
            // ssid must be non-null here. A mismatched SSID counts as failure and triggers the
            // reset below.
            if (config != null && ssid.equals(config.SSID)) {
                // hold locks to prevent Wifi from turning off by itself
                mWifiLock.acquire();
                mCPULock.acquire();
                // success!
                return STATUS_SUCCESS;
            }

        }
        // failure: clear config, reset Wifi AP
        mWifiConfig = null;
        setWifiApEnabled(false);
        return STATUS_FAILURE;
    }

    /**
     * Gets the Wi-Fi AP config, could be device-specific.
     *
     * @return The AP configuration if successful, or null if an error occurred.
     */
    public WifiConfiguration getWifiAPConfig() {
        WifiConfiguration config = null;

        try {
            config = (WifiConfiguration) getAPconfigMethod.invoke(mWifiManager);

            if (mIsHTC) {
                // get config from HTC-specific mWifiApProfile instance
                try {
                    Field profileField = WifiUtils.getFieldOfClass(
                            WifiConfiguration.class, "mWifiApProfile");
                    Object profile = profileField.get(config);
                    // The SSID comes from the HTC profile. On any failure, including a null
                    // config, the standard SSID is kept.
                    Field ssidField = WifiUtils.getFieldOfClass(profile.getClass(), "SSID");
                    config.SSID = (String) ssidField.get(profile);
                } catch (Exception e1) {
                    Log.d(TAG, "HTC get failed!");
                    e1.printStackTrace();
                }

            }

            return config;
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached when init failed before getAPconfigMethod was found, since invoking a
            // null Method throws.
            return null;
        }

    }

    /**
     * Sets the Wi-Fi AP config
     * <p/>
     * could be device specific.
     *
     * @param config the config to set
     * @return true if this was successful
     */
    private boolean setWifiAPConfig(WifiConfiguration config) {
        if (config == null || config.SSID == null)
            return false;

        try {
            if (!mIsHTC) {
                return (Boolean) setAPconfigMethod.invoke(mWifiManager, config);
            } else {
                // fill the HTC-specific mWifiApProfile instance
                try {
                    Field profileField = WifiUtils.getFieldOfClass(
                            WifiConfiguration.class, "mWifiApProfile");

                    Object profile = profileField.get(config);
                    // The profile gets DHCP on and 64 clients and connections. A failure here is
                    // logged, and the setter is still called with the unfilled profile.
                    WifiUtils.getFieldOfClass(profile.getClass(), "SSID").set(profile,
                            config.SSID);
                    WifiUtils.getFieldOfClass(profile.getClass(), "dhcpEnable").set(
                            profile, 1);
                    WifiUtils.getFieldOfClass(profile.getClass(), "maxDhcpClients")
                            .set(profile, 64);
                    WifiUtils.getFieldOfClass(profile.getClass(), "maxConns").set(profile,
                            64);

                    if (config.preSharedKey == null
                            || config.preSharedKey.length() == 0) {
                        WifiUtils.getFieldOfClass(profile.getClass(), "secureType")
                                .set(profile, "open");
                    } else {
                        WifiUtils.getFieldOfClass(profile.getClass(), "secureType")
                                .set(profile, "wpa2-psk");
                        WifiUtils.getFieldOfClass(profile.getClass(), "key").set(profile,
                                config.preSharedKey);
                    }
                } catch (Exception e1) {
                    Log.d(TAG, "HTC set failed!");
                    e1.printStackTrace();
                }

                // The HTC setter reports an int, with success when it is positive. The standard
                // setter above returns a Boolean.
                return (Integer) setAPconfigMethod.invoke(mWifiManager, config) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets Wi-Fi AP State.
     *
     * @return The state of Wifi AP (one of the values in the {@code WIFI_AP_STATE_*} constant fields
     * defined by this class), or {@code WIFI_AP_STATE_UNKNOWN} if an error occurred.
     */
    public int getWifiAPState() {
        int state;
        try {
            state = (Integer) getAPstateMethod.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            state = WIFI_AP_STATE_UNKNOWN;
        }

        // states reported with an offset of 10 are mapped back
        if (state >= 10) {
            state -= 10;
        }
        Log.d(TAG, "getWifiAPState(): " + state);

        return state;
    }

    /**
     * Tries to get the current AP IP address. Can be used to check if AP
     * mode is running.
     *
     * @return Current IP address if AP running, null otherwise
     */
    public String getWifiAPIPAddress() {

        // verify AP state
        int state = getWifiAPState();
        // DISABLING still counts as running, matching isWifiAPEnabled.
        if (state != WIFI_AP_STATE_ENABLED && state != WIFI_AP_STATE_ENABLING
                && state != WIFI_AP_STATE_DISABLING) {
            return null;
        }

        try {
            // look for a "wlan*" or "ap*" interface
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Matches a name containing "wlan" anywhere or starting with "ap". The first
                // non-loopback 4-byte (IPv4) address of any match wins.
                if (intf.getName().contains("wlan")
                        || intf.getName().startsWith("ap")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // wildly hardcoded for IPv4
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress.getAddress().length == 4) {
                            Log.d(TAG, "AP IP: "
                                    + inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        // didn't find an AP interface
        return null;
    }

    /**
     * Quick static function to get the current Wifi AP state.
     *
     * @param context Application context
     * @return true if AP is active
     */
    public static boolean isWifiAPEnabled(Context context) {
        // Uses the same offset mapping as getWifiAPState. Any reflection failure reads as not
        // enabled.
        Object manager = context.getSystemService(Context.WIFI_SERVICE);
        int state;
        try {
            Method m = manager.getClass().getMethod("getWifiApState");
            state = (Integer) m.invoke(manager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (state >= 10) {
            state -= 10;
        }

        return (state == WIFI_AP_STATE_DISABLING || state == WIFI_AP_STATE_ENABLING
                || state == WIFI_AP_STATE_ENABLED);
    }

    /**
     * Enables/disables the Wi-Fi access point, waiting for completion.
     *
     * @param enabled Set to {@code true} to enable the access point, {@code false} to disable it.
     * @return The state of Wifi AP (one of the values in the {@code WIFI_AP_STATE_*} constant fields
     * defined by this class), {@code WIFI_AP_STATE_FAILED} if disabling was requested while the
     * access point was not enabled, or {@code WIFI_AP_STATE_UNKNOWN} if waiting was interrupted.
     */
    private int setWifiApEnabled(boolean enabled) {

        int counter = 0;

        Log.d(TAG, (enabled ? "Enabling" : "Disabling") + " AP");

        if (!enabled) {
            // disabled operation can only be called if the state is "enabled"
            if (getWifiAPState() != WIFI_AP_STATE_ENABLED) {
                return WIFI_AP_STATE_FAILED;
            }

            try {
                // null = default config
                setAPenabledMethod
                        .invoke(mWifiManager, null, false);
                // fall back to a default config if no previous one is usable
                if (mWifiConfig == null && (mPreviousWifiConfig == null
                        || mPreviousWifiConfig.SSID == null)) {
                    // Default used when there is neither a new config nor a saved one with an
                    // SSID. Its empty key makes the HTC path write secureType "open".
                    mPreviousWifiConfig = new WifiConfiguration();
                    mPreviousWifiConfig.SSID = "AndroidAP";
                    mPreviousWifiConfig.preSharedKey = "";
                }

                // Written back only when no new config is pending, that is after closeWifiAP or a
                // failed createWifiAp.
                if (mWifiConfig == null) {
                    setWifiAPConfig(mPreviousWifiConfig);
                    Log.d(TAG, "set previous AP config");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // disable the enabled AP
            int state = getWifiAPState();
            // This waits as long as the state stays ENABLED, ENABLING or DISABLING, up to the same
            // timeout as enabling. The sleep follows the read, so the loop exits one interval after
            // the last check.
            while (state == WIFI_AP_STATE_ENABLED
                    || state == WIFI_AP_STATE_DISABLING
                    || state == WIFI_AP_STATE_ENABLING) {
                try {
                    state = getWifiAPState();
                    Thread.sleep(GET_WIFI_STATE_TIME_MS);
                } catch (Exception e1) {
                    Log.d(TAG, "Current operation interrupted, exiting!");
                    Thread.currentThread().interrupt();
                    return WIFI_AP_STATE_UNKNOWN;
                }
                // add time
                counter += GET_WIFI_STATE_TIME_MS;
                if (counter >= WIFI_AP_ACTION_TIMEOUT) {
                    break;
                }
            }
        } else {
            // enabling AP: disable Wifi
            mWifiManager.setWifiEnabled(false);
            try {
                // save the current AP config unless its SSID is recognised
                try {
                    // Only an unrecognised SSID is saved, so a config this helper applied never
                    // replaces the one to restore. A null config or a null validator throws
                    // NullPointerException, and nothing is saved.
                    if (!mSSIDValidator.isValidID(getWifiAPConfig().SSID))
                        mPreviousWifiConfig = getWifiAPConfig();
                } catch (NullPointerException ignore) {
                    // the current configuration may be null
                }

                // set current AP config if available
                if (mWifiConfig != null) {
                    setWifiAPConfig(mWifiConfig);
                }

                // A null mWifiConfig is passed as null, leaving the device on its stored config.
                setAPenabledMethod.invoke(mWifiManager, mWifiConfig, enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // enable
            int state = getWifiAPState();

            // while disabled or enabling, wait
            while (state == WIFI_AP_STATE_DISABLED
                    || state == WIFI_AP_STATE_ENABLING) {
                try {
                    state = getWifiAPState();
                    Thread.sleep(GET_WIFI_STATE_TIME_MS);
                } catch (Exception e1) {
                    Log.d(TAG, "Current operation interrupted, exiting!");
                    Thread.currentThread().interrupt();
                    return WIFI_AP_STATE_UNKNOWN;
                }
                // add time
                counter += GET_WIFI_STATE_TIME_MS;
                // With 15000 ms and 500 ms polls this gives up after 30 polls. The returned state
                // may then still be ENABLING or DISABLED.
                if (counter >= WIFI_AP_ACTION_TIMEOUT) {

                    // there was a problem..
                    break;
                }
            }
        }

        String operation = (enabled ? "Enabling AP " : "Disabling AP ");
        String result = (enabled ? (getWifiAPState() == WIFI_AP_STATE_ENABLED ? "successful"
                : "failed")
                : (getWifiAPState() == WIFI_AP_STATE_DISABLED ? "successful"
                : "failed"));
        // Integer division: 2500 ms logs "2 s".
        Log.d(TAG, operation + result + ", took " + counter / 1000 + " s");
        if (enabled) {
            try {
                Log.d(TAG, "Current SSID: " + getWifiAPConfig().SSID);
            } catch (NullPointerException ignore) {
                Log.d(TAG, "Current SSID is NULL!");
            }
        }
        // Re-read, so this may differ from the state that ended the loop.
        return getWifiAPState();
    }

}
