/*
 * Holds three strings from a version check: a success value, a version id and a url, all set once
 * by the constructor.
 */
package com.dalrolor.app.entity;

/**
 * 版本检查的结果
 */
public class MarketResult {

	private String success;
	private String versionId;
	private String url;

	public MarketResult(String success, String versionId, String url) {
		this.success = success;
		this.versionId = versionId;
		this.url = url;
	}

	public String getSuccess() {
		return success;
	}

	public String getVersionId() {
		return versionId;
	}

	public String getUrl() {
		return url;
	}
}
