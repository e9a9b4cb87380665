/*
 * Checks the options screen, state 21, reached from menu entry 2, and the record that keeps
 * settings and progress. The @Before opens it as a player would. settings writes every field the
 * record is checked for, so writing different values between a save and a load shows which values
 * came from the record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest
{
	@Before
	public void options() throws Exception
	{
		Phone.start();
		Phone.goTo( 5 );
		Phone.set( "menuIndex", Integer.valueOf( 2 ) );
		Phone.fire();
		Phone.waitState( 21, 2 );
	}

	@Test
	public void levelStepsSoundAndVibrationToggleExitSaves() throws Exception
	{
		// The options screen reuses menuIndex for its rows, starting on row 0.
		assertEquals( 0, Phone.getInt( "menuIndex" ) );
		Phone.set( "optionChoice", Integer.valueOf( 0 ) );
		// Row 0 cycles optionChoice over 0, 1 and 2: RIGHT and fire step up and wrap from 2 to 0,
		// LEFT steps down and wraps from 0 to 2.
		Phone.pressAction( Canvas.RIGHT );
		assertEquals( 1, Phone.getInt( "optionChoice" ) );
		Phone.fire();
		assertEquals( 2, Phone.getInt( "optionChoice" ) );
		Phone.fire();
		assertEquals( 0, Phone.getInt( "optionChoice" ) );
		Phone.pressAction( Canvas.LEFT );
		assertEquals( 2, Phone.getInt( "optionChoice" ) );

		// Row 1: fire flips soundOn.
		Phone.pressAction( Canvas.DOWN );
		boolean sound = ( (Boolean) Phone.get( "soundOn" ) ).booleanValue();
		Phone.fire();
		assertEquals( !sound, Phone.get( "soundOn" ) );

		Phone.pressAction( Canvas.DOWN );
		Phone.set( "vibrateOn", Boolean.FALSE );
		// The mark cuts the log so only what this fire printed is checked: turning vibration on
		// vibrates for 300 ms, turning it off prints nothing.
		int mark = Phone.log.length();
		Phone.fire();
		assertEquals( Boolean.TRUE, Phone.get( "vibrateOn" ) );
		assertTrue( Phone.log.substring( mark ).contains( "Vibrator: 300 ms" ) );
		mark = Phone.log.length();
		Phone.fire();
		assertEquals( Boolean.FALSE, Phone.get( "vibrateOn" ) );
		assertFalse( Phone.log.substring( mark ).contains( "Vibrator" ) );

		Phone.press( -12 );
		Phone.waitState( 5, 2 );
		// Back on the menu, menuIndex is again on entry 2, the options entry.
		assertEquals( 2, Phone.getInt( "menuIndex" ) );
	}

	// sets what saveRecord stores
	static void settings( int option, boolean sound, boolean vibrate, boolean cleared, int level, int stage, int player, int opponent ) throws Exception
	{
		Phone.set( "optionChoice", Integer.valueOf( option ) );
		Phone.set( "soundOn", Boolean.valueOf( sound ) );
		Phone.set( "vibrateOn", Boolean.valueOf( vibrate ) );
		Phone.set( "cleared", Boolean.valueOf( cleared ) );
		Phone.set( "level", Integer.valueOf( level ) );
		Phone.set( "stage", Integer.valueOf( stage ) );
		Phone.set( "fighterType", new int[] { player, opponent } );
	}

	@Test
	public void savedSettingsAndProgressComeBackAtTheNextStart() throws Exception
	{
		settings( 1, false, true, true, 2, 3, 2, 4 );
		// Leaving options with key -12 is what stores these values.
		Phone.press( -12 );
		Phone.waitState( 5, 2 );

		// Every field is overwritten with other values, so each assert after loadRecord shows the
		// value came from the record.
		settings( 0, true, false, false, 0, 0, 0, 1 );
		Phone.call( "loadRecord" );
		assertEquals( 1, Phone.getInt( "optionChoice" ) );
		assertEquals( Boolean.FALSE, Phone.get( "soundOn" ) );
		assertEquals( Boolean.TRUE, Phone.get( "vibrateOn" ) );
		assertEquals( Boolean.TRUE, Phone.get( "cleared" ) );
		assertEquals( 2, Phone.getInt( "level" ) );
		assertEquals( 3, Phone.getInt( "stage" ) );
		assertEquals( 2, Phone.getInt( "fighterType", 0 ) );
		assertEquals( 4, Phone.getInt( "fighterType", 1 ) );
	}

	@Test
	public void soundPlaysOnlyWhenOn() throws Exception
	{
		Phone.goTo( 5 );
		Phone.set( "player", null );
		Phone.set( "soundOn", Boolean.FALSE );
		// With sound off, playSound leaves player null; with it on, a player is made.
		Phone.call( "playSound", Integer.valueOf( 3 ), Boolean.FALSE );
		assertNull( Phone.get( "player" ) );
		Phone.set( "soundOn", Boolean.TRUE );
		Phone.call( "playSound", Integer.valueOf( 3 ), Boolean.FALSE );
		assertNotNull( Phone.get( "player" ) );
	}
}
