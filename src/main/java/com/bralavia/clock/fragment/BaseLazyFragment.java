/*
 * Two flags gate the callbacks: mPrepared holds them back until the host activity exists, and
 * mFirstVisible separates the first showing from later ones. The pager can call setUserVisibleHint
 * before the views exist, so onActivityCreated replays the stored hint once the page is prepared.
 */
package com.bralavia.clock.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of a ViewPager that loads lazily: onFirstUserVisible runs the first time the page is
 * both created and shown to the user, onUserVisible/onUserInvisible on later changes.
 */
public abstract class BaseLazyFragment extends Fragment {

    private boolean mPrepared = false;
    /**
     * Stays true until the first showing, so a hide that comes before any showing triggers no
     * onUserInvisible.
     */
    private boolean mFirstVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getContentViewLayoutID(), container, false);
        initViewsAndEvents(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrepared = true;
        if (getUserVisibleHint()) {
            userVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives this early is not lost: super has already stored it, and
        // onActivityCreated reads it back through getUserVisibleHint.
        if (!mPrepared) {
            return;
        }
        if (isVisibleToUser) {
            userVisible();
        } else if (!mFirstVisible) {
            onUserInvisible();
        }
    }

    private void userVisible() {
        if (mFirstVisible) {
            mFirstVisible = false;
            onFirstUserVisible();
        } else {
            onUserVisible();
        }
    }

    protected abstract int getContentViewLayoutID();

    protected abstract void initViewsAndEvents(View root);

    protected abstract void onFirstUserVisible();

    protected abstract void onUserVisible();

    protected abstract void onUserInvisible();
}
