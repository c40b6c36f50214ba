/*
 * Binds a list of channel beans to rows that show each channel's name, and reuses inflated rows
 * through a ViewHolder kept in each row's tag.
 */
package com.bralavia.clock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.bean.ChannelListBean;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {

	private Context mCxt;
	private List<ChannelListBean> mChannelList = new ArrayList<ChannelListBean>();


	public ChannelListAdapter(Context cxt, List<ChannelListBean> channelList) {
		mCxt = cxt;
		mChannelList = channelList;
	}

	/**
	 * Swaps only the list reference. The caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setChannelList(List<ChannelListBean> channelList) {
		mChannelList = channelList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return null != mChannelList ? mChannelList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null != mChannelList ? mChannelList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the list without a null check. This depends on getCount returning 0 for a null
		// list, so this is never reached.
		ChannelListBean channelBean = mChannelList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mCxt);
			holder = new ViewHolder();

			convertView = factory.inflate(R.layout.channel_list_item, parent, false);
			holder.mNameView = (TextView) convertView.findViewById(R.id.channel_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mNameView.setText(channelBean.getName());

		return convertView;
	}

	public class ViewHolder {
		public TextView mNameView;

	}
}
