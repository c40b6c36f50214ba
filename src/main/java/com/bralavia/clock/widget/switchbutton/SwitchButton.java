package com.bralavia.clock.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round thumb: a blue track with the thumb on the
 * right when checked, a grey track with the thumb on the left when not. Checking, the listener and
 * toggling on click are CompoundButton's own.
 */
public class SwitchButton extends CompoundButton {

	private static final int ON_COLOR = 0xFF0091EA;
	private static final int OFF_COLOR = 0xFFBDBDBD;
	private static final int THUMB_COLOR = 0xFFFFFFFF;

	private static final int DEFAULT_WIDTH_DP = 48;
	private static final int DEFAULT_HEIGHT_DP = 28;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mTrackRect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Not focusable, so a list row holding the switch still gets its item clicks.
		setFocusable(false);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (DEFAULT_WIDTH_DP * density) + getPaddingLeft() + getPaddingRight();
		int height = (int) (DEFAULT_HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	/**
	 * The track fills the content area; the thumb is a circle inset by a tenth of the track height.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		mTrackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		float radius = mTrackRect.height() / 2;
		mPaint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(mTrackRect, radius, radius, mPaint);

		float inset = mTrackRect.height() / 10;
		float thumbRadius = radius - inset;
		float thumbX = isChecked() ? mTrackRect.right - radius : mTrackRect.left + radius;
		mPaint.setColor(THUMB_COLOR);
		canvas.drawCircle(thumbX, mTrackRect.centerY(), thumbRadius, mPaint);
	}
}
