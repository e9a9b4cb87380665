/*
 * Checks menu input in the shared game, each test starting from state 5. Keys go through
 * Phone.press, which waits for the game thread to take each one, except in the repeat test, which
 * sends press and release straight to the emulator's display so the time the key is held is real.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class MenuTest
{
	@Before
	public void menu() throws Exception
	{
		Phone.start();
		Phone.goTo( 5 );
	}

	@Test
	public void upAndDownWrapOverTheFiveEntries() throws Exception
	{
		Phone.set( "menuIndex", Integer.valueOf( 0 ) );
		for( int i = 1; i <= 4; i++ ){
			Phone.pressAction( Canvas.DOWN );
			assertEquals( i, Phone.getInt( "menuIndex" ) );
		}
		// Five entries, 0 to 4: DOWN from 4 wraps to 0 and UP from 0 wraps to 4.
		Phone.pressAction( Canvas.DOWN );
		assertEquals( 0, Phone.getInt( "menuIndex" ) );
		Phone.pressAction( Canvas.UP );
		assertEquals( 4, Phone.getInt( "menuIndex" ) );
		// the number keys do the same
		Phone.press( Canvas.KEY_NUM2 );
		assertEquals( 3, Phone.getInt( "menuIndex" ) );
		Phone.press( Canvas.KEY_NUM8 );
		assertEquals( 4, Phone.getInt( "menuIndex" ) );
	}

	@Test
	public void aHeldKeyRepeatsATappedOneMovesOnce() throws Exception
	{
		// The emulator's DisplayAccess delivers press and release as the device would, so the game
		// sees how long the key is down.
		DisplayAccess display = MIDletBridge.getMIDletAccess( TextBank.app ).getDisplayAccess();
		int down = Phone.screen.getKeyCode( Canvas.DOWN );
		Phone.set( "menuIndex", Integer.valueOf( 0 ) );
		Phone.waitTick();
		display.keyPressed( down );
		display.keyReleased( down );
		Thread.sleep( 800 );
		assertEquals( 1, Phone.getInt( "menuIndex" ) );
		display.keyPressed( down );
		Thread.sleep( 800 );
		display.keyReleased( down );
		// A tap moves one entry in 800 ms; holding DOWN as long moves at least two more, from 1 to
		// 3 or beyond.
		assertTrue( Phone.getInt( "menuIndex" ) >= 3 );
	}

	@Test
	public void fireOnHelpPagesThroughTheTextBackToTheMenu() throws Exception
	{
		Phone.set( "menuIndex", Integer.valueOf( 3 ) );
		Phone.fire();
		Phone.waitState( 6, 2 );
		assertTrue( GameScreen.textBuffer.toString().startsWith( "HOW TO PLAY" ) );
		// help shows a whole page at once: the first page ends before the text does
		waitPage();
		assertEquals( 2, Phone.getInt( "textPhase" ) );
		// Each fire must start the next page at or after pageStart + pageLength of the last; the
		// loop stops at 10 pages or once state leaves 6.
		int pages = 1;
		while( Phone.state() == 6 && pages < 10 ){
			int before = Phone.getInt( "pageStart" ) + Phone.getInt( "pageLength" );
			Phone.fire();
			waitPage();
			if( Phone.state() == 6 ){
				assertTrue( Phone.getInt( "pageStart" ) >= before );
				pages++;
			}
		}
		assertTrue( pages > 1 );
		assertEquals( 5, Phone.state() );
	}

	static void waitPage() throws Exception
	{
		// Up to 200 tries of 10 ms for textPhase 2, returning at once if the game has left state
		// 6.
		for( int i = 0; i < 200 && Phone.state() == 6 && Phone.getInt( "textPhase" ) < 2; i++ ){
			Thread.sleep( 10 );
		}
	}

	@Test
	public void exitKeyInHelpReturnsToTheMenu() throws Exception
	{
		Phone.set( "menuIndex", Integer.valueOf( 3 ) );
		Phone.fire();
		Phone.waitState( 6, 2 );
		// In help, key code -12 goes back to state 5 with the game screen still shown.
		Phone.press( -12 );
		Phone.waitState( 5, 2 );
		assertTrue( TextBank.app != null && Phone.screen.isShown() );
	}
}
