package com.bralavia.clock.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows all use one layout. Each row is inflated once and keeps a
 * CommonViewHolder as its tag; subclasses bind an item in fillItemData.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;

    /**
     * The shown list itself, never a copy: callers edit it in place and call notifyDataSetChanged.
     */
    protected List<T> mData = new ArrayList<T>();

    private int mLayoutId;

    public CommonAdapter(Context context, int layoutId) {
        mContext = context;
        mLayoutId = layoutId;
    }

    /**
     * Returns the adapter's own list; it is an ArrayList until setDatas hands in another list.
     */
    public List<T> getDatas() {
        return mData;
    }

    /**
     * Shows the given list by reference, so later edits to it show after notifyDataSetChanged.
     */
    public void setDatas(List<T> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            viewHolder = new CommonViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommonViewHolder) convertView.getTag();
        }
        fillItemData(viewHolder, getItem(position), position);
        return convertView;
    }

    /**
     * Binds one item to its row. A recycled row still shows the previous item, so every view that
     * depends on the item must be set here.
     */
    protected abstract void fillItemData(CommonViewHolder viewHolder, T itemData, int position);
}
