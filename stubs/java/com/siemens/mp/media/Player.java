// Stand-in for the phone's com.siemens.mp.media.Player: hands the work on to
// MIDP 2.0's javax.microedition.media.Player (MicroEmulator).
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player
{
	private final javax.microedition.media.Player player;

	Player( javax.microedition.media.Player player )
	{
		this.player = player;
	}

	public void start() throws MediaException
	{
		player.start();
	}

	public void close()
	{
		player.close();
	}
}
