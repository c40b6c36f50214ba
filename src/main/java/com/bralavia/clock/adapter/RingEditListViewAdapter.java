/*
 * Shows each ring in the edit list with its number, a local or online label and its title. Tapping
 * the right icon removes that ring through DataRepository and then refreshes the list.
 */
package com.bralavia.clock.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torvidor.clock.R;
import com.bralavia.clock.common.CommonAdapter;
import com.bralavia.clock.common.CommonViewHolder;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.model.RingEditItem;

public class RingEditListViewAdapter extends CommonAdapter<RingEditItem> implements View.OnClickListener {

    public RingEditListViewAdapter(Context context) {
        super(context, R.layout.item_ring_edit);
    }

    @Override
    protected void fillItemData(CommonViewHolder viewHolder, RingEditItem itemData, int position) {
        if (itemData != null) {
            //序号文本
            String ringNoFmt = mContext.getString(R.string.ring_no_format);
            viewHolder.setTextForTextView(R.id.tv_ring_no, String.format(ringNoFmt, itemData.no));

            //网路铃声及本地铃声文本切换
            int nameResId = R.string.type_local;
            // Type 1 is labelled online; every other value falls back to local.
            if (itemData.getRingType() == 1) {
                nameResId = R.string.type_online;
            }
            String ringType = mContext.getString(nameResId);
            viewHolder.setTextForTextView(R.id.tv_ring_type, ringType);

            //铃声名字文本
            viewHolder.setTextForTextView(R.id.tv_ring_title, itemData.title);
            ImageView rightView = (ImageView) viewHolder.getView(R.id.iv_cabin_right);
            // Position is stored on the recycled icon so that onClick knows which row was tapped.
            rightView.setTag(position);
            rightView.setOnClickListener(this);
        }
    }
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();

        // The same item is removed with both flag values, true and false. notifyDataSetChanged
        // then redraws from mData, whatever it holds after those calls.
        DataRepository.removeRingFromEditList(true, mData.get(position));
        DataRepository.removeRingFromEditList(false, mData.get(position));

        notifyDataSetChanged();//刷新列表
    }
}
