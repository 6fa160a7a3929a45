/*
 * Stand-in for the Nokia UI API's DirectUtils, which is not served by any registry:
 * hands out a DirectGraphics that draws on the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics (Graphics g)
    {
        return new DirectGraphics (g);
    }
}
