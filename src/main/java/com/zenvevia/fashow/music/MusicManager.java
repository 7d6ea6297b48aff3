/*
 * Fronts the bound MusicPlayerService and keeps the list of scanned songs. bindService stores the
 * service in a static field once it connects, and unbindService clears it. Each playback method
 * forwards to that service. When the service is not connected, these methods do nothing or return
 * 0, "" or false. scanSongs reads MediaStore audio entries on a background thread into the shared
 * static list. That list is also the one the service takes as its default playlist when it is
 * created.
 */
package com.zenvevia.fashow.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {
	public static MusicManager instance;
	/**
	 * Non-null only between onServiceConnected and unbind or disconnect. It is checked by every
	 * forwarding method below.
	 */
	public static MusicPlayerService service;
	/**
	 * Created once and reused by every bindService and unbindService call.
	 */
	public static ServiceConnection connection;
	/**
	 * Static and shared. getSongs, the scan thread and MusicPlayerService.onCreate all use this
	 * same list object.
	 */
	private static List<MusicTrack> songs = new ArrayList<MusicTrack>();
	private SongsLoadedListener listener;
	
	public static MusicManager getInstance(){
		if(instance == null){
			instance = new MusicManager();
		}
		return instance;
	}
	
	/**
	 * 绑定服务
	 * @param context
	 */
	public static void bindService(Context context){
    	if(connection == null){
    		connection = new ServiceConnection() 
        	{
    			@Override
    			public void onServiceConnected(ComponentName className, IBinder binder) {
    				service = ((MusicPlayerService.LocalBinder) binder).getService();
    			}

    			@Override
    			public void onServiceDisconnected(ComponentName name) {
    				service = null;
    			}
        	};
    	}
    	// BIND_AUTO_CREATE starts the service if needed. service stays null until
    	// onServiceConnected runs later.
    	context.bindService(new Intent(context, MusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	public static void unbindService(Context context){
		// Also before the service has connected; afterwards calls do nothing until it binds again.
		if(connection != null){
			context.unbindService(connection);
			service = null;
		}
	}
	
	/**
	 * 歌曲扫描，开启线程
	 * @param context
	 */
	public void scanSongs(final Context context,final SongsLoadedListener listener){
		this.listener = listener;
		// The query runs on the caller's thread, sorted by title key. Only the row loop runs on
		// the new thread.
		final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
    	new Thread(){
			@Override
			public void run() {
				// Empties the shared list in place, so anyone holding it from getSongs sees it
				// change.
				if(songs.size() > 0){
    				songs.clear();
				}
		    	while (cursor.moveToNext()) 
		    	{
		    		long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
		    		// Duration is in milliseconds and truncated to whole minutes, so 119999 ms
		    		// counts as 1 and is skipped while 120000 ms counts as 2 and is kept.
		    		long minute = (long)(size/60000.0f);
		    		if(minute >= 2){
		    			String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		        		if(!path.equals("")){
		        			// The name is the text after the last '/', so "/music/a.mp3" gives
		        			// "a.mp3".
		        			String name = path.substring(path.lastIndexOf("/") + 1, path.length());
		        			MusicTrack track = new MusicTrack();
		        			track.setName(name);
		        			track.setPath(path);
		        			track.setDuration(size);
		        			track.setSelected(false);
		        			songs.add(track);
		        		}
		    		}
		    		// Stops reading after 200 kept tracks.
		    		if(songs.size() >= 200){
		    			break;
		    		}
				}
		    	cursor.close();
		    	// Called on the background thread, with the shared static list, and on the
		    	// listener passed to this call.
		    	listener.onSongsLoaded(songs);
				super.run();
			}
		}.start();
    }

	/**
	 * Passes the position through to the service, which applies it only while playing and only
	 * below the track's length.
	 */
	public void seekTo(int position) {
		if(service != null){
			service.seekTo(position);
		}
	}

	public List<MusicTrack> getSongs() {
		return songs;
	}
	
	public void setVisualizerListener(AudioVisualizer.VisualizerListener listener) {
    	if(service != null && listener != null){
    		service.setVisualizerListener(listener);
    	}
    }
	
    /**
     * The service starts playing the track at index as soon as the list is set.
     */
    public void setPlaylist(int index,List<MusicTrack> playlist){
    	if(service != null){
    		service.setPlaylist(index, playlist);
    	}
    }
    
	public void play() {
		if(service != null){
			service.playCurrent();
		}
	}
	
    /**
     * 0 is returned both when disconnected and for the sequential mode.
     */
    public int getPlayMode()
    {
    	if(service == null){
    		return 0;
    	}
        return service.getPlayMode();
    }
    
    public void setPlayMode(int playMode)
    {
    	if(service != null){
    		service.setPlayMode(playMode);
    	}
    }
    
    public int getDuration()
    {
    	if(service == null){
    		return 0;
    	}
        return service.getDuration();
    }
    
    public int getCurrentPosition()
    {
    	if(service == null){
    		return 0;
    	}
        return service.getCurrentPosition();
    }
    
    public int getCurrentIndex() {
    	if(service == null){
    		return 0;
    	}
        return service.getCurrentIndex();
    }

	public long getCurrentSongDuration() {
    	if(service == null){
    		return 0;
    	}
        return service.getCurrentSongDuration();
	}
	
	/**
	 * Returns the file name saved by the scan, not a tag title.
	 */
	public String getCurrentName(){
		if(service == null){
			return "";
		}
		return service.getCurrentName();
	}
    
    public boolean isPlaying(){
    	if(service != null){
    		return service.isPlaying();
    	}
		return false;
    }
    
    public void next(){
    	if(service != null){
    		service.playNext();
    	}
    }
    
    public void previous(){
    	if(service != null){
    		service.playPrevious();
    	}
    }
    
    public void stop() {
    	if(service != null){
    		service.stopPlayback();
    	}
	}
    
    public interface SongsLoadedListener{
    	public void onSongsLoaded(List<MusicTrack> songs);
    }
}
