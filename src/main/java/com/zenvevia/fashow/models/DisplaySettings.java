/*
 * Holds the display options of one stored text entry as plain fields. Setters store values as
 * given, with no range checks. ControlFragment reads only getId, to open the matching entry in
 * AddActivity or to delete its stored row.
 */
package com.zenvevia.fashow.models;

/**
 * Settings for one stored text entry. Defaults: font size 12, speed 1, and all other numbers 0.
 */
public class DisplaySettings {

    private int checked = 0;
    private int asciiType = 0;
    private int fontSize = 12;
    /**
     * id has to match the key TextInfoStore uses, because deleteTextInfo and AddActivity both
     * receive it. language and mode start at 0.
     */
    private int id ,language,mode;
    /**
     * Starts empty rather than null, so getText on a new object returns a usable string.
     */
    private String text = "";
    private int effect;
    private int speed = 1;
    private int interval = 0;

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getAsciiType() {
        return asciiType;
    }

    public void setAsciiType(int asciiType) {
        this.asciiType = asciiType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
    public int getFontSize() {
        return fontSize;
    }
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }
    public void setLanguage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
    public void setEffect(int effect) {
        this.effect = effect;
    }

    public int getEffect() {
        return effect;
    }
}
