/*
 * Pairs an OkHttp call with the tag that HttpManager.cancelRequests matches by suffix; the tag
 * defaults to empty.
 */
package com.zenvevia.fashow.network;

import okhttp3.Call;

public class CallRecord {
	private String tag = "";
	private Call call;

	public Call getCall() {
		return call;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setCall(Call call) {
		this.call = call;
	}

	public String getTag() {
		return tag;
	}

}
