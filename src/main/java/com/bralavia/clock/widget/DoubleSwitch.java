/*
 * Draws a three-position slider: a rounded border, a faint circle at the centre, a round thumb the
 * user drags left or right, and two labels whose gradient sweeps back and forth. onMeasure derives
 * all geometry from the measured size, and onDraw reads it together with the thumb offset
 * tempSlideX. While dragging, onTouchEvent moves tempSlideX through setSlideX; on release,
 * changeState picks the new state from the total drag distance. startScroll then animates the
 * thumb to that state's offset through a Scroller that computeScroll drains each frame, and the
 * listener hears of a change after that animation has started.
 */
package com.bralavia.clock.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

public class DoubleSwitch extends View {
	/**
	 * The three positions the thumb snaps to; currentState holds one of them and startScroll maps
	 * each to an end offset.
	 */
	public static final int STATE_LEFT = 0;
	public static final int STATE_MIDDLE = 1;
	public static final int STATE_RIGHT = 2;

	private static final int TOUCH_MODE_IDLE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_DRAGGING = 2;

	private static final int BORDER_WIDTH = 4;

	/**
	 * Thumb offset from the view's centre in pixels, kept within tempMinSlideX..tempMaxSlideX by
	 * setSlideX; 0 is the middle state.
	 */
	private int tempSlideX = 0;
	private int tempMinSlideX = 0;
	private int tempMaxSlideX = 0;
	/**
	 * Snap animation length in milliseconds, handed to the Scroller by startScroll.
	 */
	private int duration = 200;

	private int touchSlop;

	private int touchMode;
	private float touchX;

	private Paint paint;
	private Rect frameRect = new Rect();
	private RectF frameRectF = new RectF();

	private int slideX = 0;// center of X
	private int slideY = 0;// center of Y
	private int slideR = 0;// radius
	private int slideColor = Color.WHITE;
	private RectF slideButtonRectF = new RectF();

	private int currentState = STATE_MIDDLE;

	private Matrix gradientMatrixL;
	private Matrix gradientMatrixR;
	private LinearGradient mLinearGradientL;
	private LinearGradient mLinearGradientR;
	
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int textHeight;
	private int textY;
	private int textWidth;
	private int textStartXL;
	private int textStartXR;
	
	private int translateX;
	/**
	 * Direction of the label shimmer: translateX grows while true and shrinks while false.
	 */
	private boolean add = true;

	private Scroller switchScroller;
	/**
	 * Sum of the offset changes actually applied during the current drag, reset by a down on the
	 * thumb; changeState compares it with the limits.
	 */
	private int tempTotalSlideDistance;
	private OnStateChangedLisnter onStateChangedLisnter = null;

	public DoubleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DoubleSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public DoubleSwitch(Context context) {
		this(context, null);
	}

	private void init(AttributeSet attrs) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);

		switchScroller = new Scroller(getContext(),
				new AccelerateDecelerateInterpolator());
		ViewConfiguration config = ViewConfiguration.get(getContext());
		// Scaled to screen density; a move shorter than this after a down is not yet a drag.
		touchSlop = config.getScaledTouchSlop();

		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		frameRect.set(getPaddingLeft(), getPaddingTop(), getMeasuredWidth()
				- getPaddingRight(), getMeasuredHeight() - getPaddingBottom());
		frameRectF.set(getPaddingLeft(), getPaddingTop(), getMeasuredWidth()
				- getPaddingRight(), getMeasuredHeight() - getPaddingBottom());

		slideX = getMeasuredWidth() / 2;
		slideY = getMeasuredHeight() / 2;
		slideR = Math.min(slideX, slideY);
		slideButtonRectF.set(slideX - slideR, slideY - slideR, slideX + slideR,
				slideY + slideR);
		
		// The thumb travels until its edge meets the view edge: a 300x80 view gives slideX 150 and
		// slideR 40, so limits of -110 and 110.
		tempMaxSlideX = slideX - slideR;
		tempMinSlideX = -(slideX - slideR);
		
		textPaint.setTextSize(28);
		textPaint.setTextAlign(Paint.Align.CENTER);
	    textPaint.setColor(Color.WHITE);
	    Paint.FontMetrics fm = textPaint.getFontMetrics();
	    textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
	    gradientMatrixL = new Matrix();
	    gradientMatrixR = new Matrix();
	    
	    // Both gradients span twice the left label's width around each label's x position, so
	    // translateX can shift them by up to a label width either way.
	    textWidth = (int) textPaint.measureText("小睡<<");
	    textStartXL = frameRect.left + 50 + BORDER_WIDTH;
	    textStartXR = frameRect.right - 50 - BORDER_WIDTH;
	    mLinearGradientL = new LinearGradient(textStartXL - textWidth, 0, textStartXL + textWidth,
				0, Color.parseColor("#ee555555"),
				Color.parseColor("#ffffffff"), Shader.TileMode.CLAMP);
	    
	    mLinearGradientR = new LinearGradient(textStartXR - textWidth, 0, textStartXR + textWidth,
				0, Color.parseColor("#ee555555"),
				Color.parseColor("#ffffffff"), Shader.TileMode.CLAMP);
	    // Puts the baseline near the vertical centre: with a frame of 0..80 and textHeight 36 it
	    // gives 80 - 22 - 5 = 53.
	    textY = frameRect.bottom - (frameRect.height() - textHeight)/2 - 5;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.parseColor("#0091ea"));
		paint.setStrokeWidth(BORDER_WIDTH);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(frameRectF, 8, 8, paint);

		paint.setColor(Color.GRAY);
		paint.setAlpha(55);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(slideX, slideY, slideR, paint);

		paint.setAlpha(0);
		paint.setColor(slideColor);
		paint.setShadowLayer(5, 8, 7, Color.DKGRAY);
		// Drawn at the centre plus tempSlideX, so drags and the Scroller move only this circle
		// while the track circle stays centred.
		canvas.drawCircle(slideX + tempSlideX, slideY, slideR, paint);
		// The paint is shared, so the next frame's border and track draw without the shadow.
		paint.clearShadowLayer();
		
		//draw text
		if (add ) {
			translateX += 8;
		} else {
			translateX -= 8;
		}
		// translateX steps 8 pixels per drawn frame and turns once it passes ±textWidth: with
		// textWidth 80 it climbs to 88, turns, and falls to -88.
		if (translateX > textWidth) {
			add = false;
		} else if (translateX < -textWidth) {
			add = true;
		}
		gradientMatrixL.setTranslate(translateX, 0);
	    mLinearGradientL.setLocalMatrix(gradientMatrixL);
	    
	    // The right label's gradient moves opposite to the left one.
	    gradientMatrixR.setTranslate(-translateX, 0);
	    mLinearGradientR.setLocalMatrix(gradientMatrixR);
	    
		textPaint.setShader(mLinearGradientL);
	    canvas.drawText("小睡<<", textStartXL, textY, textPaint);
	    textPaint.setShader(mLinearGradientR);
	    canvas.drawText(">>关闭", textStartXR, textY, textPaint);
	    // Schedules the next frame 50 ms later, which keeps the shimmer running while the view is
	    // drawn.
	    postInvalidateDelayed(50);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action;
		// getActionMasked exists only from this API level; masking getAction gives the same value
		// on older ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			action = event.getActionMasked();
		} else {
			action = event.getAction() & MotionEvent.ACTION_MASK;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Only a down inside the thumb's touch area starts a gesture; a down elsewhere leaves
			// touchMode unchanged.
			if (slideButtonRectF.contains(event.getX(), event.getY())) {
				touchMode = TOUCH_MODE_DOWN;
				tempTotalSlideDistance = 0;
				touchX = event.getX();
				slideColor = Color.LTGRAY;
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			switch (touchMode) {
			case TOUCH_MODE_DOWN:
				final float x = event.getX();
				final float dx = x - touchX;
				// The slop must be passed before dragging starts; touchX is then reset so the
				// thumb does not jump by the slop distance, and the parent is asked not to take
				// the gesture.
				if (Math.abs(dx) > touchSlop) {
					touchMode = TOUCH_MODE_DRAGGING;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					touchX = x;
					return true;
				}
				break;
			case TOUCH_MODE_DRAGGING:
				float newTouchX = event.getX();
				// setSlideX returns only the clamped change, so pushing past an end adds nothing
				// to the total.
				tempTotalSlideDistance += setSlideX(tempSlideX
						+ (int) (newTouchX - touchX));
				touchX = newTouchX;
				invalidate();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			slideColor = Color.WHITE;
			// A release after a drag picks and animates a state; a tap that never passed the slop
			// changes nothing.
			if (touchMode == TOUCH_MODE_DRAGGING) {
				touchMode = TOUCH_MODE_IDLE;
				changeState();
			} else if (touchMode == TOUCH_MODE_DOWN) {
				touchMode = TOUCH_MODE_IDLE;
			}
			invalidate();
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			slideColor = Color.WHITE;
			setClickable(true);
			if (touchMode == TOUCH_MODE_DRAGGING) {
				touchMode = TOUCH_MODE_IDLE;
				// snap back to the current state
				startScroll(currentState);
				break;
			}
			touchMode = TOUCH_MODE_IDLE;
			break;
		}
		}
		// Lets View do its click handling; returning isEnabled() keeps the rest of the gesture
		// coming only while enabled.
		super.onTouchEvent(event);
		return isEnabled();
	}

	private void changeState() {
		int oldState = currentState;
		if (currentState == STATE_MIDDLE) {
			// Each step needs half a travel: with limits ±110, from the middle a net drag above 55
			// goes right and below -55 goes left, otherwise the state stays.
			if (tempTotalSlideDistance > tempMaxSlideX / 2) {
				currentState = STATE_RIGHT;
			} else if (tempTotalSlideDistance < tempMinSlideX / 2) {
				currentState = STATE_LEFT;
			}
		} else if (currentState == STATE_LEFT) {
			// From the left, a net drag above 165 (one and a half travels) reaches the right and
			// above 55 the middle; integer division truncates toward zero, so the mirror threshold
			// is -330/2 = -165.
			if (tempTotalSlideDistance > tempMaxSlideX * 3 / 2) {
				currentState = STATE_RIGHT;
			} else if (tempTotalSlideDistance > tempMaxSlideX / 2) {
				currentState = STATE_MIDDLE;
			}
		} else if (currentState == STATE_RIGHT) {
			if (tempTotalSlideDistance < tempMinSlideX * 3 / 2) {
				currentState = STATE_LEFT;
			} else if (tempTotalSlideDistance < tempMinSlideX / 2) {
				currentState = STATE_MIDDLE;
			}
		}
		// Called whether or not the state changed, so a short drag animates the thumb back to its
		// state's offset.
		startScroll(currentState);
		if (currentState != oldState) {
			Log.i("DoubleSwitch", "switchButton change state: " + oldState + "->"
					+ currentState);
			// The listener is called only on a real change, after the snap animation has been
			// started.
			if (onStateChangedLisnter != null) {
				onStateChangedLisnter.onStateChanged(currentState);
			}
		}
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Example: offset 100 and a request of 130 with limit 110 stores 110 and returns 10.
	 */
	private int setSlideX(int newSlideX) {
		if (newSlideX < tempMinSlideX) {
			newSlideX = tempMinSlideX;
		}
		if (newSlideX > tempMaxSlideX) {
			newSlideX = tempMaxSlideX;
		}
		int addDistance = newSlideX - tempSlideX;
		tempSlideX = newSlideX;
		return addDistance;
	}

	/**
	 * Unwraps containers such as state lists to their current child until a BitmapDrawable is
	 * found; any other type, or null, yields null.
	 */
	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof DrawableContainer) {
				bitmap = getBitmapFromDrawable(drawable.getCurrent());
			} else if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
		}
		return bitmap;
	}

	/**
	 * Animates the thumb from its current offset to the state's end position. An unknown state is
	 * logged and goes to the centre. The touch area is set where the thumb is drawn, at slideX plus
	 * the end offset.
	 */
	public void startScroll(int state) {
		// An unknown state keeps endX at 0 and leaves the touch area as it was.
		int endX = 0;
		if (state == STATE_LEFT) {
			endX = tempMinSlideX;
			slideButtonRectF.set(slideX + endX - slideR, frameRect.top,
					slideX + endX + slideR, frameRect.bottom);
		} else if (state == STATE_MIDDLE) {
			endX = 0;
			slideButtonRectF.set(slideX - slideR, frameRect.top,
					slideX + slideR, frameRect.bottom);
		} else if (state == STATE_RIGHT) {
			endX = tempMaxSlideX;
			slideButtonRectF.set(slideX + endX - slideR, frameRect.top,
					slideX + endX + slideR, frameRect.bottom);
		} else {
			Log.i("DoubleSwitch", "DoubleSwift startScroll state error");
		}
		// The Scroller works on the offset, not on view pixels, and starts from wherever a drag
		// left the thumb.
		switchScroller.startScroll(tempSlideX, 0, endX - tempSlideX, 0,
				duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Runs during drawing; while the Scroller is active, each frame copies its position into
		// tempSlideX and asks for another frame.
		if (switchScroller.computeScrollOffset()) {
			setSlideX(switchScroller.getCurrX());
			invalidate();
		}
	}

	public interface OnStateChangedLisnter {
		void onStateChanged(int currentState);
	}

	/**
	 * Passing null stops notifications, since changeState checks for null before calling.
	 */
	public void setOnStateChangedListener(OnStateChangedLisnter lisnter) {
		this.onStateChangedLisnter = lisnter;
	}
}
