/*
 * Sends HTTP GET and POST requests with form-encoded parameters and returns the response body as a
 * string; the two-argument forms return null on failure. It also downloads a file to a folder on
 * external storage. Each request builds its own HttpClient with connect and socket timeouts and
 * shuts its connection manager down when done. Downloads are written under a temporary name first
 * and get the name taken from the URL only once the copy ends without error.
 */
package com.bralavia.clock.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.bralavia.clock.BralaviaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class URLConnUtils {
	private final static String LOGTAG = "URLConnUtils";

	/**
	 * Connect and read timeout in milliseconds for getDownLoadFiles; the two below are the
	 * HttpClient timeouts for doGet and doPost.
	 */
	public static final int NET_TIMEOUT = 40000;
	public static final int DEFAULT_CONN_TIMEOUT = 50000; // 50s
	public static final int DEFAULT_SO_TIMEOUT = 50000; // 50s

	public static final String GET = "GET";
	public static final String POST = "POST";

	public static final String TEMP = ".tmp";

	private static Context getAppContext() {
		return BralaviaApplication.getInstance();
	}

	/**
	 * Returns true only when an active network exists and reports itself available; a missing
	 * ConnectivityManager counts as no network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Unlike doPost, this wrapper does not check the network first; a failed request still gives
	 * null because the inner doGet catches everything.
	 */
	public static String doGet(String url, List<NameValuePair> params) {
		return doGet(url, params, DEFAULT_CONN_TIMEOUT, DEFAULT_SO_TIMEOUT, HTTP.UTF_8);
	}

	public static String doPost(String url, List<NameValuePair> params) {
		String retVal = null;
		Log.e("Demo", "doPost url=" + url);
		// With no network, no request is made and null is returned, as it is when the inner doPost
		// throws.
		if (isNetworkAvailable(getAppContext())) {
			try {
				retVal = doPost(url, params, DEFAULT_CONN_TIMEOUT, DEFAULT_SO_TIMEOUT, HTTP.UTF_8, HTTP.UTF_8);
			} catch (Exception e) {
				Log.e(LOGTAG, "doPost last exception");
				e.printStackTrace();
			}

		}
		return retVal;
	}

	private static ArrayList<String> parseDomain(String url) {
		ArrayList<String> urls = new ArrayList<String>();
		int pos = url.substring("http://".length()).indexOf("/");
		int end = "http://".length() + pos + 1;
		String domain = url.substring(0, end);
		urls.add(domain);

		urls.add(url.substring(end));
		Log.e(LOGTAG, "parseDomain" + " domain=" + domain + ";urls[1]=" + urls.get(1) + ";end=" + end);
		return urls;
	}

	/**
	 * use HttpClient to get data
	 * 
	 * @param url
	 *            url string
	 * @param params
	 *            params key-pair values
	 * @param connTimeOut
	 *            connection time out value
	 * @param soTimeOut
	 *            socket connection time out value
	 * @param contentEncode
	 *            content encode, UTF-8 or GBK is possible
	 * @return String
	 */
	private static String doGet(String url, List<NameValuePair> params, int connTimeOut, int soTimeOut,
			String contentEncode) {
		String respContent = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		org.apache.http.params.HttpParams httpparams = httpclient.getParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpparams, connTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpparams, soTimeOut);

		HttpGet httpGet = null;
		try {

			Log.e("yjd", "url=" + url);
			httpGet = new HttpGet(url);

			// Parameters are form-encoded as UTF-8 and appended after a question mark, so url
			// should not already hold a query: for city=101 the URI becomes url?city=101. The
			// encoding here is fixed; contentEncode only decodes the reply.
			if (params != null && params.size() > 0) {
				Log.e("yjd", "params=" + params);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				String contentParam = EntityUtils.toString(entity);
				StringBuilder builder = new StringBuilder();
				builder.append(httpGet.getURI().toString()).append("?").append(contentParam);

				URI newUri = new URI(builder.toString());
				httpGet.setURI(newUri);
			}
			HttpResponse httpresp = httpclient.execute(httpGet);
			HttpEntity entity = httpresp.getEntity();
			respContent = EntityUtils.toString(entity, contentEncode);
		} catch (Exception e) {
			// Any failure, including a bad URI or a timeout, is logged and leaves respContent
			// null.
			Log.e(LOGTAG, "exception", e);
		} finally {
			// abort and shutdown run on every path, so each call releases its own client; nothing
			// is pooled across requests.
			if (httpGet != null)
				httpGet.abort();
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		return respContent;

	}

	/**
	 * use HttpClient to post data
	 * 
	 * @param url
	 *            url string
	 * @param params
	 *            params key-pair values
	 * @param connTimeOut
	 *            connection time out value
	 * @param soTimeOut
	 *            socket connection time out value
	 * @param reqCharset
	 *            request entity charset
	 * @param resCharset
	 *            response entity charset
	 * @return String
	 * @throws Exception
	 */
	public static String doPost(String url, List<NameValuePair> params, int connTimeOut, int soTimeOut,
			String reqCharset, String resCharset) throws Exception {
		String respContent = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();

		org.apache.http.params.HttpParams httpparams = httpclient.getParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpparams, connTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpparams, soTimeOut);

		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
			// Parameters go in the body as a form entity in reqCharset; with none, the POST is
			// sent with no body.
			if (params != null && params.size() > 0) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, reqCharset));
			}
			HttpResponse httpresp = httpclient.execute(httpPost);
			HttpEntity entity = httpresp.getEntity();
			respContent = EntityUtils.toString(entity, resCharset);

		} catch (Exception e) {
			Log.e(LOGTAG, "exception", e);
			// Any failure is logged here and rethrown as a new Exception; the two-argument doPost
			// catches it and returns null.
			throw new Exception();
		} finally {
			if (httpPost != null)
				httpPost.abort();
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		return respContent;
	}

	/**
	 * Appends in call order; duplicate names are kept, and each is sent as its own pair.
	 */
	public static void addParam(List<NameValuePair> params, String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Downloads with HttpURLConnection rather than HttpClient; any status other than 200 ends the
	 * call with no file created.
	 */
	public static void getDownLoadFiles(String reqMethod, String url) {
		int timeout = NET_TIMEOUT;
		String urlFile = getFileNameFromUrl(url);
		File file = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			URL url1 = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
			conn.setRequestMethod(reqMethod);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (conn.getResponseCode() != HttpStatus.SC_OK) {
				conn.disconnect();
				return;
			}
			is = conn.getInputStream();
			// The body is copied to the name plus .tmp first, so a half-written file never carries
			// the final name.
			String fileName = urlFile + TEMP;
			file = createFile(fileName);
			if (file == null) {
				return;
			}
			os = new FileOutputStream(file);
			writeInStreamToOutStream(is, os);

			os.flush();

		} catch (Exception e) {
			Log.e(LOGTAG, "getDownLoadFiles" + e.getMessage());
			e.printStackTrace();
			// Deleting the partial file here also stops the rename in finally, which runs only
			// while the temp file still exists.
			if (file != null && file.exists()) {
				file.delete();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (file != null && file.exists()) {
				// createFile deletes any old file with the final name and makes an empty one,
				// which renameTo then replaces; for a URL ending in b.mp3 the result is
				// wedi/b.mp3. The outcome is only logged.
				File desFile = createFile(urlFile);
				boolean ret = desFile != null && file.renameTo(desFile);
				Log.e(LOGTAG, "filePath =" + desFile + ";ret=" + ret);
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. A read or write error is passed on, so the
	 * caller drops the partial file.
	 */
	private static void writeInStreamToOutStream(InputStream is, OutputStream os) throws IOException {
		// With a null stream nothing is copied and no error is raised, so the output stays empty.
		if (is == null || os == null) {
			return;
		}
		final int BUFFER = 1024;
		int count = 0;
		byte data[] = new byte[BUFFER];
		try {
			while ((count = is.read(data, 0, BUFFER)) != -1) {
				os.write(data, 0, count);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Creates an empty file in the wedi folder under external storage, making the folder if needed
	 * and deleting a file of the same name first; returns null if the folder or the file cannot be
	 * made.
	 */
	public static File createFile(String fileName) {
		boolean ret = false;
		boolean retFile = false;
		File downRoot = Environment.getExternalStorageDirectory();
		String path = downRoot.getPath() + "/wedi";
		File downPath = new File(path);
		if (!downPath.exists()) {
			try {
				ret = downPath.mkdirs();
				if (ret) {
					File file = new File(downPath, fileName);
					retFile = file.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File file = new File(downPath, fileName);
				if (file.exists()) {
					file.delete();
				}
				retFile = file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!retFile) {
			return null;
		} else {
			return new File(downPath, fileName);
		}
	}

	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		int idx = url.lastIndexOf("/");
		return idx != -1 ? url.substring(idx + 1) : url;
	}

}
