// Stand-in for the phone's backlight (com.siemens.mp.game.Light): a PC has no such
// device, so it reports on standard output what the phone would do.
package com.siemens.mp.game;

public class Light
{
	public static void setLightOn()
	{
		System.out.println( "Light: on" );
	}

	public static void setLightOff()
	{
		System.out.println( "Light: off" );
	}
}
