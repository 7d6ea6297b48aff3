package com.zenvevia.fashow.network;

import com.zenvevia.fashow.music.MusicTrack;

import java.util.List;

/**
 * Receives the parsed tracks, or onFailure when offline or when the request itself fails.
 */
public interface MusicListCallback {
	public void onSuccess(List<MusicTrack> music);

	public void onFailure();
}
