package com.bralavia.clock.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralavia.clock.common.Constants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snoozes of the alarm table, kept in the default preferences: the ids under PREF_SNOOZE_IDS and
 * each snooze time in ms under PREF_SNOOZE_TIME followed by the id.
 */
public class Alarms {

	public static void saveSnoozeAlarm(Context context, int id, long time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> ids = new HashSet<String>(prefs.getStringSet(Constants.PREF_SNOOZE_IDS, new HashSet<String>()));
		ids.add(Integer.toString(id));
		prefs.edit().putStringSet(Constants.PREF_SNOOZE_IDS, ids)
				.putLong(Constants.PREF_SNOOZE_TIME + id, time).commit();
	}

	public static void clearSnoozePreference(Context context, int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> ids = new HashSet<String>(prefs.getStringSet(Constants.PREF_SNOOZE_IDS, new HashSet<String>()));
		ids.remove(Integer.toString(id));
		prefs.edit().putStringSet(Constants.PREF_SNOOZE_IDS, ids)
				.remove(Constants.PREF_SNOOZE_TIME + id).commit();
	}

	/**
	 * Saved snoozes: alarm id to snooze time in ms.
	 */
	public static Map<Integer, Long> getSnoozeAlarms(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<Integer, Long> snoozes = new HashMap<Integer, Long>();
		for (String id : prefs.getStringSet(Constants.PREF_SNOOZE_IDS, new HashSet<String>())) {
			snoozes.put(Integer.valueOf(id), prefs.getLong(Constants.PREF_SNOOZE_TIME + id, -1));
		}
		return snoozes;
	}
}
