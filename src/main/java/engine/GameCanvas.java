package engine;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia full-screen canvas that hands all painting and key events to the running GameMidlet.
 */
public final class GameCanvas extends FullCanvas {
    protected final void keyPressed(int keyCode) {
        // The second argument tells queueKey the event: 0 is press, 1 is release, 2 is
        // repeat.
        GameMidlet.getInstance().queueKey(keyCode, 0);
    }

    protected final void paint(Graphics graphics) {
        GameMidlet.getInstance().paintIfNeeded(graphics);
    }

    protected final void keyReleased(int keyCode) {
        GameMidlet.getInstance().queueKey(keyCode, 1);
    }

    protected final void keyRepeated(int keyCode) {
        GameMidlet.getInstance().queueKey(keyCode, 2);
    }
}
