/*
 * Fetches hot words in two requests. An index JSON on the download server maps nine language keys
 * to list URLs; the URL for the chosen language is then fetched, and its hotword_list array is
 * parsed into strings for the listener. Being offline, a failed request or bad JSON each end in
 * the listener's onFailure. Both requests carry the caller's tag, so HttpManager.cancelRequests
 * with that tag can cancel either step, and OkHttp runs the callbacks on a background thread.
 */
package com.zenvevia.fashow.network;

import android.content.Context;

import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotwordsLoader {
	/**
	 * The listener and language are static and replaced by each loadHotwords call, so a request
	 * still in flight reports to the latest listener and picks the latest language.
	 */
	private static HotwordsCallback listener;
	private static int language;
	
	/**
	 * 加载热词列表
	 */
	public static void loadHotwords(final Context context, final String tag, int language, HotwordsCallback listener) {
		HotwordsLoader.language = language;
		HotwordsLoader.listener = listener;
		// When offline, the listener fails at once and no request is made.
		if (!AppUtils.isNetworkConnected(context)) {
			if (HotwordsLoader.listener != null)
				HotwordsLoader.listener.onFailure();
			return;
		}
		String hotwordUrl = HttpManager.downloadsHost + "/BLE_OTA/Dot-Matrix/hotwords/hotwords.json";
		HttpManager.getInstance().get(tag, hotwordUrl, new ResponseCallback() {
			
			@Override
			public void onSuccess(String body) {
				loadHotwordsForLanguage(tag, body);
			}
			
			@Override
			public void onFailure() {
				if (HotwordsLoader.listener != null)
					HotwordsLoader.listener.onFailure();
			}
		});
	}
	
	/**
	 * 解析热词列表
	 */
	private static void parseHotwords(String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			JSONArray jsonArray = jsonObject.getJSONArray("hotword_list");
			
			List<String> hotwords = new ArrayList<>();
			// Each element must be an object with a hotword string; an empty array still reports
			// success with an empty list.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject node = (JSONObject) jsonArray.get(i);
				hotwords.add(node.getString("hotword"));
			}
			if (listener != null)
				listener.onSuccess(hotwords);
		} catch (JSONException e) {
			if (listener != null)
				listener.onFailure();
			e.printStackTrace();
		}
	}
	
	// 按当前语言选出热词列表地址并加载
	private static void loadHotwordsForLanguage(final String tag, String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			// All nine keys must be present. A missing one throws and ends the load as a failure.
			String hotwordUrl_zh = jsonObject.getString("chinese");
			String hotwordUrl_cht = jsonObject.getString("chinese_traditional");
			String hotwordUrl_en = jsonObject.getString("english");
			String hotwordUrl_jp = jsonObject.getString("japanese");
			String hotwordUrl_ko = jsonObject.getString("korean");
			String hotwordUrl_ru = jsonObject.getString("russian");
			String hotwordUrl_fr = jsonObject.getString("french");
			String hotwordUrl_th = jsonObject.getString("thai");
			String hotwordUrl_he = jsonObject.getString("hebrew");
			String hotwordUrl;
			// Any language value outside the nine constants falls through to the English list.
			if (HotwordsLoader.language == UnitCount.language1) {
				// 简体中文
				hotwordUrl = hotwordUrl_zh;
			} else if (HotwordsLoader.language == UnitCount.language2) {
				// 繁体中文
				hotwordUrl = hotwordUrl_cht;
			} else if (HotwordsLoader.language == UnitCount.language3) {
				// 日文
				hotwordUrl = hotwordUrl_jp;
			} else if (HotwordsLoader.language == UnitCount.language4) {
				// 韩文
				hotwordUrl = hotwordUrl_ko;
			} else if (HotwordsLoader.language == UnitCount.language5) {
				// 英文
				hotwordUrl = hotwordUrl_en;
			} else if (HotwordsLoader.language == UnitCount.language6) {
				// 俄文
				hotwordUrl = hotwordUrl_ru;
			} else if (HotwordsLoader.language == UnitCount.language7) {
				// 法文
				hotwordUrl = hotwordUrl_fr;
			} else if (HotwordsLoader.language == UnitCount.language8) {
				// 泰文
				hotwordUrl = hotwordUrl_th;
			} else if (HotwordsLoader.language == UnitCount.language9) {
				// 希伯来文
				hotwordUrl = hotwordUrl_he;
			} else {
				// 默认英文
				hotwordUrl = hotwordUrl_en;
			}
			// The second request reuses the tag, and its body goes to parseHotwords.
			HttpManager.getInstance().get(tag, hotwordUrl, new ResponseCallback() {

				@Override
				public void onSuccess(String body) {
					parseHotwords(body);
				}
				
				@Override
				public void onFailure() {
					if (HotwordsLoader.listener != null)
						HotwordsLoader.listener.onFailure();
				}
			});
		} catch (JSONException e) {
			if (listener != null)
				listener.onFailure();
			e.printStackTrace();
		}
	}
}
