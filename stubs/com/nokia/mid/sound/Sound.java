/*
 * Stand-in for the Nokia UI API's Sound, which is not served by any registry:
 * the game only creates sounds and never plays them, so this stand-in holds nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound (byte [] data, int type)
    {
    }
}
