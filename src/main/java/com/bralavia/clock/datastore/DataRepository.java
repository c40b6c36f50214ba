/*
 * Keeps the ringstone list under edit and a backup list in static fields shared across the
 * process. setCurrentRingEditList starts an edit by adopting a list and filling the backup with
 * copies of its items. The add, remove and lookup methods then work on either list, matching local
 * rings (type 0) by data and online rings by channel_id. copyBakToRingEditList rebuilds the
 * working list from the backup, and clearCurrentRingEdit drops the working list and empties the
 * backup.
 */
package com.bralavia.clock.datastore;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bralavia.clock.model.RingEditItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataRepository {

    private final static String LOGTAG = "DataRepository";

    private static List<RingEditItem> mRingEditList = new ArrayList<RingEditItem>(); // 在编辑的铃声列表
    /**
     * Never reassigned, so unlike the working list it is never null.
     */
    private static List<RingEditItem> mRingEditListBak = new ArrayList<RingEditItem>();

    public interface OnResponse {
        public void onSuccess();

        public void OnError();
    }

    /**
     * Empties the working list, which is also the caller's adopted list, and sets the field to
     * null. Until setCurrentRingEditList runs again, getCurrentRingEditList returns null and the
     * reset and copy-back methods do nothing.
     */
    public static void clearCurrentRingEdit() {
        if (mRingEditList != null) {
            mRingEditList.clear();
            mRingEditList = null;
        }
        mRingEditListBak.clear();
    }

    public static void clearCurrentRingEditBak() {
        mRingEditListBak.clear();
    }

    public static List<RingEditItem> getCurrentRingEditList() {
        return mRingEditList;
    }

    /**
     * Adopts the caller's list by reference. A different previous list is emptied, which any other
     * holder of it will see. The backup is refilled with copies of the items, so removals from it
     * renumber none of the working list's items.
     */
    public static void setCurrentRingEditList(@NonNull List<RingEditItem> ringEditList) {
        if (mRingEditList != null && ringEditList != mRingEditList) {
            mRingEditList.clear();
        }
        mRingEditList = ringEditList;
        mRingEditListBak.clear();
        for (RingEditItem item : mRingEditList) {
            mRingEditListBak.add(item.copy());
        }
    }

    /**
     * Refills the existing working list object with the given items and empties the backup.
     * Passing the working list itself does nothing.
     */
    public static void resetCurrentRingEditList(@NonNull List<RingEditItem> ringEditList){
        if(ringEditList != mRingEditList){
            if(mRingEditList != null ){
                mRingEditList.clear();
                mRingEditList.addAll(ringEditList);
                mRingEditListBak.clear();
            }else{
                Log.i("bralavia", "current edit list is null");
            }
        }
    }

    /**
     * fromBackup picks the backup list. Local rings (type 0) match by data; any other type removes
     * only type 1 items with the same channel_id.
     */
    public static void removeRingFromEditList(boolean fromBackup,@NonNull RingEditItem data) {
        List<RingEditItem> ringEditList = mRingEditList;
        if (fromBackup) {
            ringEditList = mRingEditListBak;
        }
        if (ringEditList != null) {
            int n = ringEditList.size();
            List<RingEditItem> removeList = new ArrayList<RingEditItem>(n);
            if (data.getRingType() == 0) {
                for (int i = 0; i < n; i++) {
                    RingEditItem im = ringEditList.get(i);
                    if (im.getRingType() == 0 && data.data.equals(im.data)) {
                        removeList.add(im);
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    RingEditItem im = ringEditList.get(i);
                    if (im.getRingType() == 1 && data.channel_id == im.channel_id) {
                        removeList.add(im);
                    }
                }
            }

            // Matches are collected first and removed here, so indices stay valid during the scan.
            n = removeList.size();
            for (int i = 0; i < n; i++) {
                ringEditList.remove(removeList.get(i));
            }
            // Renumbers after any removal. For example, numbers 1,2,3,4 with 2 removed are sorted
            // to 1,3,4 and become 1,2,3. A number at or below its position is kept.
            if(n > 0){
                Collections.sort(ringEditList, new Comparator<RingEditItem>() {
                    @Override
                    public int compare(RingEditItem lhs, RingEditItem rhs) {
                        return lhs.no - rhs.no;
                    }
                });
                n = ringEditList.size();
                for (int i = 0; i < n; i++) {
                    RingEditItem im = ringEditList.get(i);
                    if(im.no > i + 1){
                        im.no = i + 1;
                    }
                }
            }
        }



    }


    /**
     * Adds the item to the backup unless a match is already there: same data among local rings, or
     * same channel_id among type 1 rings. The item gets a number one past the highest no, so
     * existing 1,2,5 give 6. The item itself is stored, not a copy.
     */
    public static void addRingToEditListBak(@NonNull RingEditItem item) {
        if (mRingEditListBak != null) {
            int n = mRingEditListBak.size();
            int maxNo = 0;
            for (int i = 0; i < n; i++) {
                RingEditItem im = mRingEditListBak.get(i);
                if (item.getRingType() == 0) {
                    if (im.getRingType() == 0 && item.data.equals(im.data)) {
                        return;
                    }
                } else {
                    if (im.getRingType() == 1 && item.channel_id == im.channel_id) {
                        return;
                    }
                }
                maxNo = Math.max(maxNo,im.no);
            }
            item.no = maxNo + 1;
            Log.e(LOGTAG, "addRingToEditListBak item=" + item.channel_id);
            mRingEditListBak.add(item);
        }
        Log.e(LOGTAG, "addRingToEditListBak mRingEditListBak=" + mRingEditListBak.size());
    }

    /**
     * Compares channel_id with every backup item whatever its type.
     */
    public static boolean onLineRingInRingEditListBak(int channel_id) {
        boolean ret = false;
        int n = mRingEditListBak.size();
        for (int i = 0; i < n; i++) {
            Log.e(LOGTAG, "channel_id =" + channel_id + ";n=" + n + ";mRingEditListBak.get(i).channel_id=" + mRingEditListBak.get(i).channel_id);
            if (channel_id == mRingEditListBak.get(i).channel_id) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Null or empty data gives false; only type 0 items are compared.
     */
    public static boolean localLineInRingEditListBak(String data) {
        if(!TextUtils.isEmpty(data) && mRingEditListBak != null){
            int n = mRingEditListBak.size();
            for (int i = 0; i < n; i++) {
                RingEditItem item = mRingEditListBak.get(i);
                if(item.getRingType() == 0 && data.equals(item.data)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores the working list from the backup with copies of its items; does nothing after
     * clearCurrentRingEdit has set the working list to null.
     */
    public static void copyBakToRingEditList(){
        if(mRingEditList != null && mRingEditListBak != null){
            mRingEditList.clear();
            for (RingEditItem item : mRingEditListBak) {
                // Items are copied, so later changes to backup items do not reach the working
                // list.
                mRingEditList.add(item.copy());
            }
        }
    }

}
