import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitKeyOnTheMenuQuitsWithTheLightOff() throws Exception
	{
		Phone.start();
		Phone.goTo( 5 );
		Thread gameThread = (Thread) Phone.get( "gameThread" );
		Phone.press( -12 );
		gameThread.join( 2000 );
		assertFalse( gameThread.isAlive() );
		assertTrue( Phone.log.toString().contains( "Light: off" ) );
		// the MIDlet is destroyed: the emulator holds no context for it any more
		assertNull( MIDletBridge.getMIDletContext( TextBank.app ) );
	}
}
