/*
 * Stand-in for Nokia's sound API (com.nokia.mid.sound) on this host, where no
 * registry serves it. The phone's speaker is a device: this plays nothing,
 * but keeps the state that its callers read.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final long duration; // ms; 0 for a tune, which plays until stopped
    private long end;

    public Sound(int freq, long duration) {
        this.duration = duration;
    }

    public Sound(byte[] data, int type) {
        this.duration = 0;
    }

    public void play(int loop) {
        end = duration > 0 ? System.currentTimeMillis() + duration * loop : Long.MAX_VALUE;
    }

    public void stop() {
        end = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < end ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
