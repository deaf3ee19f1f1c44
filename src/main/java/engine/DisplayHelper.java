/*
 * Builds the key-forwarding GameCanvas for the game and sets light 0 to level 100, ignoring any
 * exception.
 */
package engine;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;

public final class DisplayHelper {
    public static final Canvas createCanvas() {
        return new GameCanvas();
    }

    public static final void maxBacklight() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception exception) {
        }
    }
}
