package com.torvidor.datepicker.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numbers from min to max, both included: item i shows String.format(format, min + i). The label
 * is shown once, in the centre empty item beside the current number.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private static final int TEXT_COLOR = 0xFF212121;
	private static final int TEXT_SIZE_SP = 22;
	private static final int PADDING_DP = 8;

	private Context mContext;
	private int mMinValue;
	private int mMaxValue;
	private String mFormat;
	private String mLabel = "";

	private DataSetObservable mDataSetObservable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		mContext = context;
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
	}

	/**
	 * Sets the text of the centre empty item and tells the observers.
	 */
	public void setLabel(String label) {
		mLabel = label;
		mDataSetObservable.notifyChanged();
	}

	@Override
	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	@Override
	public View getItem(int index, View contentView, ViewGroup parent) {
		TextView textView = getTextView(contentView);
		textView.setGravity(Gravity.CENTER);
		textView.setText(String.format(mFormat, mMinValue + index));
		return textView;
	}

	/**
	 * The label sits at the right end, so it follows the number of the current item.
	 */
	@Override
	public View getEmptyItem(View contentView, ViewGroup parent) {
		TextView textView = getTextView(contentView);
		textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textView.setText(mLabel);
		return textView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Reuses the old view when it is a TextView, else makes a new one.
	 */
	private TextView getTextView(View contentView) {
		if (contentView instanceof TextView) {
			return (TextView) contentView;
		}
		TextView textView = new TextView(mContext);
		// Drawn outside any parent, but setText on a laid-out TextView reads its layout params.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(TEXT_COLOR);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
				mContext.getResources().getDisplayMetrics());
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}
}
