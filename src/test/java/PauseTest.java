/*
 * Checks that showing another Displayable pauses the game and that the pause holds until a key.
 * showAndWait switches the display, waits up to two seconds for the switch, then gives the game
 * 300 ms to react.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
	static void showAndWait( javax.microedition.lcdui.Displayable next ) throws Exception
	{
		Display.getDisplay( TextBank.app ).setCurrent( next );
		for( int i = 0; i < 200 && Display.getDisplay( TextBank.app ).getCurrent() != next; i++ ){
			Thread.sleep( 10 );
		}
		Thread.sleep( 300 );
	}

	@Test
	public void hiddenGamePausesUntilAKeyOnThePauseScreen() throws Exception
	{
		Phone.start();
		Phone.goTo( 9 );
		Phone.waitTick();
		showAndWait( new Form( "other" ) );
		assertEquals( Boolean.TRUE, Phone.get( "paused" ) );
		showAndWait( Phone.screen );
		int timer = Phone.getInt( "stateTimer" );
		// stateTimer staying put for 300 ms shows no ticks run while paused, even with the game
		// screen shown again.
		Thread.sleep( 300 );
		assertEquals( timer, Phone.getInt( "stateTimer" ) );
		assertEquals( Boolean.TRUE, Phone.get( "paused" ) );
		int selected = Phone.getInt( "selectedSlot" );

		// the key resumes the game and is not taken as a game key
		Phone.pressAction( Canvas.RIGHT );
		assertEquals( Boolean.FALSE, Phone.get( "paused" ) );
		Thread.sleep( 300 );
		assertTrue( Phone.getInt( "stateTimer" ) > timer );
		assertEquals( 9, Phone.state() );
		assertEquals( selected, Phone.getInt( "selectedSlot" ) );
	}

	@Test
	public void theRoundClockStopsWhileTheFightIsPaused() throws Exception
	{
		Phone.start();
		FightTest.fight( 0, 1 );
		// Waits for countingDown so the clock is known to be running before the pause.
		for( int i = 0; i < 100 && Phone.get( "countingDown" ) != Boolean.TRUE; i++ ){
			Thread.sleep( 10 );
		}
		int countdown = Phone.getInt( "countdown" );
		showAndWait( new Form( "other" ) );
		Thread.sleep( 2500 );
		showAndWait( Phone.screen );
		Phone.pressAction( Canvas.RIGHT );
		Thread.sleep( 300 );
		// 2.5 seconds hidden may cost at most one count of the clock.
		assertTrue( Phone.getInt( "countdown" ) >= countdown - 1 );
		// and runs on after the pause
		Thread.sleep( 1500 );
		assertTrue( Phone.getInt( "countdown" ) < countdown );
	}
}
