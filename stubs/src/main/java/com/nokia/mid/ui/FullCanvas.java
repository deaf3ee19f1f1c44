// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas in full-screen mode. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
