/*
 * Sends the server two form pairs, the version action and the app name, and turns a JSON reply
 * into a MarketResult.
 */
package com.dalrolor.app.net;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.dalrolor.app.entity.MarketResult;

/**
 * 向服务器查询应用的最新版本
 */
public class AppMarketNet extends NetService {

	private String appName;
	private MarketResult result;

	public AppMarketNet(String appName) {
		super();
		this.appName = appName;
	}

	@Override
	public void doPostValue() {
		addValuePair(new BasicNameValuePair(ACTION, ACTION_VERSION));
		addValuePair(new BasicNameValuePair(APP_STR, appName));
	}

	@Override
	public void doResult() {
		// A null response, any status other than 200, or a parse failure all leave result null; a
		// JSON key that is missing comes back from optString as an empty string.
		if (response == null || response.getStatusLine().getStatusCode() != 200) {
			return;
		}
		try {
			JSONObject json = new JSONObject(stream2String(response.getEntity()
					.getContent()));
			result = new MarketResult(json.optString(SUCCESS_STR),
					json.optString(VERSION_STR), json.optString(URL_STR));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 没有收到回复时为null */
	public MarketResult getResult() {
		return result;
	}
}
