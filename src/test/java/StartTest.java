/*
 * Walks the intro from state 1 through 2, 3 and 4, one fire each, to the menu, state 5, with entry
 * 0 selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introScreensPassByKeyToTitleThenMenu() throws Exception
	{
		Phone.start();
		assertEquals( 1, Phone.state() );
		assertEquals( "1.0.0", GameScreen.banner );
		Phone.fire();
		assertEquals( 2, Phone.state() );
		Phone.fire();
		assertEquals( 3, Phone.state() );
		Phone.fire();
		assertEquals( 4, Phone.state() );
		Phone.fire();
		Phone.waitState( 5, 2 );
		assertEquals( 0, Phone.getInt( "menuIndex" ) );
	}
}

