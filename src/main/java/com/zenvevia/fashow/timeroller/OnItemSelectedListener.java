/*
 * Receives the index LoopView settles on each time a touch on it ends.
 */
package com.zenvevia.fashow.timeroller;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
