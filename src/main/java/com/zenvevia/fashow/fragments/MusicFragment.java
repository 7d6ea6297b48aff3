/*
 * Music player screen that drives the shared MusicManager and sends visualizer bar bytes to the
 * Bluetooth helper for each update. A "Speed_of_progress" broadcast refreshes the time labels,
 * seek bar, track name, rotating icon and shared main button. onResume performs the same state
 * sync once and also sets the play-mode icon. The seek bar works in percent (0–100): while
 * playing, a drag seeks at once; while stopped, the percent waits in pendingProgress and is
 * applied on the next play. onDestroy cancels music-list HTTP requests, stops playback and
 * unregisters the receiver.
 */
package com.zenvevia.fashow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.music.AudioVisualizer;
import com.zenvevia.fashow.music.MusicManager;
import com.zenvevia.fashow.music.MusicTrack;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.views.MusicListPopupWindow;

import java.util.List;
import java.util.Locale;

/**
 * 描述：音乐界面
 */

public class MusicFragment extends Fragment implements View.OnClickListener {
    private View rootView = null;
    private Context context;
    private LayoutInflater inflater;
    private SeekBar progressBar;
    // play animation button.
    private ImageView playAnimationButton;
    // play model.
    private ImageView playModeButton;
    // last song.
    private ImageView lastSongButton;
    // next song.
    private ImageView nextSongButton;
    // songs list.
    private ImageView musicListButton;
    // progress text.
    private TextView progressText;
    // time text.
    private TextView timeText;
    // music name text.
    private TextView musicNameText;
    private MusicManager musicPlayer;
    private MusicListPopupWindow musicListPopup;
    /** Milliseconds as minutes:seconds; for example, 90000 ms shows "01:30". */
    private static String minutesSeconds(double millis) {
        // Fractions of a second are dropped and minutes are not capped at 59. For example, 3700000
        // ms gives 3700 s, shown as "61:40".
        int seconds = (int) (millis / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
    /**
     * Each broadcast tick reads duration and position as doubles, so the ratio is not cut to 0 by
     * integer division. For example, 45000 ms of 180000 sets the bar to 25.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Speed_of_progress":
                    double totalTime = musicPlayer.getDuration();
                    double nowTime = musicPlayer.getCurrentPosition();
                    timeText.setText(minutesSeconds(totalTime));
                    progressText.setText(minutesSeconds(nowTime));
                    progressBar.setProgress((int) (nowTime / totalTime * 100));
                    if (musicNameText != null) {
                        String nameInTV = musicNameText.getText().toString().trim();
                        String nameInPlayer = musicPlayer.getCurrentName().trim();

                        if (nameInPlayer != null && nameInTV != null) {
                            // A non-empty player name that differs from the label replaces it. An
                            // empty name becomes a fallback that starts with the 1-based index, so
                            // index 2 gives "3," plus a fixed suffix.
                            if (!nameInTV.equals(nameInPlayer) && !nameInPlayer.equals("")) {
                                musicNameText.setText(nameInPlayer);
                            } else if (nameInPlayer.equals("")) {
                                nameInPlayer = (musicPlayer.getCurrentIndex() + 1) + ",未知命名.mp3";
                                musicNameText.setText(nameInPlayer);
                            }
                        }
                    }

                    // Runs on every tick. startAnimation skips the work while a rotation is
                    // already running, so repeated ticks do not restart it.
                    if (musicPlayer.isPlaying()) {
                        startAnimation();
                        MainActivity.mainImage.setBackgroundResource(R.drawable.music_stop_selector);
                    } else {
                        stopAnimation();
                        MainActivity.mainImage.setBackgroundResource(R.drawable.music_start_selector);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // seekbar pending progress.
    private int pendingProgress = 0;
    /**
     * Non-null while the rotation is running. stopAnimation sets it back to null, so the next
     * start loads a fresh animation.
     */
    private Animation rotateAnimation = null;

    private void findViews() {
        progressBar = (SeekBar) rootView.findViewById(R.id.seekbar_progress);
        // play
        playAnimationButton = (ImageView) rootView.findViewById(R.id.iv_play_animation);
        // model
        playModeButton = (ImageView) rootView.findViewById(R.id.iv_play_modle);
        // last song
        lastSongButton = (ImageView) rootView.findViewById(R.id.iv_last_song);
        // next song
        nextSongButton = (ImageView) rootView.findViewById(R.id.iv_next_song);
        // music list
        musicListButton = (ImageView) rootView.findViewById(R.id.iv_music_list);
        // progress
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        // total time
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        // music name
        musicNameText = (TextView) rootView.findViewById(R.id.tv_music_name);
    }

    private void setListeners() {
        MainActivity.mainImage.setOnClickListener(this);
        playModeButton.setOnClickListener(this);
        lastSongButton.setOnClickListener(this);
        nextSongButton.setOnClickListener(this);
        musicListButton.setOnClickListener(this);
        // Each bar array from the visualizer is passed as is to the Bluetooth helper.
        musicPlayer.setVisualizerListener(new AudioVisualizer.VisualizerListener() {
            @Override
            public void onBarsUpdated(byte[] array) {
                BluetoothHelper.getInstance().sendBytes(array);
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicPlayer.isPlaying()) {
                    int duration = musicPlayer.getDuration();
                    // The percent is turned into milliseconds; 100F keeps the division in floating
                    // point. For example, progress 30 of a 200000 ms track seeks to 60000.
                    int currentPosition = (int) (duration * (seekBar.getProgress() / 100F));
                    musicPlayer.seekTo(currentPosition);
                } else {
                    // While stopped, the seek is only recorded, and the play branch of onClick
                    // applies it.
                    pendingProgress = seekBar.getProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Also fires when the receiver sets progress, so the label follows both drags and
                // playback. For example, 50 of a 240000 ms song shows "02:00".
                progressText.setText(minutesSeconds(progress / 100.0 * musicPlayer.getCurrentSongDuration()));
            }
        });
    }

    /**
     * A new popup is built on each open. Choosing a song hands the whole list and index to the
     * player, shows the name and closes the popup. The window is dimmed to 0.3 alpha while the
     * popup is shown, and the dismiss listener sets it back to 1.0.
     */
    private void showMusicList() {
        musicListPopup = new MusicListPopupWindow(context, new MusicListPopupWindow.OnSongSelectedListener() {
            @Override
            public void onSelected(List<MusicTrack> data, int index) {
                musicPlayer.setPlaylist(index, data);
                musicNameText.setText(data.get(index).getName());
                musicListPopup.dismiss();
            }
        });
        musicListPopup.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        musicListPopup.setAnimationStyle(R.style.dir_popuwindow_anim);
        musicListPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        musicListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                restoreWindowAlpha();
            }
        });
        dimWindow();
    }

    private void restoreWindowAlpha() {
        WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes();
        attr.alpha = 1.0f;
        getActivity().getWindow().setAttributes(attr);
    }

    private void dimWindow() {
        WindowManager.LayoutParams attr = getActivity().getWindow().getAttributes();
        attr.alpha = 0.3f;
        getActivity().getWindow().setAttributes(attr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_music, null);
        context = getActivity();
        this.inflater = LayoutInflater.from(context);
        musicPlayer = MusicManager.getInstance();
        findViews();
        setListeners();

        IntentFilter filter = new IntentFilter();
        filter.addAction("Speed_of_progress");
        // Registered on the activity context and paired with unregisterReceiver in onDestroy.
        context.registerReceiver(progressReceiver, filter);

        return rootView;
    }

    /**
     * Starts the rotation only when none is running.
     */
    public void startAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.music_animation);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
            if (rotateAnimation != null) {
                playAnimationButton.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Clears the rotation only once the player has stopped, so it has to be called after stop, as
     * onClick does.
     */
    public void stopAnimation() {
        if (!musicPlayer.isPlaying()) {
            playAnimationButton.clearAnimation();
            rotateAnimation = null;
        }
    }

    @Override
    public void onResume() {
        // Brings the shared main button, rotation, track name and mode icon in line with the
        // player, which may have changed while another screen was shown.
        if (musicPlayer.isPlaying()) {
            MainActivity.mainImage.setBackgroundResource(R.drawable.music_stop_selector);
            startAnimation();
        } else {
            MainActivity.mainImage.setBackgroundResource(R.drawable.music_start_selector);
            stopAnimation();
        }
        musicNameText.setText(musicPlayer.getCurrentName());
        // Modes 0, 1 and 2 map to loop, single and random. Any other value leaves the icon as it
        // is.
        switch (musicPlayer.getPlayMode()) {
            case 0:    // loop
                playModeButton.setBackgroundResource(R.drawable.music_loop_selector);
                break;
            case 1:    // single
                playModeButton.setBackgroundResource(R.drawable.music_single_selector);
                break;
            case 2:    // random
                playModeButton.setBackgroundResource(R.drawable.music_random_selector);
                break;
            default:
                break;
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_main:
                // Does nothing when there are no songs. Stopping resets the bar, label and pending
                // percent to zero.
                if (musicPlayer.getSongs().size() > 0) {
                    if (musicPlayer.isPlaying()) {
                        musicPlayer.stop();
                        pendingProgress = 0;
                        progressBar.setProgress(0);
                        progressText.setText("00:00");
                        stopAnimation();
                        MainActivity.mainImage.setBackgroundResource(R.drawable.music_start_selector);
                    } else {
                        // The target is computed before play. For example, pendingProgress 25 on a
                        // 200000 ms song seeks to 50000 after play starts.
                        int seekTo = (int) ((pendingProgress / 100F) * musicPlayer.getCurrentSongDuration());
                        musicPlayer.play();
                        musicPlayer.seekTo(seekTo);
                        pendingProgress = 0;
                        startAnimation();
                        MainActivity.mainImage.setBackgroundResource(R.drawable.music_stop_selector);
                    }
                }
                break;
            case R.id.iv_play_modle:    // model
                // Cycles the modes 0 → 1 → 2 → 0 and updates the icon to match.
                switch (musicPlayer.getPlayMode()) {
                    case 0:    // loop
                        musicPlayer.setPlayMode(1);
                        playModeButton.setBackgroundResource(R.drawable.music_single_selector);
                        break;
                    case 1:    // single
                        musicPlayer.setPlayMode(2);
                        playModeButton.setBackgroundResource(R.drawable.music_random_selector);
                        break;
                    case 2:    // random
                        musicPlayer.setPlayMode(0);
                        playModeButton.setBackgroundResource(R.drawable.music_loop_selector);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.iv_last_song:
                musicPlayer.previous();
                break;
            case R.id.iv_next_song:
                musicPlayer.next();
                break;
            case R.id.iv_music_list:
                showMusicList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests tagged with the music-list popup's TAG and stops playback if it is
        // running, before unregistering the receiver.
        HttpManager.getInstance().cancelRequests(MusicListPopupWindow.TAG);
        if (MusicManager.getInstance().isPlaying()) {
            MusicManager.getInstance().stop();
        }
        if (progressReceiver != null)
            context.unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

}
