/*
 * Screen for creating or editing one alarm: its hour and minute on two wheels, its repeat days,
 * its label and its rings. It then saves or deletes the alarm through WDAlarmManager and calls
 * MainActivity's addAlarm or deleteAlarm. The alarm id arrives as an intent extra, and -1 or a
 * missing extra means a new AlarmData. Time, repeat and name edits go straight into mAlarmData.
 * Rings are edited on copies in mRingEditList, which pass to RingEditActivity through
 * DataRepository and come back in onActivityResult. Nothing is written to storage before
 * saveAlarm.
 */
package com.bralavia.clock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvidor.clock.R;
import com.torvidor.datepicker.wheelview.OnWheelScrollListener;
import com.torvidor.datepicker.wheelview.WheelView;
import com.torvidor.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.RingEditItem;

import java.util.ArrayList;
import java.util.Calendar;

public class AddAlarmActivity extends AlarmBaseActivity implements View.OnClickListener,TimePicker.OnTimeChangedListener{
	private static final String LOGTAG = "AddClockActivity";
	/**
	 * Read as a long with -1 as the default, and -1 is also the id an unsaved AlarmData carries.
	 */
	public static final String KEY_ALARM_ID = "key_alarm_id";
	public static final String KEY_ALARM_DATA="key_alarm_data";
	/**
	 * Request code that onActivityResult matches to pick up the edited ring list.
	 */
	public static final int REQUEST_FOR_RINGSTONES = 1;
	private AlarmData mAlarmData;
	private Button mOkBtn;
	private Button mCancelBtn;
	private Button mDelAlarmBtn;
	private TextView mNameValue;
	private View mNameView;
	private TextView mNameTitle;
	private TextView mRepeatValue;
	private View mRepeatView;
	private TextView mRepeatTitle;
	private TextView mRingTitle;
	private TextView mRingValue;
	private View mRingView;
	private View mMoreSettingView;
	private LinearLayout mTimePicker;
	private WheelView mHourView;
	private WheelView mMinView;

	/**
	 * Working copies of the alarm's rings. initAlarm fills it first, setRingstones refills it,
	 * onActivityResult replaces it, and saveAlarm stores it when it is non-empty.
	 */
	private ArrayList<RingEditItem> mRingEditList = new ArrayList<RingEditItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clock);
		initViews();
		// Runs after initViews because setAlarmTimeText and the label setters write into the
		// wheels and text views created there.
		initData();
	}
	//设置timepicker的数据
	private void initData() {
		// Runs first because every later setter reads mAlarmData.
		initAlarm();
		setAlarmTimeText();
		setRepeatValue();
		setAlarmLabel();
	}
	
	/**
	 * 初始化闹钟数据，
	 * 如果传入的闹钟ID有效，获取已有的闹钟数据
	 * 否则生成一个新的闹钟
	 */
	private void initAlarm(){
		long alarmId = getIntent().getLongExtra(KEY_ALARM_ID, -1);
		if(alarmId !=-1){
			// The ring list is reloaded through WDAlarmManager each time an existing alarm is
			// opened.
			mAlarmData= MainActivity.getAlarm(alarmId);
			mAlarmData.ringstones = WDAlarmManager.getAlarmRings(this,alarmId);
		}else{
			mAlarmData = new AlarmData();
		}
		// Fills the working list with copy() of each ring, so the list starts the same as the
		// alarm's rings.
		copyRingData(mRingEditList,mAlarmData.ringstones);
	}

	/**
	 * Appends copy() of each srcdata item to desdata in order. It does not clear desdata first,
	 * and a null srcdata adds nothing.
	 */
	private void copyRingData(ArrayList<RingEditItem> desdata,ArrayList<RingEditItem> srcdata){
		if(srcdata !=null){
			int size = srcdata.size();
			for(int i=0;i<size;i++){
				desdata.add(srcdata.get(i).copy());
			}
		}
	}

	/**
	 * Builds a RingEditItem from the media row behind RingtoneManager.getValidRingtoneUri. Any
	 * exception, a null cursor included, is logged, and the item comes back with its fields unset;
	 * an empty result does the same without logging.
	 */
	private RingEditItem getDefaultRingstone(){
		Uri uri = RingtoneManager.getValidRingtoneUri(this);
		Cursor cursor = null;
		RingEditItem item = new RingEditItem();
		try {
			cursor = getContentResolver().query(uri,
					new String[] {MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.TITLE}, null, null, null);
			if (cursor.moveToFirst()) {
				item.data = cursor
						.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				item.title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				item.singer = "无名";
				item.no=1;
			}

		} catch (Exception t) {
			Log.i("bralavia", "get deault ringstone failed");
		} finally{
			// Closes the cursor on every path, including after a caught exception.
			if(cursor !=null){
				cursor.close();
			}
		}
		return item;
	}
	
	/**
	 * 设置闹钟标签文字
	 */
	private void setAlarmLabel(){
		if(mNameValue !=null){
			mNameValue.setText(mAlarmData.name);
		}
	}
	//设置重复时间
	private void setRepeatValue(){
		if(mRepeatValue !=null){
			mRepeatValue.setText(mAlarmData.getRepeatString(this));
		}
	}
	/**
	 * 设置新的闹钟点
	 */
	private void setAlarmTimeText(){
		Calendar cl = Calendar.getInstance();
		cl.setTime(mAlarmData.time);
		// The wheels index 0–23 and 0–59, so an item index equals the value shown; a time of 07:30
		// selects hour item 7 and minute item 30.
		mHourView.setCurrentItem(cl.get(Calendar.HOUR_OF_DAY));
		mMinView.setCurrentItem(cl.get(Calendar.MINUTE));
	}
	
	//设置控制View
	private void initViews(){
		mTimePicker=(LinearLayout) findViewById(R.id.alarm_details_time_picker);
		// getTimePick also assigns mHourView and mMinView, which setAlarmTimeText reads later in
		// onCreate.
		mTimePicker.addView(getTimePick());
		mOkBtn=(Button) findViewById(R.id.save_setting);
		mCancelBtn=(Button) findViewById(R.id.add_cancel);
		mDelAlarmBtn =(Button) findViewById(R.id.delete_alarm);
		mDelAlarmBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mRepeatView = findViewById(R.id.clock_repeat);
		mRepeatTitle =(TextView) mRepeatView.findViewById(R.id.title);
		mRepeatValue =(TextView) mRepeatView.findViewById(R.id.value);

		mRingView = this.findViewById(R.id.clock_ring);
		mRingTitle = (TextView) mRingView.findViewById(R.id.title);
		mRingTitle.setText(R.string.clock_ring_title);
		mRingValue = (TextView) mRingView.findViewById(R.id.value);
		mRingValue.setText(R.string.clock_ring_value);

		mNameView=findViewById(R.id.clock_name);
		mNameTitle =(TextView) mNameView.findViewById(R.id.title);
		mNameTitle.setText(R.string.clock_name_title);
		mNameValue =(TextView) mNameView.findViewById(R.id.value);
		mNameValue.setText(R.string.clock_name_value);
		View arrowView =mNameView.findViewById(R.id.arrow);
		// The name row shows no arrow, and the more-settings row hides its value text.
		arrowView.setVisibility(View.GONE);
		mMoreSettingView = findViewById(R.id.clock_more_setting);
		TextView moreSettingText =(TextView) mMoreSettingView.findViewById(R.id.title);
		moreSettingText.setText(R.string.clock_more_setting);
		View moreSettingValue = mMoreSettingView.findViewById(R.id.value);
		moreSettingValue.setVisibility(View.GONE);
		mRepeatView.setOnClickListener(this);
		mRingView.setOnClickListener(this);
		mNameView.setOnClickListener(this);
		mMoreSettingView.setOnClickListener(this);
	}

	/**
	 * 初始化一个时间控件
	 */
	private View getTimePick(){
		LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View datepickView = inflater.inflate(R.layout.wheel_date_picker, null);
		mHourView =(WheelView) datepickView.findViewById(R.id.hour);
		// Hours 0–23 are shown with two digits, so 7 appears as 07. Cyclic scrolling wraps from 23
		// back to 00.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
		hourAdapter.setLabel(" ");
		mHourView.setViewAdapter(hourAdapter);
		mHourView.setCyclic(true);
		mHourView.addScrollingListener(scrollListener);

		mMinView =(WheelView) datepickView.findViewById(R.id.min);
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
		minuteAdapter.setLabel(" ");
		mMinView.setViewAdapter(minuteAdapter);
		mMinView.setCyclic(true);
		mMinView.addScrollingListener(scrollListener);
		return datepickView;
	}

	/**
	 * Created with the activity instance, so it already exists when getTimePick attaches it during
	 * onCreate.
	 */
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Reads both wheels, so a finished scroll on either one stores the full hour and
			// minute.
			int hour = mHourView.getCurrentItem();
			int min = mMinView.getCurrentItem();
			initAlarmTime(hour, min);
		}

	};

	//响应控件的点击事件
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.add_cancel:
			doBack();
			break;
		case R.id.clock_repeat:
			setAlarmRepeat();
			break;
		case R.id.clock_name:
			setAlarmName();
			break;
		case R.id.clock_ring:
			setRingstones();
			break;
		case R.id.clock_more_setting:
			gotoMoreSetting();
			break;
		case R.id.save_setting:
			saveAlarm();
			break;
		case R.id.delete_alarm:
			deleteAlarm();
			break;
		default:
			break;
		}
	}

	private void setRingstones(){
		// Gives an alarm with no rings an empty list, which onActivityResult later clears and
		// refills in place.
		if(mAlarmData.ringstones ==null){
			mAlarmData.ringstones = new ArrayList<RingEditItem>();
		}

		// Reset to copies of the alarm's current rings, then handed to RingEditActivity through
		// DataRepository, so a cancelled edit leaves the alarm's items as they were. The edited
		// list comes back in onActivityResult.
		mRingEditList.clear();
		copyRingData(mRingEditList,mAlarmData.ringstones);
		Log.e("myweidi","AddAlarmActivity setRingstones mRingEditList.size="+mRingEditList.size()+";mAlarmData.ringstones="+mAlarmData.ringstones.size());
		DataRepository.setCurrentRingEditList(mRingEditList);
		Intent i = new Intent(this,RingEditActivity.class);
		startActivityForResult(i, REQUEST_FOR_RINGSTONES);
	}

	private void gotoMoreSetting(){
		Intent i = new Intent(this,MoreSettingActivity.class);
		startActivity(i);
	}

	//删除闹钟
	private void deleteAlarm(){
		// show() runs before the window content is set because AlertDialog installs its own layout
		// when it is first shown; setting the content afterwards replaces that layout.
		final AlertDialog dialog = new  AlertDialog.Builder(this).create();

		dialog.show();

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout,null,false);

		Window win = dialog.getWindow();
		win.setContentView(view);
		TextView titleTv = (TextView) view.findViewById(R.id.title);
		titleTv.setText(R.string.delete_alarm);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		content.setText(R.string.confirm_delete_alarm);
		Button cancelBtn=(Button) view.findViewById(R.id.cancel);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button okBtn =(Button) view.findViewById(R.id.ok);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new alarm with id -1 was never stored, so OK only closes the screen. Otherwise
				// SetNextAlarm runs after the delete so the schedule no longer includes this
				// alarm.
				if(mAlarmData.alarmId != -1){
					WDAlarmManager.deleteAlarm(AddAlarmActivity.this,mAlarmData.alarmId);
					WDAlarmManager.SetNextAlarm(getApplicationContext());
					MainActivity.deleteAlarm(mAlarmData.alarmId);
				}
				finish();
				dialog.dismiss();

			}
		});
	}

	/**
	 * 闹钟标题设置
	 */
	private void setAlarmName(){
		// Pre-filled with the current label. Cancel leaves mAlarmData.name unchanged.
		final EditText edit = new EditText(this);
		edit.setText(mNameValue.getText());

		new AlertDialog.Builder(this).setTitle(R.string.clock_name_title).setView(edit)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlarmData.name=edit.getText().toString();
				setAlarmLabel();

			}
		}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	/**
	 * 设置闹钟重复
	 */

	private void setAlarmRepeat(){
		// The checkboxes write into this array, and only OK turns it into repeats.
		final boolean[] isSelectDaysOfWeek = mAlarmData.getRepeatDaysOfWeek();
		new AlertDialog.Builder(this).setTitle(mRepeatTitle.getText()).setMultiChoiceItems(R.array.clock_repeat_day, isSelectDaysOfWeek, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				isSelectDaysOfWeek[which] = isChecked;
			}
		}).setNegativeButton(R.string.btn_cancel,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ArrayList<Integer> repeats = new ArrayList<Integer>();
								for(int i= 0;i<isSelectDaysOfWeek.length;i++){
									if(isSelectDaysOfWeek[i]){
										// Check box i is stored as day i+1; checking the first and
										// third boxes gives repeats [1, 3].
										repeats.add(i+1);
									}
								}
								// With no box checked, the list becomes [0] rather than staying
								// empty.
								if(repeats.size() ==0){
									repeats.add(0);
								}
								mAlarmData.setRepeats(repeats);
								setRepeatValue();
								dialog.dismiss();
							}
						}).show();

	}
	// 返回
	private void doBack() {
		// Leaving without saving puts the list's alarm back as it is stored.
		mAlarmData.copy(WDAlarmManager.getAlarm(this, mAlarmData.alarmId));
		finish();
	}

	@Override
	public void onBackPressed() {
		doBack();
	}


	/**
	 * 保存闹钟
	 */
	private void saveAlarm(){
		Log.e("myweidi","AddAlarmActivity saveAlarm  start");
		// Saving always switches the alarm on, even if it was off before.
		mAlarmData.onOff=true;
		if(mAlarmData.alarmId == -1){
			// A new alarm takes its id from AddNewAlarm before it goes into MainActivity's list
			// and before its rings are saved under that id.
			mAlarmData.alarmId = WDAlarmManager.AddNewAlarm(getApplicationContext(), mAlarmData);
			MainActivity.addAlarm(mAlarmData);
		}else{
			WDAlarmManager.UpdateAlarm(getApplicationContext(), mAlarmData,mAlarmData.alarmId,true);
		}
		// Reschedules after the alarm is stored, so the next trigger reflects this edit.
		WDAlarmManager.SetNextAlarm(getApplicationContext());

		// An empty working list keeps the alarm's existing rings. Otherwise the alarm takes the
		// working list itself, not copies of it.
		if(mRingEditList !=null && mRingEditList.size()>0){
			mAlarmData.ringstones=mRingEditList;
		}

		Log.e("myweidi","AddAlarmActivity saveAlarm data.size="+mAlarmData.ringstones.size());
		WDAlarmManager.saveAlarmRings(mAlarmData.ringstones, mAlarmData.alarmId, getApplicationContext());
		finish();

	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Log.i("bralavia","onTimeChanged hourOfDay="+hourOfDay+";minute="+minute);
		initAlarmTime(hourOfDay, minute);
	}

	/**
	 * Keeps the date and seconds of mAlarmData.time and replaces only hour and minute; 08:15 on
	 * some date with the wheels at 6 and 45 becomes 06:45 on the same date.
	 */
	private void initAlarmTime(int hourOfDay, int minute){
		Calendar cl = Calendar.getInstance();
		cl.setTime(mAlarmData.time);
		cl.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cl.set(Calendar.MINUTE, minute);
		mAlarmData.time=cl.getTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result is applied, so a cancelled ring edit leaves mAlarmData.ringstones as
		// they were.
		if(requestCode ==REQUEST_FOR_RINGSTONES && resultCode == RESULT_OK){
			mRingEditList = (ArrayList<RingEditItem>) DataRepository.getCurrentRingEditList();
			// Cleared and refilled in place. This needs a non-null list, which setRingstones
			// ensures before it starts RingEditActivity.
			mAlarmData.ringstones.clear();
			copyRingData(mAlarmData.ringstones,mRingEditList);
			Log.i("myweidi","onActivityResult count: " +mAlarmData.ringstones.size());
		}
	}
}
