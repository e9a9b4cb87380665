/*
 * Drives whole fights through the running game and checks how they end. fight loads a pairing by
 * writing GameScreen's static fields and moving to state 13, then waits for state 15, and closeIn
 * puts both fighters at a fixed gap so one attack lands. Every test shares the one game
 * Phone.start launched. The tests write fields between ticks with Phone.set, which holds the
 * screen's monitor, and poll with waitFor or Phone.waitState until the game thread catches up.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FightTest
{
	@Before
	public void seeded() throws Exception
	{
		Phone.start();
		// Phone.start launches the game only once, so reseeding here keeps whatever the game draws
		// from random the same in each test.
		Phone.set( "random", new Random( 7 ) );
	}

	// loads a fight as the loading screen does and waits for the round to start
	static void fight( int player, int opponent ) throws Exception
	{
		Phone.goTo( 5 );
		// Index 0 is the player and index 1 the opponent, the same split as every per-fighter
		// array read below.
		Phone.set( "fighterType", new int[] { player, opponent } );
		Phone.set( "stage", Integer.valueOf( 0 ) );
		Phone.set( "level", Integer.valueOf( 1 ) );
		Phone.goTo( 13 );
		// State 14 comes first, with countdown 60 as the first test shows, so up to five seconds
		// are allowed.
		Phone.waitState( 15, 5 );
		// the opponent stands still unless the test moves it
		Phone.waitTick();
		Phone.set( "threshold", Integer.valueOf( 255 ) );
		// An opponent at moveState 0 is at rest, so every test starts its attacks from the same
		// place.
		waitFor( "moveState", 1, 0, 3 );
	}

	static void closeIn() throws Exception
	{
		Phone.waitTick();
		// The array is the game's own, so these writes reach the game without Phone.set: player at
		// 70, opponent at 70 + 24 + 26 = 120, and distance set to the same 26.
		int[] x = (int[]) Phone.get( "playerX" );
		x[0] = 70;
		x[1] = 70 + 24 + 26;
		Phone.set( "distance", Integer.valueOf( 26 ) );
	}

	/**
	 * Polls every 10 ms for up to seconds * 100 tries, so 2 gives about two seconds; the message
	 * names the field and index if the value never comes.
	 */
	static void waitFor( String name, int index, int value, int seconds ) throws Exception
	{
		for( int i = 0; i < seconds * 100 && Phone.getInt( name, index ) != value; i++ ){
			Thread.sleep( 10 );
		}
		assertEquals( name + "[" + index + "]", value, Phone.getInt( name, index ) );
	}

	@Test
	public void newGamePicksAFighterTypesTheStoryAndStartsTheRound() throws Exception
	{
		// The check of level 1 below shows optionChoice is carried into level when a new game
		// starts.
		Phone.set( "optionChoice", Integer.valueOf( 1 ) );
		Phone.goTo( 5 );
		Phone.set( "menuIndex", Integer.valueOf( 0 ) );
		Phone.fire();
		Phone.waitState( 9, 2 );
		Thread.sleep( 600 );
		// RIGHT moves selectedSlot from 0 to 1, and the next fire makes slot 1 the player's
		// fighterType.
		Phone.pressAction( Canvas.RIGHT );
		assertEquals( 1, Phone.getInt( "selectedSlot" ) );
		Phone.fire();
		Phone.waitState( 10, 2 );
		assertEquals( 1, Phone.getInt( "fighterType", 0 ) );
		assertEquals( 0, Phone.getInt( "fighterType", 1 ) );
		assertEquals( 1, Phone.getInt( "level" ) );
		// the story types out a character at a time until fire shows it whole
		for( int i = 0; i < 100 && Phone.getInt( "textOffset" ) == 0; i++ ){
			Thread.sleep( 10 );
		}
		assertEquals( 0, Phone.getInt( "textPhase" ) );
		// A textOffset below the text's length shows the typing was still going when fire arrives.
		int typed = Phone.getInt( "textOffset" );
		assertTrue( typed < GameScreen.textBuffer.length() );
		Phone.fire();
		for( int i = 0; i < 50 && Phone.getInt( "textPhase" ) != 3; i++ ){
			Thread.sleep( 10 );
		}
		assertEquals( 3, Phone.getInt( "textPhase" ) );
		// The next fire leaves the story for state 12, and the one after starts the round in state
		// 14.
		Phone.fire();
		Phone.waitState( 12, 2 );
		Phone.fire();
		Phone.waitState( 14, 5 );
		assertEquals( 60, Phone.getInt( "countdown" ) );
		assertEquals( 45, Phone.getInt( "health", 1 ) );
		Phone.waitState( 15, 5 );
	}

	@Test
	public void hitsLowerHealthAndFillEnergyBothWaysAndAFullBarGivesTheSpecial() throws Exception
	{
		fight( 0, 1 );
		closeIn();
		Phone.pressAction( Canvas.RIGHT );
		// The hit takes the opponent from 45 to 41 and gives the player 5 energy: a hit costs 4
		// and earns 5.
		waitFor( "health", 1, 41, 2 );
		assertEquals( 5, Phone.getInt( "energy", 0 ) );
		waitFor( "moveState", 1, 0, 2 );

		// The opponent then gets moveState 6 at moveTicks 0, its standing attack from the first
		// tick, with no key pressed.
		closeIn();
		( (int[]) Phone.get( "moveState" ) )[1] = 6;
		( (int[]) Phone.get( "moveTicks" ) )[1] = 0;
		waitFor( "health", 0, 41, 2 );
		assertEquals( 5, Phone.getInt( "energy", 1 ) );
		waitFor( "moveState", 0, 0, 2 );

		Phone.waitTick();
		( (int[]) Phone.get( "energy" ) )[0] = 30;
		Phone.fire();
		assertEquals( 11, Phone.getInt( "moveState", 0 ) );
		assertEquals( 0, Phone.getInt( "energy", 0 ) );
		waitFor( "moveState", 0, 0, 5 );
		// The special takes at least 8 more from the 41 left, leaving at most 33.
		assertTrue( Phone.getInt( "health", 1 ) <= 41 - 8 );
	}

	@Test
	public void knockOutAndTimeOutEndTheRound() throws Exception
	{
		fight( 2, 0 );
		closeIn();
		( (int[]) Phone.get( "health" ) )[1] = 1;
		Phone.pressAction( Canvas.RIGHT );
		waitFor( "moveState", 1, 9, 2 );
		Phone.waitState( 16, 1 );
		assertEquals( 1, Phone.getInt( "roundWins", 0 ) );
		Phone.waitState( 14, 5 );

		Phone.waitState( 15, 5 );
		Phone.waitTick();
		Phone.set( "threshold", Integer.valueOf( 255 ) );
		( (int[]) Phone.get( "health" ) )[0] = 20;
		( (int[]) Phone.get( "health" ) )[1] = 30;
		// Running the clock to 0 with health 20 against 30 gives the round to index 1, leaving the
		// wins at 1 to 1.
		Phone.set( "countdown", Integer.valueOf( 0 ) );
		Phone.waitState( 16, 2 );
		assertEquals( 1, Phone.getInt( "roundWins", 1 ) );
		assertEquals( 1, Phone.getInt( "roundWins", 0 ) );
	}

	@Test
	public void twoRoundsWonWinTheStageAndTwoLostLoseIt() throws Exception
	{
		fight( 1, 0 );
		( (int[]) Phone.get( "roundWins" ) )[0] = 1;
		closeIn();
		( (int[]) Phone.get( "health" ) )[1] = 1;
		Phone.pressAction( Canvas.RIGHT );
		Phone.waitState( 18, 5 );
		assertEquals( 1, Phone.getInt( "stage" ) );
		// progress is saved: the stored record brings the stage back
		Phone.set( "stage", Integer.valueOf( 0 ) );
		// Stage is set back to 0 first, so the 1 read after loadRecord can only come from the
		// record.
		Phone.call( "loadRecord" );
		assertEquals( 1, Phone.getInt( "stage" ) );
		assertEquals( Boolean.TRUE, Phone.get( "cleared" ) );
		Phone.fire();
		Phone.waitState( 10, 2 );
		assertEquals( 2, Phone.getInt( "fighterType", 1 ) );

		fight( 1, 2 );
		( (int[]) Phone.get( "roundWins" ) )[1] = 1;
		closeIn();
		( (int[]) Phone.get( "health" ) )[0] = 1;
		( (int[]) Phone.get( "moveState" ) )[1] = 6;
		( (int[]) Phone.get( "moveTicks" ) )[1] = 0;
		Phone.waitState( 17, 5 );
		Phone.fire();
		Phone.waitState( 5, 2 );
		assertEquals( 1, Phone.getInt( "menuIndex" ) );
	}

	@Test
	public void theFightPaintsWhileTheGameThreadWaitsForItsNextTick() throws Exception
	{
		fight( 0, 1 );
		Image image = Image.createImage( Phone.screen.getWidth(), Phone.screen.getHeight() );
		long waited = 0;
		for( int i = 0; i < 10; i++ ){
			long start = System.currentTimeMillis();
			Phone.screen.paint( image.getGraphics() );
			// Ten paints about 37 ms apart; a total under 250 ms means no paint was held back long
			// by the game thread.
			waited += System.currentTimeMillis() - start;
			Thread.sleep( 37 );
		}
		// the game thread holds the screen only while it works out a tick
		assertTrue( "paint waited " + waited + " ms", waited < 250 );
	}
}
