package com.torvidor.datepicker.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvidor.datepicker.wheelview.adapter.WheelViewAdapter;
import com.torvidor.datepickerlib.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel showing the adapter's items around the current one, which sits in the marked
 * middle row. Dragging moves the items with the finger; on release the wheel snaps to the item
 * nearest the middle, which becomes current, and the scrolling listeners are told.
 */
public class WheelView extends View {

	/** Rows shown; odd, so one row is in the middle. */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;

	private List<OnWheelScrollListener> mScrollingListeners = new LinkedList<OnWheelScrollListener>();

	/** Height of one row, taken from the adapter's first item; 0 until measured. */
	private int mItemHeight = 0;
	/**
	 * Pixels the items are moved down from their resting place, kept within half a row: a drag
	 * past that makes the neighbouring item current.
	 */
	private int mScrollingOffset = 0;
	private float mLastTouchY;
	private boolean mScrolling = false;

	/** Item views kept per row slot, handed back to the adapter for reuse. */
	private View[] mItemViews = new View[VISIBLE_ITEMS + 2];
	private View mEmptyItem;
	private Drawable mCenterDrawable;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.wheel_bg);
		mCenterDrawable = getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null) {
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		mViewAdapter.registerDataSetObserver(mDataObserver);
		requestLayout();
		invalidate();
	}

	/**
	 * A cyclic wheel goes on from the last item to the first and back.
	 */
	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Makes the item current at once. Out of range it wraps on a cyclic wheel and is held to the
	 * first or last item otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = mViewAdapter.getItemsCount();
		if (mCyclic) {
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		mCurrentItem = index;
		mScrollingOffset = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		int height = getSuggestedMinimumHeight();
		if (mViewAdapter != null && mViewAdapter.getItemsCount() > 0) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mItemViews[0] = mViewAdapter.getItem(0, mItemViews[0], null);
			mItemViews[0].measure(unspecified, unspecified);
			mItemHeight = mItemViews[0].getMeasuredHeight();
			width = Math.max(width, mItemViews[0].getMeasuredWidth());
			height = Math.max(height, mItemHeight * VISIBLE_ITEMS);
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Draws the middle mark, the rows from one above the top to one below the bottom (so rows
	 * sliding in are drawn), then the adapter's empty item over the middle row.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewAdapter == null || mItemHeight == 0) {
			return;
		}
		int centerTop = (getHeight() - mItemHeight) / 2;
		mCenterDrawable.setBounds(0, centerTop, getWidth(), centerTop + mItemHeight);
		mCenterDrawable.draw(canvas);

		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = getItemIndex(mCurrentItem + i);
			if (index < 0) {
				continue;
			}
			mItemViews[i + half] = mViewAdapter.getItem(index, mItemViews[i + half], null);
			drawItem(canvas, mItemViews[i + half], centerTop + i * mItemHeight + mScrollingOffset);
		}
		mEmptyItem = mViewAdapter.getEmptyItem(mEmptyItem, null);
		drawItem(canvas, mEmptyItem, centerTop);
	}

	private void drawItem(Canvas canvas, View item, int top) {
		item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
		item.layout(0, 0, getWidth(), mItemHeight);
		canvas.save();
		canvas.translate(0, top);
		item.draw(canvas);
		canvas.restore();
	}

	/**
	 * Maps a row to an adapter index: wrapped on a cyclic wheel, -1 past either end otherwise.
	 */
	private int getItemIndex(int index) {
		int count = mViewAdapter.getItemsCount();
		if (mCyclic) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null || mItemHeight == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = event.getY();
			// Keeps a scrolling parent from taking the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			int dy = (int) (event.getY() - mLastTouchY);
			// Only the whole pixels used are taken off, so slow drags add up.
			mLastTouchY += dy;
			doScroll(dy);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				mScrolling = false;
				// The offset is within half a row, so the current item is the nearest one.
				mScrollingOffset = 0;
				invalidate();
				for (OnWheelScrollListener listener : mScrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the items by dy pixels (down for positive). Each time the offset passes half a row the
	 * neighbouring item becomes current: the one above when moving down. A non-cyclic wheel stops
	 * half a row past its first or last item.
	 */
	private void doScroll(int dy) {
		int count = mViewAdapter.getItemsCount();
		int halfItem = mItemHeight / 2;
		mScrollingOffset += dy;
		while (mScrollingOffset > halfItem) {
			if (!mCyclic && mCurrentItem == 0) {
				mScrollingOffset = halfItem;
				break;
			}
			mCurrentItem = getItemIndex(mCurrentItem - 1);
			mScrollingOffset -= mItemHeight;
		}
		while (mScrollingOffset < -halfItem) {
			if (!mCyclic && mCurrentItem == count - 1) {
				mScrollingOffset = -halfItem;
				break;
			}
			mCurrentItem = getItemIndex(mCurrentItem + 1);
			mScrollingOffset += mItemHeight;
		}
		invalidate();
	}
}
