/*
 * Downloads the song list JSON from the download server and turns each mp3_list entry into a
 * MusicTrack for the listener. Being offline, a failed request or unparsable JSON each end in
 * onFailure. The listener is static and replaced on each call, so an earlier request still in
 * flight reports to the newest listener.
 */
package com.zenvevia.fashow.network;

import android.content.Context;

import com.zenvevia.fashow.music.MusicTrack;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListLoader {
	private static MusicListCallback listener;
	
	/**
	 * 加载音乐列表
	 */
	public static void loadMusicList(final Context context, final String tag, MusicListCallback listener) {
		MusicListLoader.listener = listener;
		if (!AppUtils.isNetworkConnected(context)) {
			if (MusicListLoader.listener != null)
				MusicListLoader.listener.onFailure();
			return;
		}
		String listUrl = HttpManager.downloadsHost + "/BLE_OTA/Dot-Matrix/music/list_mp3.json";
		HttpManager.getInstance().get(tag, listUrl, new ResponseCallback() {
			
			@Override
			public void onSuccess(String body) {
				parseMusicList(body);
			}
			
			@Override
			public void onFailure() {
				if (MusicListLoader.listener != null)
					MusicListLoader.listener.onFailure();
			}
		});
	}
	
	/**
	 * 解析音乐列表
	 */
	private static void parseMusicList(String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			// The values are discarded; reading them only makes a body without filename or
			// update_time fail.
			jsonObject.getString("filename");
			jsonObject.getString("update_time");
			JSONArray jsonArray = jsonObject.getJSONArray("mp3_list");

			List<MusicTrack> lists = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each entry needs name, url and a numeric soontime, which becomes the duration;
				// every track starts selected.
				JSONObject node = (JSONObject) jsonArray.get(i);
				MusicTrack music = new MusicTrack();
				music.setName(node.getString("name"));
				music.setPath(node.getString("url"));
				music.setDuration(node.getLong("soontime"));
				music.setSelected(true);
				lists.add(music);
			}
			if (listener != null)
				listener.onSuccess(lists);
		} catch (JSONException e) {
			// A body that is not a song list counts as a failed load.
			if (listener != null)
				listener.onFailure();
			e.printStackTrace();
		}
	}
}
