/*
 * Holds one scanned audio file's display name, file path, length and a selection flag.
 * MusicManager fills it in and MusicPlayerService reads the path, name and duration.
 */
package com.zenvevia.fashow.music;

public class MusicTrack {
	private String name = "";
    private String path = "";
    /**
     * Milliseconds, as copied from the MediaStore duration column.
     */
    private long duration = 0;
    private boolean selected = false;
    
	public String getName() {
		return name;
	}
	
    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public void setName(String name) {
		this.name = name;
	}
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public String getPath() {
		return path;
	}
    
    public void setPath(String path) {
		this.path = path;
	}
    
    public long getDuration() {
		return duration;
	}
}
