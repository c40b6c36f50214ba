/*
 * Shows a paged list of online channels that are fetched as JSON through Volley, with
 * swipe-to-refresh and load-more both calling onRefresh. Each call requests page mCurPage. A good
 * reply keeps only the enabled channels, appends them to mListData and moves to the next page, and
 * calls stop being sent once every page index up to total_pages has been requested. Each row lets
 * the user preview the channel's audition audio on the shared music player, add the channel to or
 * remove it from the ring edit list, show or hide its description, and watch download progress.
 * mListData is shared by the adapter and every click handler, and mCurrentPlayingPosition is an
 * index into it.
 */
package com.bralavia.clock.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.torvidor.clock.R;
import com.bralavia.clock.BralaviaApplication;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.download.WDDownloadManager;
import com.bralavia.clock.model.ChanelListItem;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.util.ProgressBarUtils;
import com.bralavia.clock.util.ToastUtils;
import com.bralavia.clock.util.VolleyHelper;
import com.bralavia.clock.widget.LoadMoreListView;
import com.bralavia.clock.widget.NumberProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineRingsFragment extends BaseLazyFragment implements SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLoadMoreListener {
    private static final String LOGTAG = "OnlineRingsFragment";
    private SwipeRefreshLayout mRefreshLayout;// 下拉刷新布局
    private LoadMoreListView mListView;// 代替Listview的下拉控件和mRefreshLayout互斥

    private static final int MSG_REFRESH_COMPLETE = 0x001;
    private static final int MSG_LOADMORE_COMPLETE = 0x002;

    private int mCurPage = 0;// 当前页数
    /**
     * Stays -1 until the first good reply, and while it is -1 the end-of-pages check in onRefresh
     * is skipped.
     */
    private int mCurTotalPage = -1;
    /**
     * The backing list for the adapter. It only grows, page by page.
     */
    private List<ChanelListItem> mListData = new ArrayList<ChanelListItem>();

    private OnlineRingListViewAdapter mAdapter = null;

    private static final String AUDIO_DIR = Environment.DIRECTORY_DOWNLOADS + "/bralavia/";

    private MusicPlayer mMusicPlayer = null;

    private Map<Integer, String> map = new HashMap<Integer, String>();

    /**
     * 当目前音乐播放完成后，会触发此监听器
     */
    private MusicPlayer.OnPlayCompletionListener mOnPlayCompletionListener = new MusicPlayer.OnPlayCompletionListener() {
        @Override
        public void onPlayCompletion() {
            stopMusic();
        }
    };

    private Context mContext;

    // 用于记录当前播放的音乐的位置,令其在停止音乐后，自动将其playing设为false;
    private int mCurrentPlayingPosition = -1;

    /**
     * Used when the system restores the fragment, with the application context in place of the
     * activity.
     */
    public OnlineRingsFragment() {
        // Delegates so that both construction paths register the same completion listener.
        this(BralaviaApplication.appContext);
    }

	/**
	 * The player listener is added here once per instance and removed in onDestroy.
	 */
	public OnlineRingsFragment(Context context) {
		mContext = context;

        mMusicPlayer = BralaviaApplication.getMusicPlayer();
        mMusicPlayer.addOnPlayCompletionListener(mOnPlayCompletionListener);
    }

    /**
     * The first time the page becomes visible it loads page 0, because mCurPage starts at 0.
     */
    @Override
    protected void onFirstUserVisible() {
        onRefresh();// 直接刷新
    }

    @Override
    protected void onUserVisible() {
    }

    @Override
    protected void onUserInvisible() {
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_online_ring;
    }

    @Override
    protected void initViewsAndEvents(View root) {
        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefreshlayout);
        mListView = (LoadMoreListView) root.findViewById(R.id.lv_online_ring);
        // The adapter reads mListData directly, so it needs no data passed in.
        mAdapter = new OnlineRingListViewAdapter();
        mListView.setAdapter(mAdapter);

        mRefreshLayout.setColorSchemeResources(
                R.color.holo_red_light,
                R.color.holo_green_light,
                R.color.holo_blue_bright,
                R.color.holo_orange_light);
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(this);

        mListView.setOnLoadMoreListener(this);
        // The load-more footer calls onLoadMore, which uses the same request path as a refresh.
        mListView.setCanLoadMore(true);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Image loading is paused during a fling and resumed when scrolling stops. A touch
            // scroll leaves the current state unchanged.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 设置网络图片的加载
                    Glide.with(OnlineRingsFragment.this).resumeRequests();
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    Glide.with(OnlineRingsFragment.this).pauseRequests();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the spinner in case a request was still outstanding.
        ProgressBarUtils.hideProgressBar();

        mMusicPlayer.removeOnPlayCompletionListener(mOnPlayCompletionListener);
    }

    /**
     * Nothing is filtered here, because disabled channels were already dropped by the parser. Each
     * item is appended to mListData, and the same list object is returned, so the assignment in
     * onResponse keeps pages adding up. For example, a first page with 10 enabled channels and a
     * second with 8 gives 18 rows.
     */
    private List<ChanelListItem> getValidItems(List<ChanelListItem> data) {
        if (data != null) {
			for (ChanelListItem item : data) {
				Log.e(LOGTAG, "getValidItems item.channel_id=" + item.channel_id);
				     mListData.add(item);
			}
		}
        return mListData;
    }

    @Override
    public void onRefresh() {
        // Every path below hides this spinner again: success, result false, a parse failure, a
        // network error, and the end-of-pages case.
        ProgressBarUtils.showProgressBar(getActivity());
        // The page index is read when the request is built, which happens before the page check
        // below.
        JsonObjectRequest jsonReq = new JsonObjectRequest(Constants.URL_CHANEL_LIST +
                "&pagesize=" + Constants.REQUEST_PAGENUM + "&pageindex=" + mCurPage,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                Log.d(LOGTAG, "onResponse =" + json.toString());
                try {
                    // When result is false, statusmsg is shown and mCurPage is not advanced, so
                    // the next refresh asks for the same page again.
                    final boolean result = json.getBoolean("result");
                    final String statusmsg = json.getString("statusmsg");
                    if (result) {
                        // total_pages is reread on every good reply, so the end check follows the
                        // server's latest count.
                        mCurTotalPage = json.getInt("total_pages");
                        List<ChanelListItem> data = new ArrayList<>();
                        JSONArray array = json.getJSONArray("data");
                        Log.d(LOGTAG, "array.length() =" + array.length()
                                + ";mCurTotalPage=" + mCurTotalPage);
                        for (int i = 0; i < array.length(); i++) {
                            ChanelListItem item = new ChanelListItem();
                            JSONObject itemData = array.getJSONObject(i);

                            // Any missing key makes the getter throw, which jumps to the catch
                            // block. The page's parsed items are then lost and mCurPage stays the
                            // same.
                            int channel_id = itemData.getInt("channel_id");
                            item.setChannel_id(channel_id);
                            String name = itemData.getString("name");
                            item.setName(name);
                            String create_date = itemData.getString("create_date");
                            item.setCreate_date(create_date);
                            String description = itemData.getString("description");
                            item.setDescription(description);
                            String podcastor = itemData.getString("podcastor");
                            item.setPodcastor(podcastor);
                            String ads_image = itemData.getString("ads_image");
                            item.setAds_image(ads_image);
                            String audition = itemData.getString("audition");
							item.audition = audition;
                            boolean enabled = itemData.getBoolean("enabled");
                            item.setEnabled(enabled);

                            // Disabled channels are dropped, so positions in mListData count
                            // enabled channels only.
                            if (enabled)
								data.add(item);
                        }

                        mListData = getValidItems(data);
                        mAdapter.notifyDataSetChanged();
                        // The page index moves forward only after the page's rows have been added.
                        mCurPage++;
                    } else {
                        ToastUtils.showToast(statusmsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The refresh indicator, spinner and load-more state are cleared for a successful
                // result, for result false and for a reply that does not parse.
                mRefreshLayout.setRefreshing(false);
                ProgressBarUtils.hideProgressBar();
                mListView.onLoadMoreComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure leaves mCurPage unchanged, so the next attempt asks
                // for the same page again.
                mRefreshLayout.setRefreshing(false);
                ProgressBarUtils.hideProgressBar();

                ToastUtils.showToast(error.getMessage());

                mListView.onLoadMoreComplete();
            }
        });

        // Stops once every page index has been requested. With total_pages 3, pages 0, 1 and 2 are
        // fetched; then mCurPage 3 > 2, so the toast is shown, the load-more footer ends its
        // loading and the built request is never queued.
        if (mCurTotalPage != -1 && mCurPage > mCurTotalPage - 1) {
            mRefreshLayout.setRefreshing(false);
            ProgressBarUtils.hideProgressBar();

            ToastUtils.showToast("已取出所有频道");
            mListView.onLoadMoreComplete();
        } else {
            // The request is queued only while pages remain.
            VolleyHelper.getInstance().getRequestQueue().add(jsonReq);
        }

    }

    @Override
    public void onLoadMore() {
        // Loading more and refreshing share one path, and both request the next page index.
        onRefresh();
    }

    /**
     * 停止音乐，并且改变播放按钮状态。
     */
    public void stopMusic() {
        // Playback stops first, and then the row that was started has its checkbox state cleared.
        mMusicPlayer.stopAndRemoveList();
        if (mCurrentPlayingPosition >= 0) {// 当前有音乐正在播放
            final ChanelListItem musicInfoItem = mListData.get(mCurrentPlayingPosition);
            musicInfoItem.playing = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only one row is flagged as playing: the previous row's flag is cleared, and the tapped row
     * takes the checkbox state. Playback always stops first. New audio starts only when the box is
     * checked and the channel has an audition path.
     */
    public void onClickSpeaker(View v, int position, boolean checked) {
        if (mCurrentPlayingPosition >= 0 && mCurrentPlayingPosition < mAdapter.getCount()) {
            final ChanelListItem previousItem = mListData.get(mCurrentPlayingPosition);
            previousItem.playing = false;
        }
        ChanelListItem item = mListData.get(position);
        if (item != null) {
            item.playing = checked;
            mAdapter.notifyDataSetChanged();
            mCurrentPlayingPosition = position;
            mMusicPlayer.stopAndRemoveList();
            if (checked && !TextUtils.isEmpty(item.audition)) {
				playMusic(item);
            }
        }
    }

    /**
     * Plays only when the item is flagged as playing, a flag onClickSpeaker has just set from the
     * checkbox. The result is true in every case.
     */
    private boolean playMusic(ChanelListItem item) {
        if (item.playing) {
			MusicsListEntity mle = new MusicsListEntity();
			String url = getAudioUrl(item);
			Log.i("test", "music url: " + url);
			mle.setUrl(url);
			mle.setArtist(item.getPodcastor());
			mMusicPlayer.onlyOneMusicList(mle);
			mMusicPlayer.play();
		}
        return true;
    }

	/**
	 * Joins HOST with the audition path using exactly one slash. For example, "a.mp3" and "/a.mp3"
	 * both give HOST + "/a.mp3". A null or empty audition gives HOST alone.
	 */
	private String getAudioUrl(ChanelListItem item) {
		String url = Constants.HOST;
		if (!TextUtils.isEmpty(item.audition)) {
			if (item.audition.startsWith("/")) {
				url += item.audition;
			} else {
				url = url + "/" + item.audition;
			}
		}
		return url;
	}

    /**
     * Online entries use ring type 1 and are looked up by channel_id. The tapped view's selected
     * state is flipped directly instead of refreshing the adapter.
     */
    public void onClickPlus(View v, int position) {
        ChanelListItem item = mListData.get(position);

        RingEditItem ri = new RingEditItem();
        ri.setRingType(1);
        ri.channel_id = item.channel_id;
        ri.title = item.name;
        ri.singer = item.podcastor;

        boolean inQueue = DataRepository.onLineRingInRingEditListBak(item.channel_id);
        if (inQueue) {
            DataRepository.removeRingFromEditList(true, ri);
            v.setSelected(false);
        } else {
            v.setSelected(true);
            DataRepository.addRingToEditListBak(ri);
        }
    }

    /**
     * Truncates to a whole percent. For example, progress 250 of max 1000 gives "25%", and 999 of
     * 1000 gives "99%". Progress above max is capped at "100%", and a progress or max of zero or
     * less gives "0%".
     */
    public static String getNotiPercent(long progress, long max) {
        int p = 0;
        if (progress > 0 && max > 0) {
            if (progress > max) {
                p = 100;
            } else {
                p = (int) ((((double) progress) / ((double) max)) * 100d);
            }
        }
        return new StringBuilder(16).append(p).append("%").toString();
    }

    /**
     * Running, paused and pending all count as downloading. Any other status, such as successful
     * or failed, does not.
     */
    public static boolean isDownloading(int downloadManagerStatus) {
        return downloadManagerStatus == DownloadManager.STATUS_RUNNING
                || downloadManagerStatus == DownloadManager.STATUS_PAUSED
                || downloadManagerStatus == DownloadManager.STATUS_PENDING;
    }

    private class OnlineRingListViewAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so an id is no longer valid once mListData changes
            // order.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A newly inflated row caches its child views in a ViewHolder tag. The checkbox
            // listener is set only here, while the plus listener is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_online_ring, parent, false);
                holder = new ViewHolder();
                holder.add = (ImageView) convertView.findViewById(R.id.iv_plus_right);
                holder.tvChannelName = (TextView) convertView.findViewById(R.id.tv_channel_name);
                holder.cbSpeaker = (CheckBox) convertView.findViewById(R.id.cb_speaker);
                holder.cbSpeaker.setOnClickListener(this);
                holder.npb = (NumberProgressBar) convertView.findViewById(R.id.number_progress_bar);
                holder.desc = (TextView) convertView.findViewById(R.id.tv_channel_descrition);
                holder.tvAlbum = (TextView) convertView.findViewById(R.id.tv_name_album);
                holder.ivAvator = (ImageView) convertView.findViewById(R.id.iv_avator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.add.setOnClickListener(this);
            // A new listener is made on each bind so that it captures this row's current position.
            holder.ivAvator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayChannelDescription(position);
                }
            });
            // Positions are stored in the tags because onClick reads them to find the row that was
            // tapped.
            holder.add.setTag(position);
            holder.cbSpeaker.setTag(position);

            ChanelListItem itemData = mListData.get(position);
            if (itemData != null) {
                Log.e(LOGTAG, "getView itemData.channel_id=" + itemData.channel_id);

                // Rebinds the checkbox from the item's flag so that a recycled view does not keep
                // another row's state.
                holder.cbSpeaker.setChecked(itemData.playing);
                holder.add.setSelected(DataRepository
                        .onLineRingInRingEditListBak(itemData.channel_id));

                holder.tvChannelName.setText(itemData.name);
                holder.desc.setText(itemData.description);
                holder.desc.setVisibility(itemData.showDescription ? View.VISIBLE : View.GONE);
                holder.tvAlbum.setText(itemData.podcastor);

                // The download progress is looked up by the channel's audio URL. Any value from 0
                // to 99 shows the progress bar in place of the plus icon, and 100 or any value
                // outside that range shows the plus icon with its in-list state.
                int progress = WDDownloadManager.getProgress(getAudioUrl(itemData));
                if (progress < 100 && progress >= 0) {
                    holder.npb.setVisibility(View.VISIBLE);
                    holder.add.setVisibility(View.INVISIBLE);
                    holder.npb.setProgress(progress);
                } else {
                    holder.npb.setVisibility(View.GONE);
                    holder.add.setVisibility(View.VISIBLE);
                    holder.add.setSelected(DataRepository
                                                   .onLineRingInRingEditListBak(itemData.channel_id));
                }

                // Builds the image URL the same way as getAudioUrl, but only a null path leaves
                // HOST alone; an empty path gives HOST + "/".
                String url = Constants.HOST;
                if (itemData.ads_image != null) {
                    if (itemData.ads_image.startsWith("/")) {
                        url += itemData.ads_image;
                    } else {
                        url = url + "/" + itemData.ads_image;
                    }
                }

                // The launcher icon is shown until the image loads, and it stays if the load
                // fails.
                Glide.with(OnlineRingsFragment.this)
                        .load(url)
                        .placeholder(R.drawable.ic_launcher)
                        .crossFade()
                        .into(holder.ivAvator);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the boxed position set in getView and is unboxed here by the cast.
            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.iv_plus_right:
                    onClickPlus(v, position);
                    break;
                case R.id.cb_speaker:
                    onClickSpeaker(v, position, ((CheckBox) v).isChecked());
                    break;
            }
        }

        /**
         * Toggles the flag that getView reads to show or hide the description text, and then
         * redraws the list.
         */
        private void displayChannelDescription(int position) {
            ChanelListItem item = mListData.get(position);
            if (item != null) {
                item.showDescription = !item.showDescription;
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Holds one row's child views so that a recycled row skips findViewById.
         */
        public class ViewHolder {
            ImageView ivAvator;
            TextView tvChannelName;
			TextView tvAlbum;
			CheckBox cbSpeaker;
			ImageView add;
            TextView desc;
            NumberProgressBar npb;
        }
    }

}
