/*
 * Calls a remote API over HTTP and turns each JSON reply into a Result: weather text, a list of
 * channels, or the status of one channel. Each method starts with a failed Result, sends its
 * parameters through URLConnUtils, parses the reply with toJson, and sets success only after the
 * fields it needs have been read. Any exception leaves the failed Result as it is.
 */
package com.bralavia.clock.service;

import android.util.Log;

import com.bralavia.clock.bean.ChannelListBean;
import com.bralavia.clock.bean.Constant;
import com.bralavia.clock.bean.Result;
import com.bralavia.clock.util.URLConnUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostService {

	private static final String LOGTAG = "PostService";

	/**
	 * Sends city as a GET query and stores the weather_content string as data. A null reply, which
	 * doGet returns on error, or a reply without that key throws into the catch.
	 */
	public static Result getWeatherInfo(String cityId) {
		Result result = new Result();
		result.setSuccess(false);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		URLConnUtils.addParam(nameValuePairs, "city", cityId);
		String res = URLConnUtils.doGet(Constant.getWeatherUrl(), nameValuePairs);
		Log.e(LOGTAG, "getWeatherInfo" + " cityId=" + cityId + ";res=" + res);
		try {
			String info = toJson(res).getString("weather_content");
			result.setData(info);
			result.setSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Result getChannelListInfo(String cityId) {
		Result result = new Result();
		result.setSuccess(false);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		URLConnUtils.addParam(nameValuePairs, "apitype", "cl");
		String res = URLConnUtils.doPost(Constant.getApiUrl(), nameValuePairs);
		Log.e(LOGTAG, "getWeatherInfo" + " cityId=" + cityId + ";res=" + res);
		try {
			JSONObject jsonObject = toJson(res);

			// statusmsg is read before the result flag, so it is kept even when result is false or
			// a later key is missing.
			result.setStatusmsg(jsonObject.getString("statusmsg"));

			boolean flag = jsonObject.getBoolean("result");
			if (flag) {
				JSONArray data = jsonObject.getJSONArray("data");
				int size = data.length();
				ArrayList<ChannelListBean> channelListInfo = new ArrayList<ChannelListBean>(size);
				// One missing key or wrong type in any element throws, so the whole list is
				// dropped and success stays false; no partial list is returned.
				for (int i = 0; i < size; i++) {
					JSONObject jsonBean = data.getJSONObject(i);
					ChannelListBean bean = new ChannelListBean();
					bean.setDescription(jsonBean.getString("description"));
					bean.setId(jsonBean.getString("channel_id"));
					bean.setSmallIcon(jsonBean.getString("ads_image"));
					bean.setName(jsonBean.getString("name"));
					bean.setAuthor(jsonBean.getString("podcastor"));
					bean.setEnable(jsonBean.getBoolean("enabled"));
					channelListInfo.add(bean);
				}// end for
				result.setData(channelListInfo);
			}// end if
			result.setSuccess(flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Result getChannelInfo(String channelId) {
		Result result = new Result();
		result.setSuccess(false);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		URLConnUtils.addParam(nameValuePairs, "apitype", "cd");
		URLConnUtils.addParam(nameValuePairs, "cid", channelId);
		String res = URLConnUtils.doPost(Constant.getApiUrl(), nameValuePairs);
		Log.e(LOGTAG, "getWeatherInfo" + " res=" + res);
		try {
			JSONObject jsonObject = toJson(res);
			result.setStatusmsg(jsonObject.getString("statusmsg"));
			boolean flag = jsonObject.getBoolean("result");

			// Only statusmsg and the result flag are taken from the reply; data stays unset.
			result.setSuccess(flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONObject toJson(String res) throws JSONException {
		return new JSONObject(res);
	}
}
