/*
 * Tracks a one-time share reward in the default shared preferences: a flag saying the reward was
 * earned, the moment it was earned, and a switch that disables the feature. Every public method
 * first calls firstTime, which writes explicit defaults once, guarded by its own marker key.
 * setShare stores the reward time only while the feature is enabled and no reward is active; reset
 * clears the flag so a later setShare stores a new time. getTime splits the stored time into
 * calendar fields, and CountDown combines getTime, getDisable and getShareActive to report whether
 * a given span since the share has run out.
 */
package net.sytaza.androidutils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class ShareReward
{
	public static final String DATE_MIN = "dateMin";
	
	public static final String DATE_HOUR = "dateHour";
	
	public static final String DATE_DAY = "dateDay";
	
	public static final String DATE_MONTH = "dateMonth";
	
	public static final String DATE_YEAR = "dateYear";
	
	public static final String DATE_NONE = "dateNone";
	
	public static final String DATE_LONG = "dateLong";
	
	/**
	 * Status codes used both as int results and as the RETURN_BUNDLE entry of CountDown;
	 * RETURN_EXTRA holds the remaining units when that entry is RETURN_SUCCESS.
	 */
	public static final int RETURN_NOT_SHARED = 4;
	
	public static final String RETURN_BUNDLE = "returnBundle";
	
	public static final String RETURN_EXTRA = "returnExtra";
	
	public static final int RETURN_DISABLED = 2;
	
	public static final int RETURN_SHARED = 3;
	
	public static final int RETURN_SUCCESS = 1;
	
	public static final int RETURN_UNSUCCESSFUL = 6;
	
	public static final int RETURN_TIMES_OUT = 5;
	
	/**
	 * Unit selectors for CountDown; any other value gives RETURN_UNSUCCESSFUL.
	 */
	public static final int FLAG_MIN = 1;
	public static final int FLAG_HOUR = 2;
	public static final int FLAG_DAY = 3;
	public static final int FLAG_MONTH = 4;											
	public static final int FLAG_YEAR = 5;

	/**
	 * Marker key read as a boolean: once firstTime has set it true, the defaults are never written
	 * again.
	 */
	private static final String FIRST_TIME_DATE = "firstTimeDate";
	private static final String SHARE_DATE = "shareDate";
	private static final String SHARE_REWARD = "shareReward";
	private static final String SHARE_DISABLED = "sharedDisabled";
	
	public static int setShare(Activity activity)
	{
		ShareReward.firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		// The disabled check comes first, so a disabled feature returns RETURN_DISABLED even when
		// a reward was already stored.
		if(!prefs.getBoolean(SHARE_DISABLED, false))
		{
			// An active reward keeps its original time; calling again returns RETURN_SHARED
			// without touching SHARE_DATE.
			if(!prefs.getBoolean(SHARE_REWARD, false))
			{
				Date today = new Date();
				editor.putLong(SHARE_DATE, today.getTime());
				editor.putBoolean(SHARE_REWARD, true);
				editor.commit();
				return RETURN_SUCCESS;
			}else
			{
				return RETURN_SHARED;
			}
		}else
		{
			return RETURN_DISABLED;
		}
	}

	private static void firstTime(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!prefs.getBoolean(FIRST_TIME_DATE, false))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(FIRST_TIME_DATE, true);
			editor.putBoolean(SHARE_DISABLED, false);
			editor.putBoolean(SHARE_REWARD, false);
			editor.putLong(SHARE_DATE, 0);
			editor.commit();
		}
	}
	
	public static Bundle getTime(Activity activity)
	{
		firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Bundle returnBundle = new Bundle();
		
		if(prefs.getBoolean(SHARE_REWARD, false))
		{
			long dateLong = prefs.getLong(SHARE_DATE, 0);
			// SHARE_DATE starts at 0 from firstTime, so a non-positive value means no usable time
			// and DATE_NONE is set true.
			if(dateLong > 0)
			{
				returnBundle.putBoolean(DATE_NONE, false);
				Date date = new Date(dateLong);
				// Fields use the default time zone; DATE_MONTH is Calendar's zero-based month, so
				// January is 0.
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				returnBundle.putLong(DATE_YEAR, cal.get(Calendar.YEAR));
				returnBundle.putLong(DATE_MONTH, cal.get(Calendar.MONTH));
				returnBundle.putLong(DATE_DAY, cal.get(Calendar.DAY_OF_MONTH));
				returnBundle.putLong(DATE_HOUR, cal.get(Calendar.HOUR_OF_DAY));
				returnBundle.putLong(DATE_MIN, cal.get(Calendar.MINUTE));
				returnBundle.putLong(DATE_LONG, dateLong);
			}else
			{
				returnBundle.putBoolean(DATE_NONE, true);
			}
		}else
		{
			returnBundle.putBoolean(DATE_NONE, true);
		}
		return returnBundle;
	}
	
	public static int reset(Activity activity)
	{
		firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(!prefs.getBoolean(SHARE_DISABLED, false))
		{
			SharedPreferences.Editor editor = prefs.edit();
			// Only the flag is cleared; SHARE_DATE keeps the old time until the next setShare
			// overwrites it.
			editor.putBoolean(SHARE_REWARD, false);
			editor.commit();
			return RETURN_SUCCESS;	
		}
		else
		{
			return RETURN_DISABLED;
		}
	}
	
	public static int getShareActive(Activity activity)
	{
		firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(!prefs.getBoolean(SHARE_DISABLED, false))
		{
			if(prefs.getBoolean(SHARE_REWARD, false)) return RETURN_SHARED;
			else return RETURN_NOT_SHARED;
		}else
		{
			return RETURN_DISABLED;
		}
	}

	public static void setDisable(Activity activity, boolean disabled)
	{
		firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		// Written whatever the reward state is; a stored reward and its time survive a disable and
		// are reported again once the feature is enabled.
		editor.putBoolean(SHARE_DISABLED, disabled);
		editor.commit();
	}

	public static boolean getDisable(Activity activity){
		firstTime(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(prefs.getBoolean(SHARE_DISABLED, false))
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public static Bundle CountDown(Activity activity, int timespan, int flag)
	{
		Bundle timeBundle = ShareReward.getTime(activity);
		Bundle returnBundle = new Bundle();
		
		if(!ShareReward.getDisable(activity))
		{
			if(ShareReward.getShareActive(activity) == RETURN_SHARED)
			{
				if(!timeBundle.getBoolean(DATE_NONE))
				{
					long timeNow = new Date().getTime();
					// Elapsed milliseconds since the share; each case below divides by its unit
					// and truncates toward zero.
					long difference = timeNow - timeBundle.getLong(DATE_LONG);
					
					long difMin;
					long difHour;
					long difDay;
					long difMonth;
					long difYear;
					
					// Example with FLAG_HOUR and timespan 24: 30 hours elapsed gives difHour 30 >
					// 24, so RETURN_TIMES_OUT; 5 h 59 min elapsed gives difHour 5, RETURN_SUCCESS
					// and RETURN_EXTRA 19. Elapsed time equal to timespan still counts as success
					// with 0 left.
					switch(flag)
					{
						case FLAG_MIN:
							difMin = difference / (1000*60);
							if(difMin > timespan)
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_TIMES_OUT);
							}else
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_SUCCESS);
								returnBundle.putLong(RETURN_EXTRA, timespan - difMin);
							}
						break;
						
						case FLAG_HOUR:
							difHour = difference / (1000 * 60 * 60);
							if(difHour > timespan)
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_TIMES_OUT);
							}else
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_SUCCESS);
								returnBundle.putLong(RETURN_EXTRA, timespan - difHour);
							}
						break;
						
						case FLAG_DAY:
							// A day is 86,400,000 ms, which fits in int; the month and year
							// divisors exceed int range and so start from long literals.
							difDay = difference / (1000 * 60 * 60 * 24);
							if(difDay > timespan)
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_TIMES_OUT);
							}else
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_SUCCESS);
								returnBundle.putLong(RETURN_EXTRA, timespan - difDay);
							}
						break;
						
						case FLAG_MONTH:
							// a month counts as 31 days
							difMonth = difference / (31L * 1000 * 60 * 60 * 24);
							if(difMonth > timespan)
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_TIMES_OUT);
							}else
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_SUCCESS);
								returnBundle.putLong(RETURN_EXTRA, timespan - difMonth);
							}
						break;
						
						case FLAG_YEAR:
							// A year counts as 365 days.
							difYear = difference / (365L * 1000 * 60 * 60 * 24);
							if(difYear > timespan)
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_TIMES_OUT);
							}else
							{
								returnBundle.putInt(RETURN_BUNDLE, RETURN_SUCCESS);
								returnBundle.putLong(RETURN_EXTRA, timespan - difYear);
							}
						break;
						
						default:
							returnBundle.putInt(RETURN_BUNDLE, RETURN_UNSUCCESSFUL);
						break;
					}
				}else
				{
					// An active flag with no usable stored time, such as SHARE_DATE still 0, is
					// reported as RETURN_UNSUCCESSFUL.
					returnBundle.putInt(RETURN_BUNDLE, RETURN_UNSUCCESSFUL);
				}
			}else
			{
				returnBundle.putInt(RETURN_BUNDLE, RETURN_NOT_SHARED);
			}
		}else
		{
			returnBundle.putInt(RETURN_BUNDLE, RETURN_DISABLED);
		}
		return returnBundle;
	}
}
