/*
 * Stand-in for the Nokia UI API's Sound, which is not served by any registry:
 * it keeps the sound's data and type; this stand-in plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    private final byte [] data;
    private final int type;

    public Sound (byte [] data, int type)
    {
        this.data = data;
        this.type = type;
    }
}
