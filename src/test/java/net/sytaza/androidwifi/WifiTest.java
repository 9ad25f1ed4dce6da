/*
 * Exercises the Wi-Fi station and access-point helpers and WifiUtils under Robolectric. Station
 * tests arrange the shadow WifiManager's configured networks, scan results and connection info. A
 * second thread runs the blocking association while the test switches the connection. Access-point
 * tests install APWifiManager as the application's Wi-Fi service, so the helper's calls reach its
 * fields, which the test sets to force each outcome.
 */
package net.sytaza.androidwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Accepts any SSID beginning with "Box" and rejects null, so "Other" in the scan results is
     * never a candidate.
     */
    private final SSIDValidatorInterface mValidator = new SSIDValidatorInterface() {
        @Override public boolean isValidID(String ssid) {
            return ssid != null && ssid.startsWith("Box");
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    private static WifiInfo connection(String ssid, int networkId) {
        // A connection in state COMPLETED with the given SSID and network id, for
        // setConnectionInfo.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    @Test
    public void stationAssociatesAndDisassociates() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // The shadow assigns the id; the home network is then set as the current connection.
        int homeId = mWifiManager.addNetwork(home);
        shadowOf(mWifiManager).setConnectionInfo(connection("Home", homeId));
        ScanResult box = new ScanResult();
        box.SSID = "Box-1";
        ScanResult other = new ScanResult();
        other.SSID = "Other";
        // Box-1 comes second, after a network the validator rejects.
        shadowOf(mWifiManager).setScanResults(Arrays.asList(other, box));

        final WifiStationHelper helper = new WifiStationHelper(mContext, mValidator);
        assertEquals("Home", helper.getCurrentSSID());
        // The association blocks while it waits for the connection to change, so it runs on a
        // second thread.
        FutureTask<String> associating = new FutureTask<>(new Callable<String>() {
            @Override public String call() {
                return helper.associateWithSSIDSubstring("Box", "pw", false, 5);
            }
        });
        new Thread(associating).start();
        // once the helper has asked to connect, the device joins the network that it added
        while (!ShadowLog.getLogsForTag("WifiStationHelper").toString().contains("current conn's SSID")) Thread.sleep(10);
        // homeId + 1 is the id the shadow gave the Box network that the helper added, so the
        // helper sees its own network connected.
        shadowOf(mWifiManager).setConnectionInfo(connection("Box-1", homeId + 1));
        // The future returns the joined SSID; the ten-second limit keeps a stuck helper from
        // hanging the test.
        assertEquals("Box-1", associating.get(10, TimeUnit.SECONDS));
        assertEquals("Box-1", helper.getCurrentSSID());

        // a device merges the helper's priority update into the home network; Robolectric's
        // replaces it and so loses the SSID that reconnecting needs
        home.networkId = homeId;
        mWifiManager.updateNetwork(home);
        // Disassociating removes the Box network, leaving only home, and re-enables home as the
        // last enabled network.
        assertTrue(helper.disassociate());
        assertEquals(1, mWifiManager.getConfiguredNetworks().size());
        assertEquals(homeId, (int) shadowOf(mWifiManager).getLastEnabledNetwork().first);

        // No scanned SSID contains "Nowhere", so the helper returns null.
        assertNull(helper.associateWithSSIDSubstring("Nowhere", null, false, 1));
    }

    /** A device whose WifiManager has the hidden access-point API; states come with an offset of 10. */
    public static class APWifiManager extends WifiManager {
        /**
         * helper.getWifiAPState reports these states without the offset, as the asserts below
         * show.
         */
        int mAPState = 10 + WifiAPHelper.WIFI_AP_STATE_DISABLED;
        WifiConfiguration mAPConfig;
        /**
         * When set, setWifiApEnabled refuses every change, so the access point stays as it is.
         */
        boolean mStuckEnabled;

        public APWifiManager(Context context) {
            super(context, null, Looper.getMainLooper());
        }

        // the constructor asks the Wi-Fi service, which this device doesn't have
        @Override public int getVerboseLoggingLevel() { return 0; }
        @Override public int getWifiApState() { return mAPState; }
        @Override public WifiConfiguration getWifiApConfiguration() { return mAPConfig; }
        @Override public boolean setWifiApConfiguration(WifiConfiguration config) {
            mAPConfig = config;
            return true;
        }

        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            // A null config keeps the stored one, so a call without a config switches the access
            // point only.
            if (config != null) mAPConfig = config;
            if (mStuckEnabled) return false;
            mAPState = 10 + (enabled ? WifiAPHelper.WIFI_AP_STATE_ENABLED : WifiAPHelper.WIFI_AP_STATE_DISABLED);
            return true;
        }
    }

    @Test
    public void accessPointIsCreatedAndClosedRestoringThePreviousConfig() throws Exception {
        APWifiManager device = new APWifiManager(mContext);
        // The hotspot config in place before the test, which closeWifiAP(true) must bring back.
        device.mAPConfig = new WifiConfiguration();
        device.mAPConfig.SSID = "MyHotspot";
        // From here on, mContext's Wi-Fi service is this device, so the helper is built after the
        // swap.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE, device);
        WifiAPHelper helper = new WifiAPHelper(mContext, mValidator);

        assertEquals(WifiAPHelper.STATUS_SUCCESS, helper.createWifiAp("Box-AP", "pw"));
        assertEquals("Box-AP", helper.getWifiAPConfig().SSID);
        // A two-character password comes back repeated to eight characters, "pwpwpwpw".
        assertEquals("pwpwpwpw", helper.getWifiAPConfig().preSharedKey);
        assertEquals(WifiAPHelper.WIFI_AP_STATE_ENABLED, helper.getWifiAPState());
        assertTrue(WifiAPHelper.isWifiAPEnabled(mContext));
        // Station Wi-Fi is off while the access point runs, and closeWifiAP(true) turns it back
        // on.
        assertFalse(device.isWifiEnabled());

        assertEquals(WifiAPHelper.STATUS_SUCCESS, helper.closeWifiAP(true));
        assertEquals("MyHotspot", helper.getWifiAPConfig().SSID);
        assertFalse(WifiAPHelper.isWifiAPEnabled(mContext));
        // With the access point closed, there is no address.
        assertNull(helper.getWifiAPIPAddress());
        assertTrue(device.isWifiEnabled());

        // an access point that stays on: closing gives up after its time-out
        assertEquals(WifiAPHelper.STATUS_SUCCESS, helper.createWifiAp("Box-AP", "password"));
        // From now on, the access point can't be switched off.
        device.mStuckEnabled = true;
        FutureTask<Integer> close = new FutureTask<>(new Callable<Integer>() {
            @Override public Integer call() {
                return helper.closeWifiAP(false);
            }
        });
        new Thread(close).start();
        // Closing runs on its own thread and ends with STATUS_FAILURE once the helper's time-out
        // passes; the 30 seconds only bound the wait.
        assertEquals(WifiAPHelper.STATUS_FAILURE, (int) close.get(30, TimeUnit.SECONDS));

        Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // With airplane mode on, creation is refused with its own status.
        assertEquals(WifiAPHelper.STATUS_FAIL_AIRPLANEMODE_ON, helper.createWifiAp("Box-AP", null));
    }

    @Test
    public void accessPointWithoutTheHiddenAPIReportsInitFailed() {
        // mContext still has Robolectric's own WifiManager, which lacks the access-point methods,
        // so both calls report an init failure.
        WifiAPHelper helper = new WifiAPHelper(mContext, mValidator);
        assertEquals(WifiAPHelper.STATUS_INIT_FAILED, helper.createWifiAp("Box-AP", "password"));
        assertEquals(WifiAPHelper.STATUS_INIT_FAILED, helper.closeWifiAP(false));
    }

    @Test
    public void wifiCanBeSwitched() {
        // enableWifi returns true when the request is accepted, and the shadow manager then
        // reports the new state.
        assertTrue(WifiStationHelper.enableWifi(mContext, false));
        assertFalse(WifiStationHelper.isWifiEnabled(mContext));
        assertTrue(WifiStationHelper.enableWifi(mContext, true));
        assertTrue(WifiStationHelper.isWifiEnabled(mContext));
    }

    @Test
    public void wifiUtils() {
        assertFalse(WifiUtils.isAirplaneModeOn(mContext));
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertTrue(WifiUtils.isAirplaneModeOn(mContext));

        // The int holds the address low byte first: 0xC0, 0xA8, 0x01 and 0x02 give 192.168.1.2.
        assertEquals("192.168.1.2", WifiUtils.intToInet4Address(0x0201A8C0).getHostAddress());
        // Two lower-case hex digits per byte, with 0xFF read as unsigned.
        assertEquals("0aff", WifiUtils.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("Box", WifiUtils.removeEnclosingQuotes("\"Box\""));
        // Quotes are removed only when both ends have one.
        assertEquals("\"Box", WifiUtils.removeEnclosingQuotes("\"Box"));
        // A level of -60 weighs 0.5; the delta allows for floating-point rounding.
        assertEquals(0.5, WifiUtils.signalLevelToWeight(-60), 1e-9);
    }
}
