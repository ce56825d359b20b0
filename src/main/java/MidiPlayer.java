/*
 * Plays one MIDI resource at a time: each sound number maps to a base name in the static
 * soundNames table, and play builds a player from that name plus ".mid" after tearing down any
 * previous player. setMaxSounds must run before setSoundName, which rejects negative or
 * out-of-range numbers, null names, or a missing table by returning false. Disabling sound stops
 * current playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener
{
	private Player player = null;
	private static String[] soundNames;
	public boolean soundEnabled = true;

	public static void setMaxSounds(int n)
	{
		System.out.println("fefe Set max sound");
		soundNames = new String[n];
		for (int i = 0; i < n; i++)
		{
			soundNames[i] = null;
		}
	}

	public final void setEnabled(boolean b)
	{
		if (!b)
		{
			stop();
		}
		soundEnabled = b;
	}

	public static boolean setSoundName(int n, String name)
	{
		if (n > -1 && name != null && soundNames != null && n < soundNames.length)
		{
			soundNames[n] = name;
			return true;
		}
		return false;
	}

	private boolean createPlayer(int n)
	{
		try
		{
			player = Manager.createPlayer(new Object().getClass().
				getResourceAsStream(new StringBuffer().append(soundNames[n]).
				append(".mid").toString()), "audio/midi");
			player.addPlayerListener(this);
			return true;
		}
		catch (Exception error)
		{
			return false;
		}
	}

	private void playSound(int n)
	{
		if (!soundEnabled)
		{
			return;
		}
		System.out.println(new StringBuffer().append(" PLAY ... ID = ").append(n).toString());
		release();
		// createPlayer is tried at most four times: once, then again while nErrors counts 0, 1 and
		// 2 below 3.
		int nErrors = 0;
		boolean b;
		do
		{
			try
			{
				Thread.yield();
			}
			catch (Exception error00)
			{}

			b = createPlayer(n);
			System.out.println(new StringBuffer().append("Load ... ").
				append(MidiPlayer.soundNames[n]).append("; ok?").
				append(b).toString());
		}
		while (!b && nErrors++ < 3);

		if (!b)
		{
			return;
		}
		// realize, prefetch and start are guarded separately, so a failure in one still lets the
		// later calls run.
		try
		{
			player.realize();
		}
		catch (Exception error0)
		{}

		try
		{
			player.prefetch();
		}
		catch (Exception error1)
		{}

		try
		{
			player.start();
		}
		catch (Exception error2)
		{}
	}

	public final void play(int n)
	{
		playSound(n);
	}

	public final void stop()
	{
		release();
	}

	public final void release()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception error0)
			{}

			try
			{
				player.close();
			}
			catch (Exception error1)
			{}

			try
			{
				player.deallocate();
			}
			catch (Exception error2)
			{}
			// Nulling the field makes later release calls do nothing.
			player = null;
		}
	}

	public final void playerUpdate(Player p, String s, Object p3)
	{
		// The event is compared by reference to the ERROR constant, and an error releases the
		// player.
		if (s == PlayerListener.ERROR)
		{
			stop();
		}
	}
}
