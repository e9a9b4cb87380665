// Stand-in for the phone's vibrator (com.siemens.mp.game.Vibrator): a PC has no such
// device, so it reports on standard output what the phone would do.
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator( int duration )
	{
		System.out.println( "Vibrator: " + duration + " ms" );
	}
}
