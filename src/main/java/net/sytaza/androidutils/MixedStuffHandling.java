/*
 * Groups unrelated static Android helpers: an app start counter and typed values kept in the
 * default shared preferences, theme attribute lookup, decimal byte-unit conversion, hiding the
 * current task from the recents screen, and a delayed relaunch that ends the process. The methods
 * share no state beyond the default preferences file, so getAppStartCount and getShared read what
 * setAppStartCount and setShared wrote, and each of those writes commits synchronously before
 * returning.
 */
package net.sytaza.androidutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import java.util.List;
import java.util.Map;

public class MixedStuffHandling
{
	/**
	 * Preference key for the start counter; getAppStartCount returns 0 until setAppStartCount has
	 * stored a value.
	 */
	private static final String PREFS_APPSTARTCOUNT = "appStartCount";
	/**
	 * Unit selectors for byteconverter; any other value makes it return -1.
	 */
	public static final int CONV_KB = 0;
	public static final int CONV_MB = 1;
	public static final int CONV_GB = 2;

	public static int getAppStartCount(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(PREFS_APPSTARTCOUNT, 0);
	}

	public static void setAppStartCount(Context context, int newCounts)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_APPSTARTCOUNT, newCounts);
		editor.commit();
	}

	public static int getThemeColors(int attribute , int defaultColor , Context context)
	{
		TypedValue tv = new TypedValue();
		// With resolveRefs true, attribute references are followed to the final value, so tv.data
		// holds the colour when the attribute points at a colour resource; an attribute that does
		// not resolve yields defaultColor.
		if(context.getTheme().resolveAttribute(attribute, tv, true))
		{
			return tv.data;
		}else
		{
			return defaultColor;
		}
	}
	
	public static boolean setShared(Context context , String key , Object value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only Integer, Boolean, Float, String and Long are written; any other type, or null,
		// returns false and leaves the preferences unchanged.
		if(value instanceof Integer)
		{
			editor.putInt(key, (Integer)value);	
		}else if(value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}else if(value instanceof Float)
		{
			editor.putFloat(key, (Float) value);
		}else if(value instanceof String)
		{
			editor.putString(key, (String) value);
		}else if(value instanceof Long)
		{
			editor.putLong(key, (Long) value);
		}else
		{
			return false;
		}
		return editor.commit();
	}
	
	public static Object getShared(Context context , String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reading through getAll returns the stored value whatever its type; a missing key gives
		// null, and callers must cast the result themselves.
		Map<String, ?> returnMap = prefs.getAll();
		return returnMap.get(key);
	}
	
	public static long byteconverter(long bytes , int convTo)
	{
		// Units are decimal and each division truncates, so 1,500,000 bytes gives 1500 for
		// CONV_KB, 1 for CONV_MB and 0 for CONV_GB; negative input also comes out as 0.
		long kb = bytes / 1000;
		long mb = kb / 1000;
		long gb = mb / 1000;
		
		if(convTo == CONV_KB)
		{
			return (kb > 0 ? kb : 0);
		}else if(convTo == CONV_MB)
		{
			return (mb > 0 ? mb : 0);
		}
		else if(convTo == CONV_GB)
		{
			return (gb > 0 ? gb : 0);
		}
		
		return -1;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setExcludeFromRecents(Activity activity, boolean excluded)
	{
		// getAppTasks and AppTask exist only from Lollipop on, so on older versions the call does
		// nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.AppTask> taskList = am.getAppTasks();
				int selfTaskId = activity.getTaskId();
				for(int i = 0; i < taskList.size(); i++)
				{
					ActivityManager.AppTask appTask = taskList.get(i);
					// Only the task whose id matches the activity's own task is changed; the inner
					// catch keeps a failure there from ending the loop.
					if(appTask.getTaskInfo().id == selfTaskId)
					{
						try
						{
							appTask.setExcludeFromRecents(excluded);
							Log.d(activity.getLocalClassName(), "excluded from Recents: " + excluded);
						}
						catch(RuntimeException e)
						{
							Log.e(activity.getLocalClassName(), "RuntimeException when excluding task from recents.", e);
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e(activity.getLocalClassName(), "Exception when excluding task from recents.", e);
			}
		}
	}

	public static void restartApp(Context context, int millisec, int exitCode)
	{
		// The alarm must be set before System.exit because exit never returns; with millisec 2000
		// the package's launch intent fires about two seconds after the process ends, measured in
		// wall-clock RTC time.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + millisec, pendingIntent);
		System.exit(exitCode);
	}
}
