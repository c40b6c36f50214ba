/*
 * Fills each local track row with its title, a speaker checkbox showing whether the track is
 * playing, and a plus icon. The plus icon is selected when DataRepository reports that the track's
 * data is already in the ring edit list. Clicks on both controls come back to this adapter. It
 * reads the row position from the view's tag and passes it to OnClickViewListener.
 */
package com.bralavia.clock.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.torvidor.clock.R;
import com.bralavia.clock.common.CommonAdapter;
import com.bralavia.clock.common.CommonViewHolder;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.model.TrackInfo;

public class LocalRingListViewAdapter extends CommonAdapter<TrackInfo> implements View.OnClickListener {

    private OnClickViewListener mOnClickViewListener = null;

    public LocalRingListViewAdapter(Context context) {
        super(context, R.layout.item_local_ring);
    }

    @Override
    protected void fillItemData(CommonViewHolder viewHolder, TrackInfo itemData, int position) {
        if (itemData != null) {
            View rightView = viewHolder.findViewById(R.id.iv_plus_right);
            rightView.setOnClickListener(this);
            // The tag is rewritten on every bind because rows are recycled, so a click maps to the
            // row's current position.
            rightView.setTag(position);

            CheckBox cb = (CheckBox) viewHolder.findViewById(R.id.cb_speaker);
            cb.setOnClickListener(this);
            cb.setTag(position);

            // A null title is shown as an empty string.
            String title = itemData.title ==null ? "" : itemData.title;
            viewHolder.setTextForTextView(R.id.tv_ring_title, title); //歌曲名
            cb.setChecked(itemData.playing); //铃声播放按钮状态
            viewHolder.setSelected(R.id.iv_plus_right,
                    DataRepository.localLineInRingEditListBak(itemData.data)); // 判断铃声是否已被选择
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing beyond the checkbox's own toggle.
        if(mOnClickViewListener != null){
            int position = (int) v.getTag();
            switch (v.getId()){
                case R.id.iv_plus_right: //增加本地铃声
                    mOnClickViewListener.onClickPlus(position);
                    break;
                case R.id.cb_speaker: //点击播放按钮
                    doClickSpeaker((CheckBox) v,position);
                    break;
            }
        }
    }

    /**
     * 单击本地铃声播放按钮
     * @param cb
     * @param position
     */
    private void doClickSpeaker(CheckBox cb, int position) {
        // A CheckBox toggles before its click listener runs, so isChecked is the new state. True
        // means the user just asked to play.
        mOnClickViewListener.onClickSpeaker(position, cb.isChecked());
    }

    public void setOnClickViewListener(OnClickViewListener onClickViewListener) {
        this.mOnClickViewListener = onClickViewListener;
    }

    public interface OnClickViewListener{
        /**
         * 单击增加图标
         * @param position
         */
        void onClickPlus(int position);

        /**
         * 单击本地铃声播放按钮
         * @param position
         */
        void onClickSpeaker(int position, boolean isPlaying);
    }
}
