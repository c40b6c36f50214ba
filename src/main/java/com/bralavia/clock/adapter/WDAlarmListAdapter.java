/*
 * Binds each alarm row: the on/off switch, the enabled look, the name, the time as HH:mm, a
 * workday or weekend label for the next ring day, and a "rings in" countdown with its numbers
 * highlighted. Flipping the row's switch saves the new state through WDAlarmManager, reschedules
 * the next alarm and redraws the list, which calls fillItemData again for visible rows. The next
 * ring time comes from NextAlarmCalculator, with repeat-once alarms measured from the current
 * clock and repeating ones from their repeat setting.
 */
package com.bralavia.clock.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.common.CommonAdapter;
import com.bralavia.clock.common.CommonViewHolder;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.NextAlarmCalculator;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.widget.switchbutton.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WDAlarmListAdapter extends CommonAdapter<AlarmData>{
	
	public static boolean updateTime = false;

	public WDAlarmListAdapter(Context context) {
		super(context, R.layout.item_alarm_list);
	
	}

	@Override
	protected void fillItemData(CommonViewHolder viewHolder, final AlarmData itemData, int position) {
		
		ImageView iv = (ImageView) viewHolder.findViewById(R.id.edge);
		
		TextView nameTxt = (TextView) viewHolder.findViewById(R.id.title_name);
		TextView alarmTimeTxt = (TextView) viewHolder.findViewById(R.id.alarm_time);
		final TextView alarmExpireTime = (TextView) viewHolder.findViewById(R.id.alarm_expire_time);
	    TextView alarmWeekOfDay = (TextView) viewHolder.findViewById(R.id.alarm_week_of_day);
		final SwitchButton sbActive = (SwitchButton) viewHolder.findViewById(R.id.sb_active);
		// Attached only after the bound state is set, so it fires for later changes of the switch.
		// The alarm is saved only when its state really changed, but every call reschedules and
		// redraws, which rebinds this row with the new state.
		CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(itemData != null){
					if(itemData.onOff != isChecked){
						itemData.onOff = isChecked;
						WDAlarmManager.UpdateAlarm(mContext.getApplicationContext(), itemData, itemData.alarmId, itemData.onOff);
						
					}
				}
				
				WDAlarmManager.SetNextAlarm(mContext.getApplicationContext());
				
				notifyDataSetChanged();
			}
		};
		
		// Detached while setChecked below restores a recycled row's switch, so binding neither
		// reschedules nor rebinds the list.
		sbActive.setOnCheckedChangeListener(null);
		
		if(itemData != null){
			
			// Enabled state follows onOff so the views can take the layout's on and off looks; the
			// weekday label is dimmed by alpha instead.
			if(itemData.onOff){
				iv.setEnabled(true);
				nameTxt.setEnabled(true);
				alarmTimeTxt.setEnabled(true);
				alarmExpireTime.setEnabled(true);
				
			}else {
				iv.setEnabled(false);
				nameTxt.setEnabled(false);
				alarmTimeTxt.setEnabled(false);
				alarmExpireTime.setEnabled(false);
				
			}
			
			sbActive.setChecked(itemData.onOff);
			sbActive.setOnCheckedChangeListener(changeListener);
			if(itemData.onOff){
				SpannableStringBuilder watchTime = getTimeUntilNextAlarmMessage(mContext, itemData);
				alarmExpireTime.setText(watchTime);
			}else {
				alarmExpireTime.setText(R.string.alarm_is_closed);
			}
			
	      // Recomputes the next ring time the way getFetureAlarm does, to label the day it falls
	      // on: a Saturday or Sunday shows not_work_day, and Monday to Friday shows work_day.
	      Calendar alarmTime ;
	      if (itemData.isAlarmRepeatOnce()) {
	          alarmTime = Calendar.getInstance();
	          alarmTime.setTimeInMillis(System.currentTimeMillis());
	    	  long alarmTimeForRepeatOnceAlarm = NextAlarmCalculator.getAlarmTimeForRepeatOnceAlarm(alarmTime, itemData.getTime().getTime());
	    	  alarmTime.setTimeInMillis(alarmTimeForRepeatOnceAlarm);
	      }else{
	    	  long alarmTimeForRepeatingAlarm = NextAlarmCalculator.getAlarmTimeForRepeatingAlarm(itemData.getTime().getTime(), itemData.getRepeats());
	    	  alarmTime = Calendar.getInstance();
	    	  alarmTime.setTimeInMillis(alarmTimeForRepeatingAlarm);
	      }
	       boolean isWeekend;
	      if (alarmTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY||alarmTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
	    	  isWeekend = true;
	      }else {
	    	  isWeekend = false;
	     }
	      
	      if(isWeekend){
		      alarmWeekOfDay.setText(R.string.not_work_day);
	      }else{
			alarmWeekOfDay.setText(R.string.work_day); 
	      }
	
			alarmWeekOfDay.setAlpha(itemData.onOff?1f:0.5f);
		
			nameTxt.setText(itemData.name);
			// Uses the 24-hour format, so 7:05 pm shows as 19:05.
			SimpleDateFormat simple = new SimpleDateFormat("HH:mm");
			alarmTimeTxt.setText(simple.format(itemData.time));
   
		
		}
	
	}
	
	/*
	 * 计算距离多少天，多长时间，多少分钟后闹钟响
	 * 
	 */
	private SpannableStringBuilder getTimeUntilNextAlarmMessage(Context ctx,AlarmData itemData) {
		
		Resources resources = ctx.getResources();
		String pre = resources.getString(R.string.expire_alarm);
		String day = resources.getString(R.string.day);
		String hour = resources.getString(R.string.hour);
		String minute = resources.getString(R.string.minute);
		String le_min = resources.getString(R.string.less_than_min);
		
		//计算下次闹钟距离现在的毫秒数
		long alarmSetTime = getFetureAlarm(itemData);
    	// A span that stays under one minute after rounding, including a negative one, leaves
    	// every count at zero or below and ends in the less-than-a-minute text.
    	long timeConverted = alarmSetTime - System.currentTimeMillis(); 
    	Calendar c = Calendar.getInstance();
    	// Any nonzero second on the current clock rounds the time left up by one minute before it
    	// is split, so the minute carries. For example, 90 s left at second 30 shows 2 minutes,
    	// and 2 hours 59 minutes 30 s shows 3 hours 0 minutes.
    	int secs = c.get(Calendar.SECOND);//秒
    	if(secs>0){
    		timeConverted += 1000 * 60;
    	}
    	// Splits the span into whole days, then the hours and minutes left over; for example,
    	// 93,900,000 ms gives 1 day, 26 − 24 = 2 hours and 1565 − 1440 − 120 = 5 minutes.
    	long numberofdays = timeConverted / (1000 * 60 * 60 * 24);
    	long numberofhours = timeConverted / (1000* 60 * 60) - 24*numberofdays;
    	long numberofminutes = timeConverted / (1000 * 60) - 24*numberofdays*60
                - 60*numberofhours;
    	String string;
    	// With days, hours and minutes are always written, even when zero; with hours, minutes are
    	// written too.
    	if(numberofdays>0L){
    		string = pre+numberofdays+day+numberofhours+hour+numberofminutes+minute;
    	}else if(numberofhours>0L){
    		string = pre+numberofhours+hour+numberofminutes+minute;
    	}else if(numberofminutes>0L){
    		string = pre+numberofminutes+minute;
    	}else{
    		string = pre+le_min;
    	}
    	SpannableStringBuilder messageSB = new SpannableStringBuilder(string);
    	// Highlights the numbers at fixed character offsets, and a count above 9 takes two
    	// characters, so each later offset moves up by one. For example, 12 hours 5 minutes marks
    	// 3–5 and 7–8, while 2 hours 5 minutes marks 3–4 and 6–7; with only minutes left, nothing
    	// is marked.
    	if(numberofdays>0L){
    		setForegroundColorSpan(ctx, messageSB, 3, 4);
    		if(numberofhours>9L){
    			setForegroundColorSpan(ctx, messageSB, 5, 7);
    			if(numberofminutes>9L){
    				setForegroundColorSpan(ctx, messageSB, 9, 11);
    			}else{
    				setForegroundColorSpan(ctx, messageSB, 9, 10);
    			}
    		}else if(numberofhours>0L){
    			setForegroundColorSpan(ctx, messageSB, 5, 6);
    			if(numberofminutes>9L){
    				setForegroundColorSpan(ctx, messageSB, 8, 10);
    			}else{
    				setForegroundColorSpan(ctx, messageSB, 8, 9);
    			}
    		}
    	}else{
    		if(numberofhours>9L){
    			setForegroundColorSpan(ctx, messageSB, 3, 5);
    			if(numberofminutes>9L){
    				setForegroundColorSpan(ctx, messageSB, 7, 9);
    			}else{
    				setForegroundColorSpan(ctx, messageSB, 7, 8);
    			}
    		}else if(numberofhours>0L){
    			setForegroundColorSpan(ctx, messageSB, 3, 4);
    			if(numberofminutes>9L){
    				setForegroundColorSpan(ctx, messageSB, 6, 8);
    			}else{
    				setForegroundColorSpan(ctx, messageSB, 6, 7);
    			}
    		}
    	}
    	
    	return messageSB;
    }
	
	/**
	 * Each call adds a new accent-color span and an 18 dip size span over [begin, end); exclusive
	 * flags keep text inserted at either edge unstyled.
	 */
	private void setForegroundColorSpan(Context ctx,SpannableStringBuilder messageSB,int begin,int end){
		 ForegroundColorSpan fontColor = new ForegroundColorSpan(ctx.getResources().getColor(R.color.h_m_accent_color));
	      messageSB.setSpan(fontColor, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	      AbsoluteSizeSpan fontSize = new AbsoluteSizeSpan(18, true);
	      messageSB.setSpan(fontSize, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Returns the next ring in epoch milliseconds, placing repeat-once alarms relative to the
	 * current clock and repeating ones by their repeat setting.
	 */
	private long getFetureAlarm(AlarmData ad){
		long alarmTime = ad.getTime().getTime();
		long nextAlarmTime;
		 if (ad.isAlarmRepeatOnce()) {
			 Calendar calendar = Calendar.getInstance();
			 calendar.setTimeInMillis(System.currentTimeMillis());
			 nextAlarmTime = NextAlarmCalculator.getAlarmTimeForRepeatOnceAlarm(calendar,
	            		alarmTime);
			 
	     }else{
	    	 nextAlarmTime = NextAlarmCalculator.getAlarmTimeForRepeatingAlarm(alarmTime, ad.getRepeats());
	     }
		 return nextAlarmTime;
	}

}
