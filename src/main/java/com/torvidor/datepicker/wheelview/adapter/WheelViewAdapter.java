package com.torvidor.datepicker.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * View wheel adapter: it builds one view per item and may reuse an old view passed in. The old
 * view can be null or of another type, so implementations must check it before binding. Observers
 * get change notices until unregistered, and the centre of the wheel has its own empty item view.
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 *
	 * @return the count of wheel items
	 */
    int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index ,the range is from 0 to adapter.getItemsCount()
     * @param contentView the old view to reuse if possible. 
     * 		  Note: You should check that this view is non-null and of an appropriate type before using. 
     * 		  If it is not possible to convert this view to display the correct data,this method can create a new view.
     * @param parent the parent view that this view will be attached to 
     * @return the wheel item contentView.
     */
    View getItem(int index,View contentView, ViewGroup parent);
    
    /**
     * get a wheel empty item for center
     * @param contentView the old view to reuse if possible. 
     * @param parent the parent view that this view will be attached to 
     * @return the empty item for the center of wheel
     */
    View getEmptyItem(View contentView, ViewGroup parent);
    
    /**
     * present this adapter a observer.When this adapter has content changed, it will notify this observer.
     * @param observer the observer which want to observe the change of view
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * unregister the view change observer, the observer will stop to observe the change of adapter view.
     * @param observer the observer which want to unregister
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
