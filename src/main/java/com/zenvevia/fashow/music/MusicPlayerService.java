/*
 * Plays a list of MusicTrack files with one MediaPlayer and chooses the next track on completion
 * by playMode. It is bound in-process through LocalBinder. onCreate builds the player, registers
 * this service for completion events, attaches an AudioVisualizer, and takes MusicManager's song
 * list as the playlist. Each play resets the player, prepares the path synchronously, starts it
 * and the visualizer, and restarts a timer. Every second, that timer broadcasts the intent action
 * "Speed_of_progress". stopPlayback and onDestroy stop the timer and visualizer.
 */
package com.zenvevia.fashow.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerService extends Service implements MediaPlayer.OnCompletionListener {
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer = null;

    /**
     * Index into playlist. playCurrent clamps it down to the last entry.
     */
    private int currentIndex = 0;
    /**
     * 0 is sequential, 1 repeats the current track, and 2 picks a random one, as read in
     * onCompletion.
     */
    private int playMode = 0;

    private AudioVisualizer visualizer = null;
    private List<MusicTrack> playlist = null;
    
    //播放进度
    private Timer timer = null;
    /**
     * A TimerTask can be scheduled only once and a cancelled Timer cannot be reused, so both are
     * recreated on every start.
     */
    private TimerTask progressTask = null;
    
    /**
     * Starts playback at once. Nothing is played if the list is null or empty.
     */
    public void setPlaylist(int index, List<MusicTrack> playlist) {
    	this.currentIndex = index;
        this.playlist = playlist;
    	playCurrent();
    }
    
    public void setVisualizerListener(AudioVisualizer.VisualizerListener listener) {
        if (this.visualizer != null && listener != null) {
            this.visualizer.setListener(listener);
        }
    }
    
    public void setPlayMode(int playMode){
    	this.playMode = playMode;
    }
    
    public int getPlayMode() {
        return this.playMode;
    }

    // 跳转到指定位置（仅在播放时）
    public void seekTo(int position) {
    	// Ignores positions at or past the end, and any seek while paused or stopped.
    	if(position < this.mediaPlayer.getDuration()){
    		if(this.mediaPlayer.isPlaying()){
    			this.mediaPlayer.seekTo(position);
    		}
    	}
    }
    
    public int getDuration() {
        return (mediaPlayer==null?0:this.mediaPlayer.getDuration());
    }
    
    public int getCurrentPosition() {
        return (mediaPlayer==null?0:this.mediaPlayer.getCurrentPosition());
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Reads the length stored with the MusicTrack, not the player's, and gives 0 when the index is
     * out of range.
     */
    public long getCurrentSongDuration() {
        return (this.playlist != null && this.playlist.size() > 0 && this.currentIndex < playlist.size() ? this.playlist.get(this.currentIndex).getDuration() : 0);
    }
    
    public String getCurrentName() {
        return (this.playlist != null && this.playlist.size() > 0 && this.currentIndex < playlist.size() ? this.playlist.get(this.currentIndex).getName() : "");
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    public void playNext() {
        if (this.playlist != null && this.playlist.size() > 0 && this.currentIndex < this.playlist.size()) {
        	// Wraps from the last track to the first. With 3 tracks, index 2 becomes 0.
        	this.currentIndex = (this.currentIndex == this.playlist.size() - 1 ? 0 : this.currentIndex + 1);
            playCurrent();
        }
    }

    public void playPrevious() {
        if (this.playlist != null && this.playlist.size() > 0 && this.currentIndex < this.playlist.size()) {
        	// Wraps from the first track to the last. With 3 tracks, index 0 becomes 3 - 1 = 2.
        	this.currentIndex = (this.currentIndex == 0 ? this.playlist.size() : this.currentIndex) - 1;
            playCurrent();
        }
    }

    public void playCurrent() {
        if (this.playlist != null && this.playlist.size() > 0) {
        	// An index past the end is pulled back to the last track. With 4 tracks, index 6 plays
        	// index 3.
        	this.currentIndex = currentIndex >= this.playlist.size()?this.playlist.size()-1:currentIndex;
            try {
                // The reset moves the player back to idle, which lets a new data source be set
                // even after stop or completion.
                this.mediaPlayer.reset();
                String path = this.playlist.get(this.currentIndex).getPath();
                mediaPlayer.setDataSource(path);
				// prepare blocks the calling thread until the file is ready.
				mediaPlayer.prepare();
        		mediaPlayer.start();
        		visualizer.start(); // 启动音频可视化
                startProgressTimer();
            } catch (Exception e) {
                // Any failure from these steps ends up here, including a bad path.
                e.getMessage();
                // a track that can't be opened plays nothing, and the last one's progress stops
                stopProgressTimer();
            }
        }
    }
    
    private void  startProgressTimer() {
        // Cancels any running schedule before scheduling anew, so only one broadcast schedule runs
        // at a time.
        if (timer != null) {
        	stopProgressTimer();
        }
        if (timer == null) {
        	timer = new Timer();
        }

        if (progressTask == null) {
        	progressTask = new TimerTask() {
                @Override
                public void run() {
                	//广播播放进度
                    Intent myIntent = new Intent("Speed_of_progress");
                    sendBroadcast(myIntent);
                }};
        }
        if (timer != null && progressTask != null) {
        	// Broadcasts start 500 ms after play and repeat every 1000 ms.
        	timer.schedule(progressTask, 500, 1000);// 0.5秒、1秒
        }
    }
    
    private void  stopProgressTimer() {
        if (this.timer != null) {
        	this.timer.cancel();
        	this.timer = null;
        }
        if (this.progressTask != null) {
        	this.progressTask.cancel();
        	this.progressTask = null;
        }
    }
    
    public void stopPlayback() {
        // Does nothing when paused or already stopped, so the timer and visualizer are touched
        // only while audio plays.
        if (this.mediaPlayer.isPlaying()) {
        	this.mediaPlayer.stop();
        	stopProgressTimer();
        	this.visualizer.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Gives in-process clients this service instance. MusicManager casts the binder to this class.
     */
    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	switch(this.playMode){
		case 0:// 顺序播放
			playNext();
			break;
		case 1:// 单曲循环
			playCurrent();
			break;
		case 2:// 随机播放
			// Picks any index from 0 to size - 1, which may be the track that just ended.
			this.currentIndex = new Random().nextInt(this.playlist.size());
			playCurrent();
			break;
		}
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(this.mediaPlayer == null)
        {
        	// Takes MusicManager's shared song list as the initial playlist, so it is whatever the
        	// scan has filled so far.
        	this.playlist = MusicManager.getInstance().getSongs();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnCompletionListener(this);
            // Created after the player so it can attach to that player's audio session.
            this.visualizer = new AudioVisualizer(mediaPlayer);
        }
    }
    
    @Override
    public void onDestroy() {
        // Playing or not, the progress timer stops and the player and visualizer are released.
        if (isPlaying()){
        	stopPlayback();
        }
        stopProgressTimer();
        this.visualizer.release();
        this.mediaPlayer.release();
        // With the player gone, getDuration and getCurrentPosition return 0.
        this.mediaPlayer = null;
        super.onDestroy();
    }

}
