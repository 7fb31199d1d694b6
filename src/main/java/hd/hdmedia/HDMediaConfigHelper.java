/*
 * Loads the app's settings over HTTP on a background thread and hands each value found to
 * HDMediaModule's setters. getConfig returns at once; fetch builds the request from the app id
 * code and reads the whole body, and applyConfig passes on only the keys present, so a failed or
 * partial reply leaves current values as they are.
 */
package hd.hdmedia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches the app's config from the config server and applies it through the module's setters.
 */
class HDMediaConfigHelper {

	private static final HDMediaConfigHelper _configHelper = new HDMediaConfigHelper();

	private HDMediaConfigHelper() {
	}

	public static HDMediaConfigHelper getInstance() {
		return _configHelper;
	}

	/**
	 * Runs off the calling thread; a failed fetch is logged and the defaults stay.
	 */
	public void getConfig(final String appIdAes) {
		// A new thread for each call; callers see the result only as changed module settings some
		// time later.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					applyConfig(new JSONObject(fetch(appIdAes)));
				} catch (Exception e) {
					Log.e("wz-config", "config fetch failed: " + e);
				}
			}
		}).start();
	}

	private String fetch(String appIdAes) throws Exception {
		// HDMEDIA_SERVER in the environment, when set and non-empty, overrides the module's host.
		String host = System.getenv("HDMEDIA_SERVER");
		if (host == null || host.isEmpty()) {
			host = HDMediaModule.SERVER_HOST;
		}
		URL url = new URL("http://" + host + ":7002/config?appId=" + URLEncoder.encode(appIdAes, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Each timeout is 3 s, so an unreachable or silent server ends the thread with a logged
		// error instead of blocking it.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		try {
			// Any status but 200 becomes an exception, which run logs.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on every failure after the connection is opened.
			conn.disconnect();
		}
	}

	private void applyConfig(JSONObject config) {
		HDMediaModule module = HDMediaModule.getInstance();
		// Absent keys are skipped so their current values stay; present values go to the setters
		// unchanged.
		if (config.has("audioBitRate")) module.setAudioBitRate(config.optInt("audioBitRate"));
		if (config.has("videoBitRate")) module.setVideoBitRate(config.optInt("videoBitRate"));
		if (config.has("audioPlayLatency")) module.setAudioPlayLatency((float) config.optDouble("audioPlayLatency"));
		if (config.has("audioMaxLatency")) module.setAudioMaxLatency((float) config.optDouble("audioMaxLatency"));
		if (config.has("videoPlayLatency")) module.setVideoPlayLatency((float) config.optDouble("videoPlayLatency"));
		if (config.has("videoMaxLatency")) module.setVideoMaxLatency((float) config.optDouble("videoMaxLatency"));
		Log.d("wz-config", "config applied: " + config);
	}
}
