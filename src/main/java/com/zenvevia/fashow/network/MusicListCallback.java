package com.zenvevia.fashow.network;

import com.zenvevia.fashow.music.MusicTrack;

import java.util.List;

/**
 * Receives the parsed tracks, or getJsonStringFail when offline or when the request itself fails.
 */
public interface MusicListCallback {
	public void getJsonStringSuccess(List<MusicTrack> music);

	public void getJsonStringFail();
}
