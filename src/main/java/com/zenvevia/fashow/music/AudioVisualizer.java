/*
 * Turns FFT captures from an Android Visualizer, attached to a MediaPlayer's audio session, into
 * 12 smoothed bar heights for a listener. Capture data reaches processFft only while enabled is
 * true. processFft converts bin pairs to magnitudes, boosts the quieter ones, and maps them onto
 * small levels. It then reorders 12 bands so the lowest sit in the middle and lets each bar fall
 * by at most one step per capture. start enables the Visualizer only after BluetoothHelper answers
 * "Music" to sendFmaMode, while stop disables it.
 */
package com.zenvevia.fashow.music;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.CommandCallback;

public class AudioVisualizer implements Visualizer.OnDataCaptureListener {
	/**
	 * Stays null when the constructor gets no player. start, stop and release all check for this.
	 */
	private Visualizer visualizer = null;
	/**
	 * Set from the first three magnitudes of each capture and added as a boost to later quieter
	 * bins in that capture.
	 */
	private int averageLevel = 0;
	/**
	 * Holds the displayed heights between captures, so each new capture is compared with the last
	 * one. It is the array passed to the listener.
	 */
	protected final byte[] bars = new byte[12];
	/**
	 * Gates processFft. It is set by start and cleared by stop.
	 */
	private boolean enabled = true;
	private VisualizerListener listener;
	
	public void setListener(VisualizerListener listener) {
		this.listener = listener;
	}

	public interface VisualizerListener {
		public void onBarsUpdated(final byte[] bars);
	}

	public AudioVisualizer(MediaPlayer player) {
		if (player != null) {
			initVisualizer(player);
		}
	}
	
	/**
	 * 初始化可视化
	 */
	private void initVisualizer(MediaPlayer player) {
		// Binds the effect to the player's audio session, so it sees whatever that player outputs.
		visualizer = new Visualizer(player.getAudioSessionId());
		// Uses the smallest capture size the device supports.
		visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
		// Asks for captures at half the maximum rate, with waveform delivery off and FFT delivery
		// on. Only onFftDataCapture receives data.
		visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
	}
	
	/**
	 * FFT原始数据处理, 优化频谱
	 * 
	 * @param fftBits
	 */
	private void processFft(byte[] fftBits) {
		// Holds one magnitude per real/imaginary pair in fftBits. Index 0 is filled from
		// fftBits[1] alone.
		final byte[] fft = new byte[fftBits.length / 2 + 1];
		fft[0] = (byte) Math.abs(fftBits[1]);
		for (int i = 2, j = 1; i < fftBits.length;) {
			// Turns each pair into its magnitude. For the pair 6 and 8, that is hypot(6, 8) = 10.
			fft[j++] = (byte) Math.hypot(fftBits[i], fftBits[i + 1]);
			i += 2;

			if (j - 1 == 3) {
				// Runs once, right after fft[3] is filled, and sets averageLevel to a third of the
				// mean of bins 1 to 3. For 30, 30 and 30 that gives 90/9 = 10. Bins 1 to 3 are
				// boosted with the value left by the previous capture.
				this.averageLevel = (int) ((fft[1] + fft[2] + fft[3]) / 9f);
			}

			// Quiet bins are doubled and raised by averageLevel. With averageLevel 10, a magnitude
			// of 20 becomes 50 because 40 < 170. Louder bins under 90 are only doubled.
			if (fft[j - 1] * 2 < (180 - this.averageLevel)) {
				fft[j - 1] = (byte) (fft[j - 1] * 2 + this.averageLevel);
			} else if (fft[j - 1] * 2 < 180) {
				fft[j - 1] = (byte) (fft[j - 1] * 2);
			} else if (fft[j - 1] < 90) {
				fft[j - 1] = (byte) (fft[j - 1]*1.5);
			} 
		}

		/** 抽取bytes到数组 */
		final byte[] bars = new byte[fft.length];
		for (int i = 0; i < fft.length; i++) {
			// Maps magnitudes to levels. Values up to 1 give 1, 2 to 4 give 2, and 5 to 7 give 3.
			// Values 8 to 104 give 3 plus value/8, so 40 gives 8. Anything above 104 gives
			// value/8, so 120 gives 15.
			byte level = (byte) Math.abs(fft[i]);
			
			if (level < 8) {
				if (level <= 1) {
					level = 1;
				} else if (level > 1 && level <= 4) {
					level = 2;
				} else if (level > 4 && level < 8) {
					level = 3;
				}
			} else {
				level = (byte) ((level >= 8 && level <= 104) ? (3 + (((double) Math.abs(fft[i])) / 8)) : (Math.abs(fft[i])) / 8) ;
			}

			bars[i] = level;
		}

		// Takes levels 3 to 14, dropping bins 0 to 2. This needs at least 15 bins.
		byte[] temps = new byte[12];
		for (int j = 0; j < 12; j++) {
			temps[j] = bars[j + 3];
		}

		// Places the lowest bands, temps[0] and temps[1], in the two centre slots. Higher bands
		// alternate outward, except that temps[10] and temps[11] take the two outer slots.
		byte[] middle = new byte[12];
		middle[0] = temps[10];
		middle[1] = temps[7];
		middle[2] = temps[6];
		middle[3] = temps[3];
		middle[4] = temps[2];
		middle[5] = temps[0];
		middle[6] = temps[1];
		middle[7] = temps[4];
		middle[8] = temps[5];
		middle[9] = temps[8];
		middle[10] = temps[9];
		middle[11] = temps[11];
		
		// A bar jumps straight up to a higher new level but falls by only 1 per capture. For
		// example, a bar at 9 with a new level of 4 becomes 8.
		for (int i = 0; i < 12; i++) {
			if (this.bars[i] != 0) {
				if (middle[i] < this.bars[i]) {
					this.bars[i] -= 1;
				} else {
					this.bars[i] = middle[i];
				}
			} else {
				this.bars[i] = middle[i];
			}

			// Keeps every bar at least 1, so none is shown empty.
			if(this.bars[i]<=0){
				this.bars[i]=1;
			}
		}
		
		// The listener gets the shared array itself, which the next capture overwrites.
		if (this.bars.length > 0 && this.listener != null) {
			this.listener.onBarsUpdated(this.bars);
		}
	}

	@Override	// FFT方式
	public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
		// FFT data is dropped while stopped, even if the Visualizer still delivers it.
		if (this.enabled) 
			processFft(fft);
	}
	
	@Override	// 波形PCM方式
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { }

	/**
	 * Only sets the flag. The capture itself is switched on later, inside the Bluetooth callback.
	 */
	public void start() {
		this.enabled = true;
		BluetoothHelper.getInstance().sendFmaMode(new CommandCallback() {
			@Override
			public void onFinished() {
			}

			@Override
			public void onValue(String responseStr, int resultCode) {
				// The Visualizer is enabled only when the device replies exactly "Music" and it is
				// not already enabled. Any other reply leaves capture off.
				if (responseStr.equals("Music") && visualizer != null && !visualizer.getEnabled()) {
					visualizer.setEnabled(true);
				}
			}

			@Override
			public void onFailed() {
			}
		});
	}

	/** Frees the audio effect; the player's service calls it once, when it is destroyed. */
	public void release() {
		if (visualizer != null) {
			visualizer.release();
		}
	}

	/**
	 * Stops processing first, then disables capture if it is running, and then calls
	 * sendPlayTestDelayed with no callback.
	 */
	public void stop() {
		this.enabled = false;
		if (visualizer != null && visualizer.getEnabled()) {
			visualizer.setEnabled(false);
		}
		BluetoothHelper.getInstance().sendPlayTestDelayed(null);
	}
}
