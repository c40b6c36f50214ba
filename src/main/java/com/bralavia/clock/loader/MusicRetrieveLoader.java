/*
 * Queries external audio in the media store with the caller's selection, arguments and sort order,
 * and turns each row into a TrackInfo. The last result is cached in mData, so a restart delivers
 * it at once and reloads only when content has changed or nothing is cached; stopping cancels a
 * load in progress.
 */
package com.bralavia.clock.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import com.bralavia.clock.model.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the device's audio (title, file path, artist) from the media store in the background.
 */
public class MusicRetrieveLoader extends AsyncTaskLoader<List<TrackInfo>> {

    private static final String[] PROJECTION = {MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST};

    private String mSelection;
    private String[] mSelectionArgs;
    private String mSortOrder;
    /**
     * Null until the first result is delivered; onStartLoading treats null as meaning a load is
     * needed.
     */
    private List<TrackInfo> mData;

    public MusicRetrieveLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    public List<TrackInfo> loadInBackground() {
        List<TrackInfo> list = new ArrayList<TrackInfo>();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, mSelection, mSelectionArgs, mSortOrder);
        // A null cursor yields an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TrackInfo info = new TrackInfo();
                // Column indexes follow PROJECTION's order: 0 is the title, 1 the file path and 2
                // the artist.
                info.title = cursor.getString(0);
                info.data = cursor.getString(1);
                info.artist = cursor.getString(2);
                list.add(info);
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public void deliverResult(List<TrackInfo> data) {
        mData = data;
        // The result is kept even while stopped, so the next start can deliver it without querying
        // again.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
