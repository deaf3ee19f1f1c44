// Stand-in for the phone's own Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;

    /** Keeps the tone data that the phone's tone player would play. */
    public Sound(byte[] data, int type) {
        // The type is ignored here; the Nokia class rejects an unsupported type.
        this.data = data;
    }

    /** Always 1: stopped, ready to play. */
    public int getState() {
        return 1;
    }

    /** Makes no sound here: the tone player is the phone's. */
    public void play(int loops) {
    }
}
