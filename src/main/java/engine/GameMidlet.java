/*
 * Base MIDlet that runs the game on its own thread and buffers key input for it. startApp sets up
 * state once and starts the thread, whose run calls the subclass's update and destroys the app
 * when update returns. Canvas callbacks reach the midlet through the static instance and call
 * queueKey, which tracks held keys and, while shown, queues events that update drains with
 * nextKey. requestRepaint sets a flag so paintIfNeeded forwards only requested repaints to the
 * subclass's paint.
 */
package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
	private static GameMidlet instance;
	
	private boolean repaintPending;
	
	private boolean shown;
	
	private boolean queueRepeats;
	
	private boolean keyStates[];
	
	private short keyQueue[];
	
	private int readIndex;
	
	private int writeIndex;
	
	private Canvas canvas;
	
	private Thread thread;
	
	public final void paintIfNeeded(Graphics graphics)
	{
		if(repaintPending)
		{
			paint(graphics);
			repaintPending = false;
		}
	}

	protected final void pauseApp()
	{
	}

	public final synchronized void queueKey(int keyCode, int event)
	{
		int action = mapKey(keyCode);
		// Actions outside 0..22 are dropped, so mapKey can return a negative value to ignore a
		// key.
		if(action < 0 || action >= 23)
			return;
		// A press or a repeat marks the key as down; only a release (event 1) clears it.
		keyStates[action] = event != 1;
		if(!shown)
			return;
		// key repeats (event 2) are queued only when queueRepeats is set
		if((queueRepeats || event != 2) && (writeIndex + 1) % 64 != readIndex)
		{
			// stored as a signed byte, so events with bit 7 set come out negative
			keyQueue[writeIndex] = (byte)(action | (event != 1 ? 128 : 0));
			writeIndex = (writeIndex + 1) % 64;
		}
	}

	public final void run()
	{
		update();
		destroyApp(false);
		notifyDestroyed();
	}

	public final boolean isCanvasShown()
	{
		return canvas.isShown();
	}

	public abstract int mapKey(int keyCode);

	public final boolean isKeyDown(int action)
	{
		if(action < 0 || action >= 23)
			throw new IllegalArgumentException();
		else
			return keyStates[action];
	}

	/**
	 * An empty queue gives -1, which no stored value equals: releases are 0..22, while presses and
	 * repeats are -128..-106.
	 */
	public final synchronized int nextKey()
	{
		int key;
		if(readIndex != writeIndex)
		{
			key = keyQueue[readIndex];
			readIndex = (readIndex + 1) % 64;
		} else
		{
			key = -1;
		}
		return key;
	}

	public abstract void update();

	protected final void startApp()
	{
		if(thread == null)
		{
			instance = this;
			canvas = null;
			keyStates = new boolean[23];
			keyQueue = new short[64];
			shown = false;
			queueRepeats = false;
			readIndex = 0;
			writeIndex = 0;
			repaintPending = false;
			thread = new Thread(this);
			thread.setPriority(1);
			thread.start();
		}
	}

	public abstract void paint(Graphics graphics);

	public final void requestRepaint()
	{
		repaintPending = true;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public final void destroyApp()
	{
	}

	public final void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final synchronized void setShown(boolean shown)
	{
		this.shown = shown;
		readIndex = 0;
		writeIndex = 0;
	}

	protected final void destroyApp(boolean unconditional)
	{
		thread = null;
		if(unconditional)
			destroyApp();
	}

	public static final GameMidlet getInstance()
	{
		return instance;
	}
}
