/*
 * Receives the parsed hot words, or onFailure if any step fails.
 */
package com.zenvevia.fashow.network;

import java.util.List;

public interface HotwordsCallback {
	public void onSuccess(List<String> hotwords);
	public void onFailure();
}
