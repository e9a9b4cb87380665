/*
 * Checks the story texts, the ending and the credits against the data the game reads. entry reads
 * a text straight from the /t resource by TextBank.offsets, so textBuffer can be compared with the
 * resource itself. openEntry sets the progress fields before choosing a menu entry, and paint
 * renders the screen into an image whose pixels lines inspects.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StoryTest
{
	@Before
	public void menu() throws Exception
	{
		Phone.start();
		Phone.goTo( 5 );
	}

	// text entry i of /t, read apart from the game
	static String entry( int i ) throws Exception
	{
		// offsets[10] is taken as the size of all the text; entry i spans offsets[i] to offsets[i
		// + 1], read as ISO-8859-1 so each byte is one char.
		byte[] all = new byte[TextBank.offsets[10]];
		new DataInputStream( StoryTest.class.getResourceAsStream( "/t" ) ).readFully( all );
		return new String( all, TextBank.offsets[i], TextBank.offsets[i + 1] - TextBank.offsets[i], "ISO-8859-1" );
	}

	static void openEntry( int index, boolean cleared, int stage, int fighter ) throws Exception
	{
		Phone.goTo( 5 );
		Phone.set( "cleared", Boolean.valueOf( cleared ) );
		Phone.set( "stage", Integer.valueOf( stage ) );
		Phone.set( "fighterType", new int[] { fighter, 0 } );
		Phone.set( "menuIndex", Integer.valueOf( index ) );
		Phone.fire();
	}

	// paints the game screen into an image, as the phone would, and gives its pixels
	static int[] paint() throws Exception
	{
		Image image = Image.createImage( Phone.screen.getWidth(), Phone.screen.getHeight() );
		// A new Graphics draws in black, so this fill leaves only what paint draws able to be
		// light.
		image.getGraphics().fillRect( 0, 0, image.getWidth(), image.getHeight() );
		Phone.screen.paint( image.getGraphics() );
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB( rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		return rgb;
	}

	@Test
	public void continueGoesOnFromTheStoredStage() throws Exception
	{
		// Cleared at stage 1 continues to state 10 against type 2 with entry 5; not cleared goes
		// to state 9; stage 4 goes to state 11.
		openEntry( 1, true, 1, 0 );
		Phone.waitState( 10, 2 );
		assertEquals( 2, Phone.getInt( "fighterType", 1 ) );
		assertEquals( entry( 5 ), GameScreen.textBuffer.toString() );

		openEntry( 1, false, 0, 0 );
		Phone.waitState( 9, 2 );

		openEntry( 1, true, 4, 2 );
		Phone.waitState( 11, 2 );
	}

	@Test
	public void endingTellsTheFightersStoryThenTheLevelsEnding() throws Exception
	{
		for( int level = 0; level < 3; level++ ){
			Phone.set( "level", Integer.valueOf( level ) );
			openEntry( 1, true, 4, level );
			Phone.waitState( 11, 2 );
			// Each level's ending is entry 6 + level; fire pages through state 11 to state 19,
			// painted once, and fire there returns to the menu on entry 1.
			assertEquals( entry( 6 + level ), GameScreen.textBuffer.toString() );
			while( Phone.state() == 11 ){
				Phone.fire();
			}
			assertEquals( 19, Phone.state() );
			paint();
			Phone.fire();
			Phone.waitState( 5, 2 );
			assertEquals( 1, Phone.getInt( "menuIndex" ) );
		}
	}

	@Test
	public void creditsShowTheLinesAndTheRunnerThenThePicturesThenTheMenu() throws Exception
	{
		Phone.set( "menuIndex", Integer.valueOf( 4 ) );
		Phone.fire();
		Phone.waitState( 7, 2 );
		Phone.waitTick();
		// stateTimer is set by hand to test each moment: no light pixels at 30, lines at 75 and
		// 125, and fighter frame 15 at 95.
		Phone.set( "stateTimer", Integer.valueOf( 30 ) );
		assertFalse( lines( paint() ) );
		Phone.set( "stateTimer", Integer.valueOf( 75 ) );
		assertTrue( lines( paint() ) );
		Phone.set( "stateTimer", Integer.valueOf( 125 ) );
		assertTrue( lines( paint() ) );
		// the fighter runs across in the last ticks of a group
		Phone.set( "stateTimer", Integer.valueOf( 95 ) );
		paint();
		assertEquals( 15, Phone.getInt( "frameIndex", 1 ) );

		// 210 moves on to state 8, and 595 ends it back on the menu at entry 4.
		Phone.set( "stateTimer", Integer.valueOf( 210 ) );
		Phone.waitState( 8, 2 );
		paint();
		Phone.set( "stateTimer", Integer.valueOf( 595 ) );
		Phone.waitState( 5, 2 );
		assertEquals( 4, Phone.getInt( "menuIndex" ) );

		// fire leaves the credits for the menu within a second.
		Phone.fire();
		Phone.waitState( 7, 2 );
		Phone.fire();
		Phone.waitState( 5, 1 );
	}

	// white or grey text below the credits title
	static boolean lines( int[] rgb ) throws Exception
	{
		int width = Phone.screen.getWidth();
		// 16 below the board's top; a pixel counts when its red is above 0x80 and equals its green
		// and blue.
		int top = ( Phone.screen.getHeight() - 65 ) / 2 + 16;
		for( int i = top * width; i < rgb.length; i++ ){
			int r = rgb[i] >> 16 & 0xFF;
			if( r > 0x80 && r == ( rgb[i] >> 8 & 0xFF ) && r == ( rgb[i] & 0xFF ) ){
				return true;
			}
		}
		return false;
	}
}
