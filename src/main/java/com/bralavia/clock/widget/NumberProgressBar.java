/*
 * Draws a progress bar as a thick reached segment, the "N%" text, then a thin unreached segment,
 * all centred vertically. setProgress stores the value and invalidates, and onDraw lays the three
 * parts out from that value on each pass. onMeasure asks for 100dp plus padding in width, and for
 * the taller of the text and the thick bar in height.
 */
package com.bralavia.clock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal bar with its percentage written at the end of the reached part: a thick blue reached
 * bar, the number "N%", then a thin grey bar for the rest.
 */
public class NumberProgressBar extends View {

	/**
	 * Progress is read as a share of this, so 50 fills half the width left for the bars.
	 */
	private static final int MAX = 100;
	private static final int REACHED_COLOR = 0xFF0091EA;
	private static final int UNREACHED_COLOR = 0xFFCCCCCC;

	private int mProgress = 0;

	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mReachedBarHeight;
	private float mUnreachedBarHeight;
	private float mTextOffset;

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are given in dp and sp and turned into pixels once, here, from the display
		// metrics.
		mReachedBarHeight = dp2px(2);
		mUnreachedBarHeight = dp2px(1);
		mTextOffset = dp2px(3);
		mTextPaint.setColor(REACHED_COLOR);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
	}

	/**
	 * Shows progress out of 100.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is only the wanted size: resolveSize lets an EXACTLY spec replace it or an AT_MOST
		// spec cap it.
		int width = (int) dp2px(100) + getPaddingLeft() + getPaddingRight();
		// ascent is negative, so this is the full height from the top of the glyphs to the bottom
		// of the descenders.
		float textHeight = mTextPaint.descent() - mTextPaint.ascent();
		int height = (int) Math.ceil(Math.max(textHeight, mReachedBarHeight)) + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = mProgress + "%";
		float textWidth = mTextPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;

		// The bars share the width that the text and its two gaps leave over.
		float barsWidth = right - left - textWidth - 2 * mTextOffset;
		// Example: 200 px content, text 30 px wide, 6 px offset gives barsWidth 158, so progress
		// 50 ends the reached bar 79 px from left.
		float reachedEnd = left + barsWidth * mProgress / MAX;
		if (mProgress > 0) {
			mBarPaint.setColor(REACHED_COLOR);
			canvas.drawRect(left, centerY - mReachedBarHeight / 2, reachedEnd,
					centerY + mReachedBarHeight / 2, mBarPaint);
		}

		// At 0 no reached bar is drawn, so the text starts at the left edge with no gap before it.
		float textStart = mProgress > 0 ? reachedEnd + mTextOffset : left;
		// Moves the baseline down from the centre by half of ascent plus descent, which centres
		// the glyphs vertically.
		float baseline = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(text, textStart, baseline, mTextPaint);

		float unreachedStart = textStart + textWidth + mTextOffset;
		// At 100, unreachedStart works out to exactly right, so no grey bar is drawn.
		if (unreachedStart < right) {
			mBarPaint.setColor(UNREACHED_COLOR);
			canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2, right,
					centerY + mUnreachedBarHeight / 2, mBarPaint);
		}
	}

	private float dp2px(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
