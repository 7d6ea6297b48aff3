package com.zenvevia.fashow.bluetooth;

/**
 * onFinished fires after the last queued item is acknowledged, and onFailed on failure or early
 * stop. onValue carries a tagged device report.
 */
public interface CommandCallback {
  void onFinished();

  void onFailed();

  void onValue(String tag,int value);
}
