package com.zenvevia.fashow.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求入口
 */
public class HttpManager {

	/**
	 * One entry is added per request and entries are never removed, so the list grows with every
	 * call.
	 */
	private List<CallRecord> requests = new ArrayList<CallRecord>();

	private static HttpManager instance = null;
	/** The download server's address (hot words, the hot music list); a test or the start may point it elsewhere. */
	public static String downloadsHost = "https://downloads.example";

	private HttpManager() {
	}

	/**
	 * The instance is created lazily by the first caller and then shared.
	 */
	public static HttpManager getInstance() {
		if (instance == null)
			instance = new HttpManager();
		return instance;
	}

	/**
	 * create a new call for request and remember it under the given tag
	 * 
	 * @param client
	 * @param request
	 * @param requestTag
	 *            tag used to cancel the call later
	 * @return the new call
	 */
	private Call newTrackedCall(OkHttpClient client, Request request, String requestTag) {
		CallRecord callRecord = new CallRecord();
		Call c = client.newCall(request);
		callRecord.setTag(requestTag);
		callRecord.setCall(c);
		requests.add(callRecord);
		return c;
	}

	/**
	 * 结束网络请求
	 * 
	 * @param requestTag
	 *            请求唯一标识符
	 */
	public void cancelRequests(String requestTag) {
		if (!requests.isEmpty()) {
			for (CallRecord call : requests) {
				// Tags match by suffix, so tag "a" also cancels calls tagged "ba".
				if (call.getTag().endsWith(requestTag)) {
					call.getCall().cancel();
				}
			}
		}
	}

	public void get(String requestTag, String url, final ResponseCallback callback) {
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).method("GET", null).build();

		// enqueue runs both callbacks on an OkHttp background thread, not on the caller's thread.
		newTrackedCall(client, request, requestTag).enqueue(new Callback() {

			// A cancelled call also arrives here.
			@Override
			public void onFailure(Call call, IOException e) {
				// Handle error
				if (callback != null)
					callback.onFailure();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// An error status goes to onFailure; a success passes the body text to onSuccess.
				String retText = response.body().string();
				if (callback != null && !response.isSuccessful())
					callback.onFailure();
				else if (callback != null)
					callback.onSuccess(retText);
			}
		});
	}
}
