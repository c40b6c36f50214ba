package com.bralavia.clock.common;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Views of one list row, looked up by id once and then served from a cache.
 */
public class CommonViewHolder {

    private View mItemView;
    private SparseArray<View> mViews = new SparseArray<View>();

    CommonViewHolder(View itemView) {
        mItemView = itemView;
    }

    /**
     * Returns the row's view with this id, or null when the row has none.
     */
    public View findViewById(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mItemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    /** Same as findViewById. */
    public View getView(int viewId) {
        return findViewById(viewId);
    }

    public void setTextForTextView(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    public void setSelected(int viewId, boolean selected) {
        findViewById(viewId).setSelected(selected);
    }
}
