package com.bralavia.clock.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the process; init must run first (BralaviaApplication does it).
 */
public class VolleyHelper {

	private static final VolleyHelper sInstance = new VolleyHelper();
	private RequestQueue mRequestQueue;

	public static VolleyHelper getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
