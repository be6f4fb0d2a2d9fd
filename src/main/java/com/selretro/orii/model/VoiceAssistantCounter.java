package com.selretro.orii.model;

/**
 * A count of voice-assistant uses reported by the ring and the time (in seconds) it was taken.
 * Database stores a list of these through Gson.
 */
public class VoiceAssistantCounter {
    private int count;
    private int timestamp;

    public VoiceAssistantCounter(int count, int timestamp) {
        this.count = count;
        this.timestamp = timestamp;
    }
}
