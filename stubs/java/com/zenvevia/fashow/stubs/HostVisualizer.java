package com.zenvevia.fashow.stubs;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * STAND-IN for the phone's audio visualizer, the part Robolectric's ShadowVisualizer leaves out; not
 * part of the app: the capture sizes and rate that
 * Android reports (static native methods). Registered in robolectric.properties.
 */
@Implements(Visualizer.class)
public class HostVisualizer extends ShadowVisualizer {
    /**
     * Fixed here; Android's Visualizer asks the audio hardware for these values.
     */
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
