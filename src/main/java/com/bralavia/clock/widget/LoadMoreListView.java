package com.bralavia.clock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvidor.clock.R;

/**
 * ListView with a load-more footer. When the last data row comes into view, the listener is asked
 * for more once; it is not asked again until onLoadMoreComplete.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private View mFooterContainer;
    private View mFooterProgress;
    private TextView mFooterMsg;

    private OnLoadMoreListener mOnLoadMoreListener;
    /** The caller's scroll listener; this view keeps itself as the ListView's listener. */
    private OnScrollListener mOnScrollListener;

    private boolean mCanLoadMore = false;
    private boolean mIsLoadingMore = false;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The footer is added before any adapter is set, which older ListViews require. It stays
     * hidden until setCanLoadMore(true).
     */
    private void init(Context context) {
        View footer = LayoutInflater.from(context).inflate(R.layout.layout_load_more, this, false);
        mFooterContainer = footer.findViewById(R.id.common_load_more_footer_container);
        mFooterProgress = footer.findViewById(R.id.pb_load_more_footer_progress);
        mFooterMsg = (TextView) footer.findViewById(R.id.tv_load_more_footer_msg);
        mFooterContainer.setVisibility(View.GONE);
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /**
     * Turns load-more on or off; the footer is shown only while it is on.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
        mFooterContainer.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the current load: the footer goes back to its idle text and the next time the last row
     * is reached asks for more again.
     */
    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterMsg.setText(R.string.load_more);
    }

    /**
     * Keeps the listener for forwarding, so load-more detection stays on.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * totalItemCount counts the footer too, so an empty list (footer alone) asks for nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        int lastDataRow = getHeaderViewsCount() + dataCount - 1;
        if (mCanLoadMore && !mIsLoadingMore && mOnLoadMoreListener != null && dataCount > 0
                && firstVisibleItem + visibleItemCount - 1 >= lastDataRow) {
            mIsLoadingMore = true;
            mFooterProgress.setVisibility(View.VISIBLE);
            mFooterMsg.setText(R.string.loading);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
