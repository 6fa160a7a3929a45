/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any registry:
 * a Canvas that takes the whole screen, with no soft-key labels of its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas ()
    {
        setFullScreenMode (true);
    }
}
