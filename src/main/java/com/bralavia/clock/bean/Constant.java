/*
 * Each URL joins Constants.HOST and a path constant with a single slash between them.
 */
package com.bralavia.clock.bean;

import com.bralavia.clock.common.Constants;

/**
 * Server URLs used by PostService.
 */
public class Constant {

	public static String getApiUrl() {
		return Constants.HOST + "/" + Constants.API_URL;
	}

	public static String getWeatherUrl() {
		return Constants.HOST + "/" + Constants.WEATHER;
	}
}
