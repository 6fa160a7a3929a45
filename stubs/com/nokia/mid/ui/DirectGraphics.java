/*
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served by any registry:
 * draws 16-bit ARGB 4444 pixels on a MIDP Graphics, clipped to that Graphics' clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics (Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * This stub ignores manipulation and format and always reads ARGB 4444 without flipping or
     * rotating, unlike Nokia's DirectGraphics, which applies the flip and rotation flags.
     */
    public void drawPixels (short [] pixels, boolean transparency, int offset, int scanlength,
        int x, int y, int width, int height, int manipulation, int format)
    {
        int left = Math.max (x, graphics.getClipX ());
        int top = Math.max (y, graphics.getClipY ());
        int right = Math.min (x + width, graphics.getClipX () + graphics.getClipWidth ());
        int bottom = Math.min (y + height, graphics.getClipY () + graphics.getClipHeight ());
        if (left >= right || top >= bottom) return;

        int [] rgb = new int [(right - left) * (bottom - top)];
        int i = 0;
        for (int row = top; row < bottom; row ++)
        {
            for (int column = left; column < right; column ++)
            {
                int pixel = pixels [offset + (row - y) * scanlength + column - x];
                int alpha = transparency ? (pixel >> 12) & 0xF : 0xF;
                rgb [i ++] = (alpha * 0x11 << 24) | (((pixel >> 8) & 0xF) * 0x11 << 16)
                    | (((pixel >> 4) & 0xF) * 0x11 << 8) | (pixel & 0xF) * 0x11;
            }
        }
        graphics.drawRGB (rgb, 0, right - left, left, top, right - left, bottom - top, true);
    }
}
