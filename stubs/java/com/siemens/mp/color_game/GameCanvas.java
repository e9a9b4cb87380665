// Stand-in for the phone's com.siemens.mp.color_game.GameCanvas: the Siemens API is not
// served anywhere, so this hands the work on to MIDP 2.0's GameCanvas (MicroEmulator).
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas( boolean suppressKeyEvents )
	{
		super( suppressKeyEvents );
	}

	// the game asks which keys are held now; MIDP's first call also reports keys
	// released since the last call, so its second call gives the held ones alone
	public int getKeyStates()
	{
		super.getKeyStates();
		return super.getKeyStates();
	}
}
