/*
 * Gets the body text of a successful response, or onFailure otherwise.
 */
package com.zenvevia.fashow.network;

public interface ResponseCallback {
	public void onSuccess(String body);
	public void onFailure();
}
