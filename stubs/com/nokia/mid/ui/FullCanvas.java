/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui) on this host, where no
 * registry serves it: only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands are not refused here, unlike Nokia's FullCanvas, whose addCommand throws.
        setFullScreenMode(true);
    }
}
