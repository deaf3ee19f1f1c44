/*
 * Wraps a looping, full-volume MIDI player built from a resource path. Setup, start and stop
 * errors are swallowed, so after a failed load, start and stop fail silently.
 */
package engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	Player player;
	
	public SoundPlayer(String path)
	{
		try
		{
			player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
			((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
		}
		catch(Exception e) { }
	}
	
	public final void start()
	{
		try
		{
			player.start();
		}
		catch(Exception e) { }
	}
	
	public final void stop()
	{
		try
		{
			player.stop();
		}
		catch(Exception e) { }
	}
}
