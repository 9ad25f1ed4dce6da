/*
 * Checks three utilities under Robolectric: typed shared preferences and byte conversion, the
 * share-reward state kept in the default shared preferences, and the process-wide event bus. Each
 * test starts with fresh application preferences, so the first reads see the defaults.
 */
package net.sytaza.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.sytaza.androidutils.bus.ScopedBusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void mixedStuffKeepsTypedPreferencesAndConvertsBytes() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the start count reads 0.
        assertEquals(0, MixedStuffHandling.getAppStartCount(context));
        MixedStuffHandling.setAppStartCount(context, 3);
        assertEquals(3, MixedStuffHandling.getAppStartCount(context));

        assertTrue(MixedStuffHandling.setShared(context, "int", 7));
        assertTrue(MixedStuffHandling.setShared(context, "bool", true));
        assertTrue(MixedStuffHandling.setShared(context, "float", 1.5f));
        assertTrue(MixedStuffHandling.setShared(context, "string", "s"));
        assertTrue(MixedStuffHandling.setShared(context, "long", 8L));
        // Double has no matching preference type, so it is refused and nothing is stored;
        // getShared then gives null.
        assertFalse(MixedStuffHandling.setShared(context, "double", 2.0));
        // getShared returns the value boxed as the type it was stored with, so 7 compares equal
        // only as an Integer.
        assertEquals(7, MixedStuffHandling.getShared(context, "int"));
        assertEquals(true, MixedStuffHandling.getShared(context, "bool"));
        assertEquals(1.5f, MixedStuffHandling.getShared(context, "float"));
        assertEquals("s", MixedStuffHandling.getShared(context, "string"));
        assertEquals(8L, MixedStuffHandling.getShared(context, "long"));
        assertNull(MixedStuffHandling.getShared(context, "double"));

        // Each input is one and a half of its unit, and the result comes back as the whole number
        // 1.
        assertEquals(1, MixedStuffHandling.byteconverter(1_500L, MixedStuffHandling.CONV_KB));
        assertEquals(1, MixedStuffHandling.byteconverter(1_500_000L, MixedStuffHandling.CONV_MB));
        assertEquals(1, MixedStuffHandling.byteconverter(1_500_000_000L, MixedStuffHandling.CONV_GB));
        // Unit code 3 yields -1.
        assertEquals(-1, MixedStuffHandling.byteconverter(1L, 3));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain test activity gives back the default, 42, for this attribute id.
        assertEquals(42, MixedStuffHandling.getThemeColors(0x7f7f7f7f, 42, activity));
    }

    @Test
    public void shareRewardRecordsAShareUntilResetOrDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before any share, nothing is recorded: no active share, DATE_NONE set in getTime's
        // bundle, and CountDown reports not shared.
        assertEquals(ShareReward.RETURN_NOT_SHARED, ShareReward.getShareActive(activity));
        assertTrue(ShareReward.getTime(activity).getBoolean(ShareReward.DATE_NONE));
        assertEquals(ShareReward.RETURN_NOT_SHARED, ShareReward.CountDown(activity, 2, ShareReward.FLAG_HOUR).getInt(ShareReward.RETURN_BUNDLE));

        // The first share is recorded; a second call while one is active returns RETURN_SHARED.
        assertEquals(ShareReward.RETURN_SUCCESS, ShareReward.setShare(activity));
        assertEquals(ShareReward.RETURN_SHARED, ShareReward.setShare(activity));
        assertEquals(ShareReward.RETURN_SHARED, ShareReward.getShareActive(activity));
        assertFalse(ShareReward.getTime(activity).getBoolean(ShareReward.DATE_NONE));
        // Right after sharing, a two-hour count-down succeeds and its RETURN_EXTRA holds 2.
        Bundle countDown = ShareReward.CountDown(activity, 2, ShareReward.FLAG_HOUR);
        assertEquals(ShareReward.RETURN_SUCCESS, countDown.getInt(ShareReward.RETURN_BUNDLE));
        assertEquals(2, countDown.getLong(ShareReward.RETURN_EXTRA));
        // Flag 9 gives RETURN_UNSUCCESSFUL.
        assertEquals(ShareReward.RETURN_UNSUCCESSFUL, ShareReward.CountDown(activity, 2, 9).getInt(ShareReward.RETURN_BUNDLE));

        // three hours ago: a count-down of two hours has run out
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("shareDate", System.currentTimeMillis() - 3 * 3600 * 1000L).commit();
        // With the stored "shareDate" moved three hours back, the two-hour count-down reports that
        // it has run out.
        assertEquals(ShareReward.RETURN_TIMES_OUT, ShareReward.CountDown(activity, 2, ShareReward.FLAG_HOUR).getInt(ShareReward.RETURN_BUNDLE));

        // Reset clears the share, and the state goes back to not shared.
        assertEquals(ShareReward.RETURN_SUCCESS, ShareReward.reset(activity));
        assertEquals(ShareReward.RETURN_NOT_SHARED, ShareReward.getShareActive(activity));

        // Once disabled, setShare, reset and CountDown all report RETURN_DISABLED, whatever flag
        // is passed.
        ShareReward.setDisable(activity, true);
        assertTrue(ShareReward.getDisable(activity));
        assertEquals(ShareReward.RETURN_DISABLED, ShareReward.setShare(activity));
        assertEquals(ShareReward.RETURN_DISABLED, ShareReward.reset(activity));
        assertEquals(ShareReward.RETURN_DISABLED, ShareReward.CountDown(activity, 2, ShareReward.FLAG_DAY).getInt(ShareReward.RETURN_BUNDLE));
    }

    public static class Listener {
        final List<String> mEvents = new ArrayList<>();

        @Subscribe public void onEvent(String event) {
            mEvents.add(event);
        }
    }

    @Test
    public void theSharedBusDeliversToRegisteredObjectsOnly() {
        Listener listener = new Listener();
        ScopedBusProvider.getInstance().register(listener);
        ScopedBusProvider.getInstance().post("first");
        // The bus is a singleton shared across tests; after unregistering, the second post must
        // not reach the listener.
        ScopedBusProvider.getInstance().unregister(listener);
        ScopedBusProvider.getInstance().post("second");
        assertEquals(1, listener.mEvents.size());
        assertEquals("first", listener.mEvents.get(0));
    }
}
