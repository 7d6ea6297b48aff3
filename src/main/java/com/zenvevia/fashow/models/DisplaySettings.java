package com.zenvevia.fashow.models;

/**
 * Settings for one stored text entry. Defaults: width 12, repeat 1, and all other numbers 0.
 */
public class DisplaySettings {

    private int speed = 0;
    private int brightness = 0;
    private int width = 12;
    private int red ,green,blue;
    private String text = "";
    private int direction;
    private int repeat = 1;
    private int delay = 0;

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * ControlFragment uses this value as the entry's stored id for deletion and editing, not only
     * as a color.
     */
    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public String getText() {
        return text;
    }

    public void setWidth(int width) {
        this.width = width;
    }
    public int getWidth() {
        return width;
    }
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }
    public void setGreen(int green) {
        this.green = green;
    }

    public int getGreen() {
        return green;
    }
    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getBlue() {
        return blue;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }
}
