package com.bralavia.clock.bean;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralavia.clock.db.WeekDay;
import com.bralavia.clock.service.AlarmServiceBroadcastReciever;

/**
 * One row of the alarm table (db.Database). Sent to AlarmAlertActivity as the "alarm" extra.
 */
public class Alarm implements Parcelable {

	private int mId;
	private boolean mAlarmActive = true;
	// Alarm time in ms
	private long mAlarmTime;
	public int mHour;
	public int mMinute;
	public DaysOfWeek mDaysOfWeek = new DaysOfWeek(0);
	private String mAlarmTonePath = "";
	private boolean mVibrate = true;
	private String mAlarmName = "";
	private boolean mRepeat;

	public Alarm() {
	}

	private Alarm(Parcel in) {
		mId = in.readInt();
		mAlarmActive = in.readInt() == 1;
		mAlarmTime = in.readLong();
		mHour = in.readInt();
		mMinute = in.readInt();
		mDaysOfWeek = new DaysOfWeek(in.readInt());
		mAlarmTonePath = in.readString();
		mVibrate = in.readInt() == 1;
		mAlarmName = in.readString();
		mRepeat = in.readInt() == 1;
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel in) {
			return new Alarm(in);
		}

		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mAlarmActive ? 1 : 0);
		dest.writeLong(mAlarmTime);
		dest.writeInt(mHour);
		dest.writeInt(mMinute);
		dest.writeInt(mDaysOfWeek.getCoded());
		dest.writeString(mAlarmTonePath);
		dest.writeInt(mVibrate ? 1 : 0);
		dest.writeString(mAlarmName);
		dest.writeInt(mRepeat ? 1 : 0);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public boolean getAlarmActive() {
		return mAlarmActive;
	}

	public void setAlarmActive(boolean alarmActive) {
		mAlarmActive = alarmActive;
	}

	public void setAlarmTime(long alarmTime) {
		mAlarmTime = alarmTime;
	}

	public void setAlarmTimeLong(long alarmTime) {
		mAlarmTime = alarmTime;
	}

	public long getAlarmTimeLong() {
		return mAlarmTime;
	}

	/**
	 * The value the table stores in alarm_time.
	 */
	public long getAlarmTimeFromTime() {
		return mAlarmTime;
	}

	public String getAlarmTonePath() {
		return mAlarmTonePath;
	}

	public void setAlarmTonePath(String alarmTonePath) {
		mAlarmTonePath = alarmTonePath;
	}

	public boolean getVibrate() {
		return mVibrate;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	public String getAlarmName() {
		return mAlarmName;
	}

	public void setAlarmName(String alarmName) {
		mAlarmName = alarmName;
	}

	public boolean getRepeat() {
		return mRepeat;
	}

	public void setRepeat(boolean repeat) {
		mRepeat = repeat;
	}

	/**
	 * Drops this alarm's alert. AlarmServiceBroadcastReciever keeps one alert for the whole table,
	 * so it is recomputed: the broadcast arrives after the caller has stored this alarm's change,
	 * and the other alarms stay scheduled.
	 */
	public void cancelAlarm(Context context) {
		context.sendBroadcast(new Intent(context, AlarmServiceBroadcastReciever.class));
	}

	/**
	 * Sets an exact alarm (API 19 and above).
	 */
	public static void setExactAlarm(AlarmManager alarmManager, int type,
			long triggerAtMillis, PendingIntent operation) {
		alarmManager.setExact(type, triggerAtMillis, operation);
	}

	/**
	 * Repeat days as a bit set: bit n is day n of WeekDay (Sunday 0 ... Saturday 6). 0 means the
	 * alarm rings once.
	 */
	public static class DaysOfWeek {

		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public int getCoded() {
			return mDays;
		}

		public void set(@WeekDay int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		public boolean isSet(@WeekDay int day) {
			return (mDays & (1 << day)) != 0;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}
	}
}
