/*
 * Sets up a pairing straight in GameScreen's static arrays and calls the game's private methods
 * through Phone.call, which runs each while holding the screen's monitor. pair loads both fighters
 * and places them at a gap of 26; hits stages one move for one attacker, asks canHit and puts
 * moveState back to 0, so each check starts from rest. The loops cover player types 0 to 2 against
 * opponent types 0 to 4, with each side attacking.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules the fight rests on, checked for every pairing through the game's own
// loadFighter, setFrame, updateFighter and canHit, away from the game thread's fight.
public class FighterTablesTest
{
	@Before
	public void menu() throws Exception
	{
		Phone.start();
		Phone.goTo( 5 );
	}

	static int[] ints( String name ) throws Exception
	{
		return (int[]) Phone.get( name );
	}

	static void pair( int player, int opponent ) throws Exception
	{
		Phone.set( "fighterType", new int[] { player, opponent } );
		// After both loads each fighter is put back at its homeY with moveState, moveTicks and
		// frameIndex at 0.
		Phone.call( "loadFighter", Integer.valueOf( 1 ) );
		Phone.call( "loadFighter", Integer.valueOf( 0 ) );
		for( int n = 0; n < 2; n++ ){
			ints( "playerY" )[n] = ints( "homeY" )[n];
			ints( "moveState" )[n] = 0;
			ints( "moveTicks" )[n] = 0;
			ints( "frameIndex" )[n] = 0;
		}
		ints( "playerX" )[0] = 60;
		// 60 + 24 + 26 = 110, a gap matched by the distance of 26 that hits sets.
		ints( "playerX" )[1] = 60 + 24 + 26;
	}

	static boolean hits( int attacker, int move ) throws Exception
	{
		ints( "moveState" )[attacker] = move;
		Phone.set( "distance", Integer.valueOf( 26 ) );
		// The defender is always the other fighter, 1 - attacker.
		boolean hit = ( (Boolean) Phone.call( "canHit", Integer.valueOf( attacker ), Integer.valueOf( 1 - attacker ) ) ).booleanValue();
		ints( "moveState" )[attacker] = 0;
		return hit;
	}

	@Test
	public void standingLowAndAirAttacksLandBothWaysAndJumpsStayOnTheBoard() throws Exception
	{
		// Centres a board 65 high: a screen 165 high gives (165 - 65) / 2 = 50, the highest y a
		// jump may reach.
		int boardTop = ( Phone.screen.getHeight() - 65 ) / 2;
		for( int player = 0; player < 3; player++ ){
			for( int opponent = 0; opponent < 5; opponent++ ){
				for( int attacker = 0; attacker < 2; attacker++ ){
					String what = "type " + ( attacker == 0 ? player : opponent ) + " on type " + ( attacker == 0 ? opponent : player );
					pair( player, opponent );
					// canHit sees the frame set here, so the standing attack, move 6, is checked
					// on frame 6.
					ints( "frameIndex" )[attacker] = 6;
					assertTrue( "standing attack of " + what, hits( attacker, 6 ) );
					if( ( attacker == 0 ? player : opponent ) == 4 ){
						ints( "playerY" )[attacker] += 6;	// type 4 sinks when it ducks
					}
					assertTrue( "low attack of " + what, hits( attacker, 4 ) );

					// jump through the arc; an air attack lands somewhere in it
					pair( player, opponent );
					int home = ints( "homeY" )[attacker];
					boolean landed = false;
					// moveState 2 is the jump; each tick setFrame picks the frame for the current
					// moveTicks and updateFighter moves the fighter, until frameIndex turns -1 and
					// the sequence ends, within 30 ticks.
					ints( "moveState" )[attacker] = 2;
					for( int tick = 0; tick < 30; tick++ ){
						Phone.call( "setFrame", Integer.valueOf( attacker ), Integer.valueOf( 2 ), Integer.valueOf( ints( "moveTicks" )[attacker] ) );
						if( ints( "frameIndex" )[attacker] == -1 ){
							break;
						}
						Phone.call( "updateFighter", Integer.valueOf( attacker ) );
						int y = ints( "playerY" )[attacker];
						assertTrue( "jump of " + what + " leaves the board", y >= boardTop );
						// While the fighter is above home and not on frame 1, frame 8 with move 5
						// is tried as an air attack; hits sets moveState to 0, so it is put back
						// to 2 to finish the jump.
						if( ints( "frameIndex" )[attacker] != 1 && y < home ){
							ints( "frameIndex" )[attacker] = 8;
							landed |= hits( attacker, 5 );
							ints( "moveState" )[attacker] = 2;
						}
					}
					assertEquals( "jump of " + what + " lands", home, ints( "playerY" )[attacker] );
					assertTrue( "air attack of " + what, landed );
				}
			}
		}
	}

	@Test
	public void sequencesRunAsLongAsTheirCodeNeeds() throws Exception
	{
		// Special length per type: type 0's special must still have a frame at tick 20 of 21.
		int[] specialTicks = { 21, 22, 9, 14, 18 };
		for( int type = 0; type < 5; type++ ){
			pair( 0, type );
			assertNotEquals( "hit of type " + type + " at the knock-out check", -1, frame( 7, 3 ) );
			assertNotEquals( "hard hit of type " + type + " at the knock-out check", -1, frame( 8, 6 ) );
			assertNotEquals( "special of type " + type, -1, frame( 11, specialTicks[type] - 1 ) );
			// A frame of -1 at tick 100 of move 0 is what the message takes as looping.
			assertEquals( "idle of type " + type + " loops", -1, frame( 0, 100 ) );
		}
	}

	static int frame( int move, int tick ) throws Exception
	{
		Phone.call( "setFrame", Integer.valueOf( 1 ), Integer.valueOf( move ), Integer.valueOf( tick ) );
		return ints( "frameIndex" )[1];
	}

	@Test
	public void theProjectileOfType4FliesToThePlayerAndHits() throws Exception
	{
		pair( 0, 4 );
		Phone.set( "blocked", Boolean.FALSE );
		ints( "moveState" )[1] = 11;
		ints( "health" )[0] = 45;
		// 48 right of the screen's centre, half of 96; the projectile must pass left of its
		// previous x and of this edge at least once.
		int right = ( Phone.screen.getWidth() + 96 ) / 2;
		int last = right + 1;
		boolean flew = false;
		for( int tick = 0; tick < 18 && ints( "health" )[0] == 45; tick++ ){
			Phone.call( "setFrame", Integer.valueOf( 1 ), Integer.valueOf( 11 ), Integer.valueOf( ints( "moveTicks" )[1] ) );
			Phone.call( "updateFighter", Integer.valueOf( 1 ) );
			// The player is kept at rest each tick while the projectile comes in.
			ints( "moveState" )[0] = 0;
			int x = ints( "projectileX" )[1];
			flew |= x < last && x < right;
			last = x;
			Phone.set( "distance", Integer.valueOf( 26 ) );
			Phone.call( "canHit", Integer.valueOf( 1 ), Integer.valueOf( 0 ) );
		}
		assertTrue( flew );
		// One projectile hit takes 8, from 45 to 37; the loop stops as soon as health changes.
		assertEquals( 45 - 8, ints( "health" )[0] );
	}
}
