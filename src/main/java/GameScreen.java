/*
 * Runs a two-fighter fighting game on one game canvas. A background thread ticks about every 100
 * ms, turns the key captured by keyPressed into an action, advances a numbered state machine and
 * requests a repaint, and paint draws the current state. Both run inside the canvas monitor and
 * share static fields. changeState alone enters a state: it resets counters, swaps pictures and
 * text, and sets both state and nextState, while menus first set only nextState and let a short
 * transition play. In rounds, run drives input and the opponent, updateFighter moves fighters,
 * tryHit and canHit resolve hits, and saveRecord and loadRecord persist progress.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable
{
	/**
	 * The single instance, set by the constructor; playSound uses it to reach class resources from
	 * its static context.
	 */
	private static GameScreen instance;
	
	/**
	 * active gates both drawing and ticking. hideNotify clears it and sets paused; showNotify sets
	 * it again. paused stays set until a key is pressed on the shown pause screen, so the game
	 * waits for the player after it returns.
	 */
	private static boolean active = false;
	private static boolean paused = false;
	
	/**
	 * The Graphics of the paint call in progress; the draw helpers below use it, so they may only
	 * run from within paint.
	 */
	private static Graphics graphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	
	/**
	 * Picture slots by index: 0 to 9 hold two sprite sheets per fighter type (type*2 and
	 * type*2+1), and 10 plus stage holds the stage background. Slots 14 to 30 hold per-screen
	 * pictures that changeState manages through imageNeeded. Slots 31 to 37 hold fight extras:
	 * projectile, names, round marks, hit marker, special-attack effects and the background
	 * overlay.
	 */
	private static Image[] images;
	/**
	 * Set per state by changeState, for slots 14 to 30 only. On each state change a slot whose
	 * flag is false is released, and one whose flag is true is loaded if missing.
	 */
	private static boolean[] imageNeeded;	
	/**
	 * Holds at most one MIDI player at a time. playSound closes the previous player before
	 * starting the next, and switching sound off in the options closes it.
	 */
	private static Player player = null;
	
	/**
	 * Edges of the 96 by 65 pixel play area centred on the screen; most layouts are computed from
	 * these rather than from the screen size.
	 */
	private static int boardLeft;
	private static int boardTop;
	private static int boardRight;
	private static int boardBottom;
	
	private static Font font;
	private static int fontHeight;
	
	private static Random random;
	
	private static Thread gameThread;
	private static boolean needsRedraw;
	/**
	 * Counts ticks since the last changeState. It advances once per run-loop pass while the screen
	 * is shown and not paused, and all state timings and animations are measured in these ticks.
	 * Some screens reset or rewrite it to restart a transition.
	 */
	private static int stateTimer;
	/**
	 * Tick at which the last menu key was taken; a held direction repeats 3 ticks after it.
	 */
	private static int lastTimer;
	/**
	 * Last key mapped by keyPressed into a Canvas game action, or 9 for the exit key. run consumes
	 * it and clears it at the end of every pass, so a key counts once.
	 */
	private static int keyAction;
	/**
	 * Direction being auto-repeated in the main menu and the options; cleared once its key is no
	 * longer held.
	 */
	private static int heldAction;
	/**
	 * Pending state, equal to state when idle. A screen that sets it to another value starts a
	 * transition, which run completes with changeState once stateTimer reaches 4; paint flashes
	 * the chosen entry meanwhile.
	 */
	private static int nextState;
	/**
	 * Character shown on the select screen, 0 to 2. previousSlot is the one sliding out, which
	 * lets a slide be reversed.
	 */
	private static int selectedSlot;
	private static int previousSlot;
	
	/**
	 * Highlighted entry of the main menu (0 to 4) or the options (0 to 2). Several exits set it so
	 * the menu reopens on the entry that led there.
	 */
	private static int menuIndex;
	/**
	 * Index in textBuffer where the page being shown begins.
	 */
	private static int pageStart;
	/**
	 * Characters of the current page consumed so far by the paint loop, line-break marks included.
	 */
	private static int textOffset;
	/**
	 * Furthest textOffset reached on this page. The next page starts at pageStart plus this value,
	 * and while typing it marks how much has been typed.
	 */
	private static int pageLength;
	/**
	 * Pixel position where the next piece of text is drawn.
	 */
	private static int textX;
	private static int textY;
	/**
	 * Text page phase: 0 while typing, 1 once a key asks for the whole page, 2 when the page is
	 * full and waits for a key, 3 when the text has run out. run advances or leaves the page on
	 * keys; paint sets 2 and 3.
	 */
	private static int textPhase;	
	/**
	 * Text read by the text-page painter, loaded for each state by changeState through TextBank.
	 * The painter treats '|' as a line break.
	 */
	final static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Picture drawn above the text on the story and ending pages.
	 */
	private static int imageIndex;
	
	/**
	 * Difficulty 0 to 2, copied from optionChoice when a new game starts. Level 0 weakens the
	 * opponent's normal attacks, and lower levels raise the opponent's reaction cutoff.
	 */
	private static int level;
	/**
	 * Opponent number in the current game, 0 to 3 while fighting. It reaches 4 after the last win,
	 * which leads to the ending.
	 */
	private static int stage;
	/**
	 * Paces the opponent's attacks from a duck: set to 4 after a low attack and back to 0 when it
	 * stands up or a round starts.
	 */
	private static int dropTimer;
	private static int state;
	/**
	 * Whether a stored game can be continued from the menu; set on each stage win and cleared when
	 * a new game starts.
	 */
	private static boolean cleared;
	private static boolean soundOn;
	private static boolean vibrateOn;
	
	/**
	 * Difficulty chosen in the options; kept in the save record.
	 */
	private static int optionChoice;
	/**
	 * Background scroll caused by pushing against a board edge, kept between -12 and 12. At 12,
	 * with the opponent at the right edge, the opponent AI is forced to act.
	 */
	private static int shove;
	/**
	 * Seconds left in the round, starting at 60.
	 */
	private static int countdown;
	/**
	 * Gap between the fighters, recomputed by updateFighter. Below 30 the player's forward key
	 * attacks, and every reach check compares against it.
	 */
	private static int distance;
	/**
	 * Opponent AI flag: 1 once it has decided to press an attack, 0 while it only reacts to the
	 * player.
	 */
	private static int attackReady;
	/**
	 * Opponent reaction cutoff for rolls of 0 to 255; a lower value means the opponent moves more
	 * often.
	 */
	private static int threshold;
	
	/**
	 * Height band rolled for the latest projectile of fighter type 4, read again by canHit to
	 * decide which defences work.
	 */
	private static int randomRoll;
	/**
	 * Shared flag with two uses. For fighter type 0's special it selects the high variant; for
	 * type 4's projectile it means the shot has been stopped, which also hides the shot.
	 */
	private static boolean blocked;
	
	/**
	 * True while the round clock runs. Every changeState stops it, and the fight code restarts it
	 * on the first active pass.
	 */
	private static boolean countingDown;
	/**
	 * Set whenever the clock changes; paint clears it.
	 */
	private static boolean timerChanged;	
	/**
	 * Time at which the current clock second began. It advances in whole seconds and is reset when
	 * a key resumes the game, so a pause is not counted.
	 */
	private static long timerStart;
	
// RANDOM NUMBER
	private static int roll;
	/**
	 * The first four entries colour the top strip of each stage; the last four (stage plus 4)
	 * colour the bottom bar and the empty energy meters. stage must therefore stay below 4 during
	 * rounds.
	 */
	private static final int[] stageColors = new int[] { 0x003366, 0x663300, 0x336633, 0x330033, 0x000033, 0x330000, 0x003300, 0x1A001A };
	static String banner = "";
	/**
	 * Result-screen backdrop colour for the player's fighter types 0 to 2.
	 */
	private static final int[] tintColors = new int[] { 204<<16|153<<8|102, 153<<16|102<<8|153, 153<<16|153<<8|102 };
	/**
	 * Per fighter type, the frame numbers of every move in turn, each sequence ended by 0x7F.
	 * loadFighter indexes where each move's sequence starts, and setFrame picks frames from it by
	 * tick.
	 */
	private static String[] fighterFrameData = new String[]{
		"\000\000\000\000\000\000\000\000\177\015\000\015\000\177\001\001\001\002\002\002\002\002\002\177\003\003\177\004\004\004\003\177\001\001\001\010\010\010\010\010\010\177\005\006\006\005\177\007\007\007\007\177\011\011\011\011\011\011\011\177\012\012\012\012\177\016\016\016\016\177\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\177\013\013\013\013\013\013\013\013\013\013\177\014\014\014\014\014\014\014\014\014\014\177",
		"\000\000\000\000\000\000\000\000\177\015\000\015\000\177\001\001\001\001\002\002\002\002\002\002\002\002\177\003\003\177\004\004\004\003\177\001\001\001\001\010\010\010\010\010\010\010\010\177\005\006\006\005\177\007\007\007\007\177\011\011\011\011\011\011\011\177\012\012\012\012\177\016\016\016\016\177\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\177\013\013\013\013\013\013\013\013\013\013\177\014\014\014\014\014\014\014\014\014\014\177",
		"\000\000\000\000\000\000\000\000\177\015\000\015\000\177\001\001\001\002\002\002\002\002\002\177\003\003\177\004\004\004\003\177\001\001\001\010\010\010\010\010\010\177\005\006\006\005\177\007\007\007\007\177\011\011\011\011\011\011\011\177\012\012\012\012\177\016\016\016\016\177\017\017\017\017\017\017\017\017\017\017\177\013\013\013\013\013\013\013\013\013\013\177\014\014\014\014\014\014\014\014\014\014\177",
		"\000\000\000\000\000\000\000\000\177\015\000\015\000\177\001\001\001\001\002\002\002\002\002\002\177\003\003\177\004\004\004\003\177\001\001\001\001\010\010\010\010\010\010\177\005\006\006\005\177\007\007\007\007\177\011\011\011\011\011\011\011\177\012\012\012\012\177\016\016\016\016\177\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\177",
		"\000\000\000\000\000\000\000\000\177\015\000\015\000\177\001\001\001\002\002\002\002\002\002\002\002\177\003\003\177\004\004\004\003\177\001\001\001\010\010\010\010\010\010\010\010\177\005\006\006\005\177\007\007\007\007\177\011\011\011\011\011\011\011\177\012\012\012\012\177\016\016\016\016\177\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\017\177" };
	/**
	 * Per fighter type, 16-bit big-endian pixel offsets of each frame in that type's sprite
	 * sheets, read by readShort. A frame's width is the next offset minus its own.
	 */
	private static String[] fighterFrameTable = new String[]{
		"\000\000\000\030\000\060\000\110\000\140\000\170\000\220\000\250\000\300\000\330\000\360\001\010\001\040\001\070\001\120\001\150\001\200\001\230\001\260",
		"\000\000\000\030\000\060\000\110\000\140\000\170\000\220\000\250\000\300\000\330\000\360\001\010\001\040\001\070\001\120\001\150\001\200\001\230\001\260",
		"\000\000\000\030\000\060\000\110\000\140\000\170\000\220\000\250\000\300\000\330\000\360\001\010\001\040\001\070\001\120\001\150\001\200\001\230\001\260",
		"\000\000\000\030\000\060\000\110\000\140\000\170\000\220\000\250\000\300\000\330\000\360\001\010\001\040\001\070\001\120\001\150\001\200\001\230\001\260",
		"\000\000\000\030\000\060\000\110\000\140\000\170\000\220\000\250\000\300\000\330\000\360\001\010\001\040\001\070\001\120\001\150\001\200\001\230\001\260" };
	/**
	 * Nine bytes per fighter type, copied into hitboxData. For attack moves 4, 5 and 6, entries 0
	 * to 2 give the strike height, 3 to 5 the reach and 6 to 8 the damage.
	 */
	private static String[] fighterHitboxData = new String[]{
		"\021\042\012\042\042\042\004\005\004",
		"\023\026\014\042\042\042\004\005\004",
		"\031\042\022\042\042\042\004\005\004",
		"\030\035\021\042\042\042\004\005\004",
		"\023\034\022\042\042\042\004\005\004" };
	
	private static int playerX[] = new int[2]; // x position
	private static int playerY[] = new int [2]; // y position
	private static int homeX[] = new int[2]; // default x
	private static int homeY[] = new int[2]; // default y
	private static int fighterType[] = new int[2]; // character type
	private static int frameIndex[] = new int[2]; // current animation frame; -1 when the sequence has ended
	private static int moveState[] = new int[2]; // current move
	private static int walkDirection[] = new int[2]; // walk direction (0 back, 1 forward)
	private static int moveTicks[] = new int[2]; // ticks spent in the current move
	private static int roundWins[] = new int[2];
	private static int health[] = new int[2];
	private static int energy[] = new int[2]; // energy meter (0-30)
	private static int hitStreak[] = new int[2]; // consecutive hit counter (0-2)
	/**
	 * Slot 0 belongs to the player and slot 1 to the opponent. loadFighter stores each fighter's
	 * frame table and frame data as byte arrays, plus a short array of sequence starts; all are
	 * read back through casts.
	 */
	private static Vector frameTable = new Vector();
	private static Vector frameData = new Vector();
	private static Vector frameOffsets = new Vector();

	private static int walkSpeed[] = new int[2]; // walk speed
	private static int jumpApex[] = new int[2]; // tick of the jump apex
	private static int impulse[] = new int[2]; // jump impulse
	private static int airSpeed[] = new int[2]; // horizontal speed in the air
	private static byte[][] hitboxData = new byte[2][9]; // attack heights, reaches and damage values
	private static int projectileX[] = new int[2]; // projectile x position
	private static int hitOffset[] = new int[2]; // y offset of the hit marker
	private static int hitboxTop[] = new int[2]; // top offset of the hitbox
	private static int hitboxBottom[] = new int[2]; // bottom offset of the hitbox
	/**
	 * Sub-step counter whose meaning depends on the move: ticks spent in an air attack, or
	 * projectiles thrown so far by fighter type 4's special.
	 */
	private static int phase[] = new int[2];

	/**
	 * Sets frameIndex[n] to the frame shown at a given tick of a move. The move's sequence runs
	 * from its start offset up to the 0x7F just before the next start, so its length is the
	 * difference minus one. Ticks outside that range give -1, which callers read as the move
	 * having ended. For starts 8 and 14 the move has 5 frames, and tick 5 gives -1.
	 */
	private static final void setFrame(int n, int frame, int tick){
		frameIndex[n] = -1;
		if (tick<((short[])frameOffsets.elementAt(n))[frame+1]-((short[])frameOffsets.elementAt(n))[frame]-1)
			frameIndex[n] = ((byte[])frameData.elementAt(n))[((short[])frameOffsets.elementAt(n))[frame]+tick];
	} // end of setFrame method

	GameScreen()
	{
		super( false );
		
		instance = this;
		random = new Random(); 
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;		
		
		// Centres the 96 by 65 board. On a 132 by 176 screen it spans x 18 to 114 and y 55 to 120.
		boardLeft = (screenWidth - 96) / 2;
		boardTop = (screenHeight - 65) / 2;
		boardRight = boardLeft + 96;
		boardBottom = boardTop + 65;
		
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fontHeight = font.getHeight();

	// LOAD ALL FRAME TABLES	
		frameTable.setSize( 2 );
		// These vectors need two slots so that loadFighter can store the player's and the
		// opponent's tables with setElementAt.
		frameData.setSize( 2 );
		frameOffsets.setSize( 2 );
	// LOAD ALL IMAGES	
		images = new Image[38];
		imageNeeded = new boolean[38];
		for( int i = 0; i < images.length; i++ ){
			images[i] = null;
		}
		// Settings and the stored game are read before any state starts, so the sound and
		// vibration flags apply from the first screen.
		loadRecord();		
		state = 0;
		menuIndex = 0;
		Light.setLightOn();
		// Enters the first intro screen; the run thread is started only after the state is set up.
		changeState( 1 );
		active = true;
		paused = false;
		
		gameThread = new Thread( this );
		gameThread.start();
	}  // end of GameScreen method
	
	/**
	 * Game loop. Each pass handles the exit key and menu key repeat, runs the per-state timing and
	 * input switches, then the round logic, requests a repaint, advances stateTimer and waits so
	 * that a pass takes about 100 ms. Any exception ends the loop.
	 */
	public void run()
	{
		try
		{
			while( true )
			{						
				synchronized( this )
				{
					int action;
					// Start time of the pass, used to shorten the wait so slow passes still keep
					// the pace.
					long start = System.currentTimeMillis();

					// While the screen is hidden or paused, nothing is updated and stateTimer
					// stands still.
					if( active && !paused )
					{						
						action = 0;
						// exit key: quit from the first screens, otherwise return to the main menu
						if( keyAction == 9 )
						{
							// On the intro, title and main menu screens the exit key closes the
							// application. Elsewhere it returns to the main menu; when leaving the
							// options it saves first, so toggled settings persist.
							if( state <= 5 )
							{								
								Light.setLightOff();
								TextBank.app.notifyDestroyed();
								return;
							}
							if( state == 21 ){
								saveRecord();
								menuIndex = 2;
							}
							// changeState clears keyAction, so the exit key produces no action on
							// the menu this pass.
							changeState( 5 );
						}						
						// A fresh key becomes this pass's action and the repeat candidate, timed
						// from now.
						if( keyAction != 0 )
						{
							action = keyAction;
							heldAction = action;
							lastTimer = stateTimer;
						}
						
						// repeat a held key in the menus
						else if( ( state == 5 || state == 21) && heldAction != 0 && stateTimer >= lastTimer + 3 )
						{
							// Repeats only while the same direction stays held, checked through
							// getKeyStates. Once the key is released the held key is forgotten and
							// this pass's action becomes 0. A DOWN taken at tick 10 and held
							// repeats at 13, 16 and so on.
							if( !(( heldAction == Canvas.UP && ( this.getKeyStates() & UP_PRESSED ) != 0 )
								|| ( heldAction == Canvas.DOWN && ( this.getKeyStates() & DOWN_PRESSED ) != 0 )
								|| ( heldAction == Canvas.LEFT && ( this.getKeyStates() & LEFT_PRESSED ) != 0 )
								|| ( heldAction == Canvas.RIGHT && ( this.getKeyStates() & RIGHT_PRESSED ) != 0 )) ){
								heldAction = 0;
							}
							
							action = heldAction;
							lastTimer = stateTimer;
						}
					
					// STATE SWITCH
						switch( state )
						{
							// INTRO SCREENS
							case 1:
							case 2:
							case 3:
								// Intro timing: states 1 and 3 last 30 ticks and state 2 lasts
								// 166, since 166 - |state - 2| * 136 gives 30, 166 and 30.
								if( stateTimer == 166 - Math.abs( state - 2 ) * 136 ){
									changeState( state + 1 );
								}
								break;
							
							// MENU
							case 5:
							case 21:
								
								// Navigation works only while no transition is pending. Adding the
								// count before subtracting keeps the modulo from going negative,
								// so UP from entry 0 wraps to the last entry.
								if( state == nextState )
								{
									if( action == Canvas.UP )
									{
										if( state == 5 ){
											menuIndex = ( menuIndex + 5 - 1 ) % 5;
										}
										else{
											menuIndex = ( menuIndex + 3 - 1 ) % 3;
										}		
										needsRedraw = true;
									}
									if( action == Canvas.DOWN )
									{
										if( state == 5 ){
											menuIndex = ( menuIndex + 1 ) % 5; 
										}
										else{
											menuIndex = ( menuIndex + 1 ) % 3; 
										}
										needsRedraw = true;
									}
								}
								// fall through
							// TITLE
							case 4:
								// switch to the pending state once the transition has shown
								if( ( state != nextState ) && ( stateTimer >= 4 ) ){
									// Shared by the title and both menus: once a transition has
									// been pending for 4 ticks, the pending state is entered.
									changeState( nextState );
								}
								break;
							
							case 7:
								// The credits run for 213 ticks and the scrolling story for 600
								// before returning to the menu; any confirm key returns earlier.
								if( stateTimer == 213 ){
									changeState( 8 );
								}
								break;
							
							case 8:
								if( stateTimer == 600 ){
									changeState( 5 );
								}
								break;
							
							// CHARACTER SELECT
							case 9:
								// Character select: LEFT and RIGHT cycle the three characters
								// while no start is pending. A confirm sets nextState to 10, after
								// which the else branch below starts the game.
								if( state == nextState )
								{
									if( action == Canvas.LEFT || action == Canvas.RIGHT ){
										// RIGHT moves to the next slot; LEFT adds 2, which steps
										// back by one modulo 3.
										int slot = ( selectedSlot + 1 ) %  3;
										if( action == Canvas.LEFT ){
											slot = ( selectedSlot + 2 ) % 3;
										}
										// A new slide starts only after the current one has played
										// 4 ticks, unless the key goes back to the previous slot.
										if( ( slot == previousSlot ) || ( stateTimer >= 4 ) ){
											
											if( stateTimer < 9 && slot == previousSlot ){
												// Reversing mid-slide mirrors the timer, so the
												// slide continues from where it is: after 3 ticks
												// the timer becomes 5. Otherwise the slide restarts
												// at 0, and the slot roles swap below.
												stateTimer = 8 - stateTimer;
											}
											else{
												stateTimer = 0;
											}
											previousSlot = selectedSlot;
											selectedSlot = slot;
										}
									}
								}
								// start a new game with the selected character
								else if( stateTimer >= 4 ){
									// The first opponent is type 1 for the first character and
									// type 0 for the other two, so it never matches the player's
									// type.
									fighterType[0] = selectedSlot;
									fighterType[1] = Math.max( 1 - selectedSlot, 0 );
									stage = 0;
									// A new game takes its difficulty from the options and clears
									// the stored-game flag before saving.
									level = optionChoice;	
									cleared = false;
									saveRecord();
									changeState( 10 );
								}
								break;
							
							// LOADING
							case 13:
								// Loading waits one pass so that paint can first show the loading
								// message. paint clears needsRedraw, and only then are the
								// pictures built.
								if( !needsRedraw ){
									int index = 10 + stage;
									// Loads the stage background and its overlay, named from the
									// two-digit slot: stage 1 gives "/i11" and "/i11b".
									images[index]= Image.createImage( "/i" + ( index/10 ) + ( index%10 ) );
									images[37] = Image.createImage( "/i" + ( index/10 ) + ( index%10)+ "b" );
									// The projectile sprite is needed only when the opponent is
									// type 4.
									if( fighterType[1] == 4 ){
										images[31] = Image.createImage( "/i31" );
									}
									images[32] = Image.createImage( "/i32" );
									images[33] = Image.createImage( "/i33" );
									images[34] = Image.createImage( "/i34" );
									images[35] = Image.createImage( "/i35" );
									images[36] = Image.createImage( "/i36" );
									loadFighter( 1 );
									loadFighter(0);
									// The opponent faces left, so its walking and air speeds are
									// negated. updateFighter then moves it left when it walks
									// forward and right when it is knocked back.
									airSpeed[1] = -airSpeed[1];
									walkSpeed[1] = -walkSpeed[1];
									// A new stage starts with no rounds won and empty energy
									// meters.
									roundWins[1] = roundWins[0] = energy[1] = energy[0] = 0;
									// easy level: halve the opponent's attack damage
									if( level == 0 ){
										// Level 0 halves each of the opponent's three damage
										// values, rounding down and adding 1: 9 becomes 5, and 1
										// stays 1.
										hitboxData[1][6] = (byte) ( ( hitboxData[1][6] >> 1 ) + 1);
										hitboxData[1][7] = (byte) ( ( hitboxData[1][7] >> 1 ) + 1);
										hitboxData[1][8] = (byte) ( ( hitboxData[1][8] >> 1 ) + 1);
									}
									// The cutoff falls with the level and with the opponent type.
									// Level 0 against type 0 gives 255 - 40 - 3 = 212; level 2
									// against type 4 gives 255 - 80 - 48 = 127. The opponent then
									// reacts on roughly 17 % and 50 % of passes.
									threshold = 255 - ( 40 + level * 20 ) - (3 << fighterType[1] );
									changeState(14);
								}								
								break;
							
						} // END OF INITIAL STATE SWITCH						
						
					// confirm keys
						if( action == Canvas.FIRE || ( ( action == Canvas.LEFT || action == Canvas.RIGHT ) && state != 9 ) || ( ( action == Canvas.UP || action == Canvas.DOWN ) && state != 5 && state != 21 ) )
						{
							// Confirm handling: FIRE always confirms. LEFT and RIGHT confirm
							// except on character select, where they choose. UP and DOWN confirm
							// except in the menus, where they navigate.
							switch( state )
							{
								// INTRO SCREENS
								case 1:
								case 2:
								case 3:
									changeState( state + 1 );
									break;
								
								// TITLE
								case 4:
									// The first key on the title starts a 4-tick flashing
									// transition to the menu; further keys during it are ignored.
									if( nextState != 5 ){
										nextState = 5;
										stateTimer = 0;
										needsRedraw = true;
									}
									break;
								
								// MENU
								case 5:
									// Menu entries: 0 new game, 1 continue (falling back to
									// character select when no game is stored), 2 options, 3 the
									// text page of state 6, 4 credits. Resetting stateTimer starts
									// the 4-tick transition.
									if( nextState == 5 )
									{
										// new game
										if( menuIndex == 0 ){
											nextState = 9;
										}
										if( menuIndex == 1 )
										{
											if( !cleared ){
												nextState = 9;
											}
											// continue the stored game
											else
											{
												// Continuing rebuilds the opponent from the stored
												// stage. Stages below 4 reopen that stage's story
												// page; stage 4 opens the ending text.
												assignOpponent();
												if( stage < 4 ){
													nextState = 10;
												}
												else{
													nextState = 11;
												}
											}
										}
										// options
										if( menuIndex == 2 ){
											nextState = 21;
										}
										if( menuIndex == 3 ){
											nextState = 6;
										}
										if( menuIndex == 4 ){
											nextState = 7;
										}										
										stateTimer = 0;
									}									
									break;
								
								// TEXT PAGES
								case 10:	
								case 11:
								case 6:
									// A key while the page is typing shows the rest of the page at
									// once. A key on a full page turns to the next page, and a key
									// after the last page leaves.
									if( textPhase == 0 ){
										textPhase++;
									}
									// next page
									if( textPhase == 2 )
									{
										// The new page starts right after the furthest character
										// the last page consumed, and the page layout restarts.
										pageStart += pageLength;										
										textOffset = textY = textX = pageLength = textPhase = 0;
									}										
									// end of text
									if( textPhase == 3 )
									{										
										// Story pages lead to the versus screen, the ending text
										// leads to the ending picture, and the text of state 6
										// returns to the menu.
										if( state == 10 ){ changeState( 12 ); }
										else if( state == 11 )
										{
											changeState( 19 );
										}
										else{ changeState( 5 ); }
									}
									break;
								case 7:
								case 8:
									// Leaving the credits reopens the menu on the credits entry.
									menuIndex = 4;
									changeState( 5 );
									break;
								// CHARACTER SELECT
								case 9:
									// Confirming starts the 4-tick flashing transition; the game
									// itself is started in the select case above.
									if( nextState == 9 ){
										stateTimer = 0;
										nextState = 10;
										needsRedraw = true;
									}
									break;	
								case 12:
									changeState( 13 );
									break;
								case 17:
								case 19:
									menuIndex = 1;
									changeState( 5 );
									break;
								// STAGE WON
								case 18:
									// stage has already been raised for the win, and 11 - min(4 -
									// stage, 1) gives 10 or 11. Below stage 4 this opens the next
									// story page (state 10); at stage 4 it opens the ending text
									// (state 11).
									changeState( 11 - Math.min( ( 4 - stage ), 1 ) );
									break;
								// OPTIONS
								case 21:
									if( nextState == 21 ){
										if( menuIndex == 0 ){
											// RIGHT and the other confirm keys step the difficulty
											// forward. LEFT adds once more, so from 0 it goes to
											// 2, one step back.
											optionChoice = ( optionChoice + 1 ) % 3;
											// left steps the other way
											if( action == Canvas.LEFT ){
												optionChoice = ( optionChoice + 1 ) % 3;
											}
										}
										if( menuIndex == 1 )
										{
											// Switching sound off closes the running player;
											// switching it on plays a sample as feedback.
											soundOn = !soundOn;
											if( !soundOn && player != null ){
												player.close();
												player = null;
											}
											if( soundOn ){
												playSound( 7, false );
											}
										}
										if( menuIndex == 2 )
										{
											vibrateOn = !vibrateOn;
											if( vibrateOn ){
												Vibrator.triggerVibrator( 300 );
											}
										}
										needsRedraw = true;
									}									
									break;
							} // END OF FIRED STATE SWITCH						
						}
						// Only states 14 to 16 (round start, round and round over) run the fight
						// code below.
						if( state < 14 || state > 16 ){
							// do nothing
						}
						// FIGHT
						else
						{
							// decrement fight timer and handle round completion
							while( countingDown && System.currentTimeMillis() - timerStart >= 1000 )
							{
								// Catches up one step per elapsed second, so a late pass still
								// counts every second. When the clock passes 0 the round ends; the
								// fighter with more health wins it, and the opponent wins a tie.
								timerStart += 1000;
								timerChanged = true;
								countdown--;
								// time is up
								if( countdown < 0 )
								{
									countdown = 0;
									if( health[0] > health[1] ){
										roundWins[0]++;
									}
									else{
										roundWins[1]++;
									}
									changeState( 16 );
								}
							}
							// Frames are recomputed from each fighter's move and tick before input
							// is read, so a frameIndex of -1 tells the code below that the move's
							// sequence has ended.
							setFrame( 0, moveState[0], moveTicks[0] );
							setFrame( 1, moveState[1], moveTicks[1] );
							
							if( state == 15 )
							{
								// A knocked-out fighter ends the round at once; otherwise the
								// player's input is applied.
								if( ( moveState[0] == 9 || moveState[1] == 9 ) ){
									changeState( 16 );
								}
								// players still standing
								else
								{
									// start fight timer
									if( !countingDown )
									{
										// The clock starts on the first active pass of each round,
										// since changeState stops it.
										timerStart = System.currentTimeMillis();
										countingDown = true;
										timerChanged = true;
									}
									
									// opponent knocked out 
									if( moveState[1] == 9 ){
										keyAction = 0;
									}
									// IDLE
									int move = moveState[0];
									// From idle, a key starts a move at once.
									if( move == 0 )
									{
										playerY[0] = homeY[0];
										phase[0] = 0;
										if( keyAction != 0 )
										{
											// jump
											if( keyAction == Canvas.UP )
											{
												move = 2;
												phase[0] = 0;
											}
											// walk back
											if( keyAction == Canvas.LEFT )
											{
												move = 1;
												walkDirection[0] = 0;
											}
											// attack, or walk forward when out of reach
											if( keyAction == Canvas.RIGHT )
											{
												// RIGHT attacks when the opponent is within 30
												// pixels and walks forward otherwise.
												move = 6;
												if( distance >= 30 )
												{
													move = 1;
													walkDirection[0] = 1;
												}
											}
											// duck
											if( keyAction == Canvas.DOWN ){
												move = 3;
											}
											// special attack
											if( keyAction == Canvas.FIRE && energy[0] == 30 )
											{
												// The special needs a full meter of 30 and empties
												// it.
												playSound( 6, false );
												move = 11;
												energy[0] = 0;
											}
											// Any key restarts the tick count, so the new move
											// plays from its first frame.
											moveTicks[0] = 0;
										}
									}
									// DUCKING
									else if( move == 3 ){
										// From a duck, UP stands, RIGHT throws a low attack, and
										// FIRE with a full meter starts the special. Other keys
										// only restart the duck.
										if( keyAction != 0 ){
											// stand up
											if( keyAction == Canvas.UP ){
												move = 0;
											}
											// special attack
											if( keyAction == Canvas.FIRE && energy[0] == 30 )
											{
												playSound( 6, false );
												move = 11;
												energy[0] = 0;
											}
											// low attack
											if( keyAction == Canvas.RIGHT )
											{
												move = 4;
											}
											moveTicks[0] = 0;
										}
									}									
									// any other move
									else
									{
										// Other moves cannot be interrupted: new input is taken
										// only once the move's sequence has ended. The jump is the
										// exception, since it can turn into an air attack.
										if( frameIndex[0] == -1 )
										{
											// move finished
											if( move == 4 ){
												move = 3;
											}
											else if( move == 6 ){
												move = 0;
											}
											// knocked out
											else if( move == 9 ){
												// do nothing
											}
											else{
												if( keyAction != 0 )
												{
													// jump
													if( keyAction == Canvas.UP )
													{
														move = 2;
														phase[0] = 0;
													}
													// walk back
													if( keyAction == Canvas.LEFT )
													{
														move = 1;
														walkDirection[0] = 0;
													}
													// attack, or walk forward when out of reach
													if( keyAction == Canvas.RIGHT )
													{
														move = 6;
														if( distance >= 30 )
														{
															move = 1;
															walkDirection[0] = 1;
														}
													}
													// duck
													if( keyAction == Canvas.DOWN ){
														move = 3;
													}
													// special attack
													if( keyAction == Canvas.FIRE && energy[0] == 30 ){
														playSound( 6, false );
														move = 11;
														energy[0] = 0;
														moveTicks[0] = 0;
													}
												}
												// walking key held
												else if( ( this.getKeyStates() & LEFT_PRESSED ) != 0
													|| ( this.getKeyStates() & RIGHT_PRESSED ) != 0 )
												{
													// Holding a walk key when a move ends turns a
													// finished hit or evade into walking and a finished
													// jump into idle. The held key sets walkDirection,
													// with LEFT winning over RIGHT.
													if(  move == 7 || move == 8 || move == 10 ){
														move = 1;
													}
													else if( move == 2 ){
														move = 0;
													}
													walkDirection[0] = 1;
													if( ( this.getKeyStates() & LEFT_PRESSED ) != 0 ){
														walkDirection[0] = 0;
													}
												}
												// no key held
												else
												{
													if( move == 3 || move == 9 ){
														// do nothing
													}
													else{
														move = 0;
													}
												}
											}
											if( move != 11 ){
												moveTicks[0] = 0;
											}
										}
										// attack while jumping
										else if( move == 2 && keyAction == Canvas.RIGHT ){
											// Not allowed while frame 1 is shown, the frame for
											// which updateFighter suspends the jump arc. The frame
											// is advanced at once so the air attack shows
											// immediately.
											if( frameIndex[0] != 1 )
											{
												move = 5;
												frameIndex[0]++;
											}										
										}
									} // END OF MOVE ASSIGNMENT
									keyAction = 0;
									moveState[0] = move;								
								} // END OF ALIVE IF
							} // END OF ROUND ACTIVE IF

							updateFighter( 0 );
							
							// opponent decides its move
							if( state == 15 )
							{
								// A fresh roll of 0 to 255 each pass drives the opponent's choices
								// below.
								roll = random.nextInt() & 255;
								// end knock back
								if( ( moveState[1] == 7 || moveState[1] == 8 ) && frameIndex[1] == -1 )
								{
									moveState[1] = 0;
									moveTicks[1] = 0;
								}
								// pushed against the right edge
								if( shove == 12 && playerX[1] == boardRight )
								{
									// With the background fully shoved and the opponent at the
									// right edge, a roll of 255 forces it to act, since the cutoff
									// is always below 255. A close idle opponent also stops
									// pressing its attack.
									if( moveState[1] == 0 && distance < 30 ){
										attackReady = 0;
									}
									roll = 255;
								}
								// player knocked out
								if( moveState[0] == 9 )
								{
									// While the player is down, the opponent replays its current
									// sequence each time it ends.
									if( frameIndex[1] == -1 ){
										moveTicks[1] = 0;
									}
								}
								else
								{
									// opponent idle
									if( moveState[1] == 0 ){
										// An idle opponent that is not pressing acts only when the
										// roll beats the cutoff, and a second roll then picks its
										// response. A cutoff of 212 makes it act on about 1 pass
										// in 6.
										phase[1] = 0;
										// opponent not primed to strike
										if( attackReady == 0 )
										{
											if( roll > threshold )
											{
												roll = random.nextInt() & 255;
												if( shove == 12 && playerX[1] == boardRight ){
													roll = 255;
												}
												// evade special attack
												if( moveState[0] == 11 )
												{
													// The player's special is met with an evade.
													moveState[1] = 10;
													moveTicks[1] = 0;
												}
												// evade low and air attacks
												if( ( moveState[0] == 3 || moveState[0] == 4 || moveState[0] == 5 ) && distance < 50 )
												{
													// Rolls in the upper half of the band above the
													// cutoff jump over a duck or low attack, or answer
													// an air attack with an attack. Rolls in the lower
													// half walk back or evade. With cutoff 212 the split
													// is at 233, so 234 to 255 land in the upper half
													// and 213 to 233 in the lower.
													if( roll > threshold + ( ( 255 - threshold ) >> 1 ) )
													{
														if( moveState[0] == 5 ){
															moveState[1] = 6;
														}
														else{
															moveState[1] = 2;
															phase[1] = 0;
															attackReady = 1;
														}
														moveTicks[1] = 0;
													}
													else if( roll >  threshold){
														if( moveState[0] == 5 ){
															moveState[1] = 10;
														}
														else{
															moveState[1] = 1;
															walkDirection[1] = 0;
														}
														moveTicks[1] = 0;
													}
												}
												else if( roll > threshold ){
													// Otherwise a good roll answers the player's move
													// and primes the attack. A jump is met by an attack,
													// a duck or low attack by a jump, and an attack by a
													// duck. Idle, walking and evading players only prime
													// it.
													switch( moveState[0] )
													{
														case 0:
														case 1:
														case 10:
															attackReady = 1;
															break;
														case 2:
															moveState[1] = 6;
															moveTicks[1] = 0;
															attackReady = 1;
															break;
														case 3:
														case 4:
															moveState[1] = 2;
															phase[1] = 0;
															moveTicks[1] = 0;
															attackReady = 1;
															break;
														case 6:
															moveState[1] = 3;
															attackReady = 1;
															moveTicks[1] = 0;
															break;
													} // END OF MOVESTATE SWITCH
												} // END OF EVADE IF
											}
										} // END OF NOT ATTACKREADY IF
										else if( attackReady == 1 && roll > threshold )
										{
											roll = random.nextInt() & 255;
											if( shove == 12 && playerX[1] == boardRight ){
												roll = 255;
											}
											// A pressing opponent with a full meter uses its
											// special. Close in, it ducks on rolls below 85,
											// attacks on 85 to 169 (dropping the press above 100)
											// and jumps on 170 and up. Further away, it walks
											// forward on rolls above 128 and jumps otherwise.
											if( energy[1] == 30 )
											{
												playSound( 6, false );
												moveState[1] = 11;
												energy[1] = 0;
											}
											else if( distance < 34 )
											{
												moveState[1] = 3;
												// opponent jumps
												if( roll >= 170 )
												{
													moveState[1] = 2;
													phase[1] = 0;
												}
												// opponent attacks
												else if( roll >= 85 )
												{
													moveState[1] = 6;
													if( roll > 100 ){
														attackReady = 0;
													}
												}
											}
											// opponent walks forward
											else
											{
												if( roll > 128 )
												{
													moveState[1] = 1;
													walkDirection[1] = 1;
												}
												// opponent jumps
												else
												{
													moveState[1] = 2;
													phase[1] = 0;
												}
											}
											moveTicks[1] = 0;
										}
									} // END OF OPPONENT IDLE IF
									// ducking
									else if( moveState[1] == 3 )
									{
										// From a duck, a pressing opponent uses dropTimer to
										// alternate low attacks. The first pass gives a low
										// attack. Later passes stand up on rolls of 40 and up,
										// also ending the press above 128, and attack again below
										// 40.
										if( attackReady != 1 ){
											moveState[1] = 0;
										}
										else
										{
											if( dropTimer == 4 )
											{
												moveState[1] = 4;
												if( roll >= 40 )
												{
													moveState[1] = 0;
													dropTimer = 0;
													if( roll > 128 ){
														attackReady = 0;
													}
												}											
											}
											// low attack from the duck
											else
											{
												moveState[1] = 4;
												dropTimer = 4;
											}
											moveTicks[1] = 0;
										}
									}
									// move finished
									else if( frameIndex[1] == -1 )
									{
										// Fighter type 4 repeats its special until three
										// projectiles have been thrown (phase 3). Any other
										// finished move returns to idle, a low attack returns to
										// the duck, and a knockout stays.
										if( moveState[1] != 11 || phase[1] >= 3 || fighterType[1] != 4 )
										{
											phase[1] = 0;
											if( moveState[1] == 4 ){ moveState[1] = 3; }
											else if( moveState[1] != 9 ){ moveState[1] = 0; }
										}
										moveTicks[1] = 0;
									}
									// jumping: pick the tick for the air attack
									else if( moveState[1] == 2 )
									{
										// The air attack fires at a tick set by the jump apex and
										// the player's move. With apex 7 it fires at tick 6
										// against a standing, walking or attacking player; type 4
										// skips that case and uses the next. It fires at tick 7
										// against a duck, and at tick (14 - 2) / 2 = 6 against a
										// jump or air attack.
										switch( moveState[0] )
										{
											case 0:
											case 1:
											case 6:
												if( fighterType[1] != 4 && moveTicks[1] == ( jumpApex[1] << 1 ) - 8 )
												{
													moveState[1] = 5;
													break;
												}
												// fall through
											case 3:
											case 4:
												if( moveTicks[1] == ( jumpApex[1] << 1 ) - 7 )
												{
													moveState[1] = 5;
												}
												break;
											case 2:
											case 5:
												if( moveTicks[1] == ( ( jumpApex[1] << 1 ) - 2) >> 1 ){
													moveState[1] = 5;
												}
												break;
										}
										if( moveState[1] == 5 ){
											// After an air attack the press is dropped on three
											// rolls out of four.
											if( ( roll & 3 ) > 0 ){
												attackReady = 0;
											}
										}
									}
								}
								
							} // END OF ROUND ACTIVE IF
							
							updateFighter( 1 );
							
							// hit detection while neither fighter is hit or down
							if( state == 15 && ( moveState[0] < 7 || moveState[0] > 9 ) && ( moveState[1] < 7 || moveState[1] > 9 ) )
							{
								// a is set when the opponent lands a hit and b when the player
								// does. c packs them: 1 means the player was hit, 2 the opponent,
								// 3 both.
								int a = tryHit( 1, 0 );
								int b = tryHit( 0, 1 );
								int c = a + ( b << 1 );
								if( c == 3 ){ playEffect( 2, 0 ); }
								else if( c != 0 )
								{
									// c minus one is the defender's index, and the defender's own
									// streak resets. The sound depends on whether the attacker's
									// streak has just wrapped to 0, the third hit that knocks back
									// hard.
									c--;
									hitStreak[c] = 0;
									if( hitStreak[1 - c] == 0 ){
										playEffect( 2, c );
									}
									else{
										playEffect( 1, c );
									}
									// The defender's hit sequence restarts from its first frame.
									setFrame( c, moveState[c], 0 );
								}
							}
							// The round-start sound plays 5 ticks into the announcement.
							if( (state == 14) && (stateTimer == 5) ){
								playSound( 8, false );
							}
							// Round start and round over each last 26 ticks.
							if( stateTimer == 26 )
							{
								// round start complete
								if( state == 14 ){ changeState( 15 ); }
								// round over
								else if( state == 16 )
								{
									countingDown = false;
									// player wins the stage
									if( roundWins[0] >= 2 && roundWins[0] > roundWins[1] )
									{
										// A stage needs at least two round wins and more wins than
										// the other side; otherwise another round starts. Winning
										// raises stage, picks the next opponent and stores the
										// game.
										stage++;
										assignOpponent();
										cleared = true;
										saveRecord();
										changeState( 18 );
									}
									// opponent wins the stage
									else if( roundWins[1] >= 2 && roundWins[1] > roundWins[0] ){
										changeState( 17 );
									}
									// next round
									else{
										changeState( 14 );
									}									
								}
							}
							// time out: winner poses
							else if( state == 16 && countdown == 0 )
							{
								// After a time-out, the fighter with less health (the player on a
								// tie) shows frame 11 while idle; frame 11 is also the pose held
								// after a lost stage.
								if( health[0] > health[1] )
								{
									if( moveState[1] == 0 ){
										frameIndex[1] = 11;
									}
								}
								else
								{
									if( moveState[0] == 0 ){
										frameIndex[0] = 11;
									}
								}
							}
						} // END OF FIGHT ELSE
						
						repaint();
						if( active && !paused ){
							stateTimer++;
						}
						// The pass waits for the rest of its 100 ms but at least 20 ms: a 30 ms
						// pass waits 70 ms, and a 95 ms pass waits 20 ms.
						keyAction = 0;	
						// wait, not sleep: paint takes the lock in the meantime
						wait( Math.max( 20, 100 - ( System.currentTimeMillis() - start ) ) );
					} // END OF ACTIVE IF
				} // END OF SYNC BLOCK
			} // END OF MAIN RUN WHILE
		} // END OF MAIN RUN TRY
		catch( Exception e ){}
	} // END OF MAIN RUN METHOD

	// reads a big endian short from the frame table
	private static int readShort( int n, int index )
	{
		// The high byte keeps its sign and the low byte is masked, so offsets up to 32767 read
		// correctly.
		return ( ((byte[])frameTable.elementAt(n))[index*2] << 8 ) | (((byte[])frameTable.elementAt(n))[index*2+1] & 0xFF);
	} // end of readShort method
	
	/**
	 * Draws the part of a sheet that starts at (clipOffsetX, clipOffsetY) into a width by height
	 * box at (x, y). It clips to the box, shifts the sheet into place, and afterwards restores the
	 * clip to the whole screen.
	 */
	private static void drawSprite( int index, int x, int y, int width, int height, int clipOffsetX, int clipOffsetY)
	{
		// A box above the screen top is cut: y of -10 with height 30 clips from 0 with height 20,
		// and the height never runs past the screen bottom.
		graphics.setClip( x, Math.max(y, 0), width, Math.min(height + Math.min(y, 0), screenHeight - Math.max(y, 0)) );
		graphics.drawImage( images[index], x - clipOffsetX, y - clipOffsetY, Graphics.TOP | Graphics.LEFT );
		graphics.setClip( 0, 0, screenWidth, screenHeight );
	} // end of drawSprite method
	
	private static void drawText( String string, int x, int y, int alignment, int color )
	{
		graphics.setColor( color );
		graphics.drawString( string, x, y, alignment );
	} // end of drawText method

	private static void fillRect( int x, int y, int width, int height, int color )
	{
		graphics.setColor( color );
		graphics.fillRect( x, y, width, height );
	} // end of fillRect method
	
// STATE MANAGEMENT	
	private static void changeState( int newState )
	{
		// Enters newState. It clears per-state counters and key history, stops the clock, frees
		// pictures the new state does not need, loads those it does, loads its text, and sets
		// state and nextState together. Setting both ends any pending transition, so run logic
		// that depends on the old state must run before this call.
		int textIndex = -1;
		
		for( int i = 0; i < imageNeeded.length; i++ ){
			imageNeeded[i] = false;
		}
		
		// Each text page starts empty, from the beginning of the loaded text.
		textOffset = textY = textX = textPhase = pageLength = pageStart = 0;
		
		selectedSlot = 0;				// clear selected slot
		stateTimer = 0;					// clear state timer
		heldAction = keyAction = 0;		// clear key history
		countingDown = false;
		// Leaving the stage-won screen picks the opponent for the stage just raised.
		if( state == 18 ){ assignOpponent(); }
		
		// flag view update
		needsRedraw = true;
		
		// release images
		if( newState == 12 || newState == 4 || newState == 5 || newState == 21 || newState == 7 || newState == 8 || newState == 10 || newState == 11 || newState == 13 || newState == 19 )
		{
			// The listed non-fight states drop the fighter sheets, stage backgrounds and fight
			// extras (slots 0 to 13 and 31 to 37); the loading step rebuilds them.
			for( int index = 0; index < 14; index++ ){ images[index] = null; }
			int index;
			for( index = 31; index < 38; index++ ){ 
				images[index] = null;
			}
			while( ++index < 2 ){
				frameTable.setElementAt( null, index );
				frameData.setElementAt( null, index );
				frameOffsets.setElementAt( null, index );
			}
		}
		if( newState == 4 ){
			playSound( 7, false);
		}
		if( newState == 21 ){
			menuIndex = 0;
		}
		// set required image flags
		switch( newState )
		{	
			case 1:
				// Cases fall through: the first intro needs its two logos plus the pictures of the
				// later intro, title and menu, so those stay loaded all the way to the menu.
				imageNeeded[27] = imageNeeded[24] = true;
			case 2:
				imageNeeded[14] = imageNeeded[15] = true;				
			case 3:
			case 4:
			case 5:
			case 21:
				imageNeeded[30] = imageNeeded[25] = true;
				break;
			case 6:
				textIndex = 9;
				break;
			case 7:
				imageNeeded[25] = true;
				// The credits show a running fighter drawn from slot 1, so fighter type 2 is
				// loaded there.
				fighterType[1] = 2;
				loadFighter( 1 );
				break;
			case 8:
				imageNeeded[14] = imageNeeded[15] = imageNeeded[16] = imageNeeded[17] = true;
				break;
			// character select
			case 9:
				imageNeeded[29] = imageNeeded[18] = imageNeeded[19] = imageNeeded[20] = true;
				// Starting the timer at 10, past the 8-tick slide, shows the first character
				// without sliding it in.
				stateTimer = 10;
				break;
			case 10:
				imageIndex = 26;
				imageNeeded[26] = true;
				textIndex = stage;
				// The story text index is the stage, shifted by 4 for fighter type 0 on the first
				// two stages. The ending uses 6 plus the fighter type, and the page of state 6
				// uses 9.
				if( fighterType[0] == 0 && stage < 2 ){
					textIndex += 4;
				}
				break;
			case 11:
				imageIndex = 23;
				imageNeeded[23] = true;
				textIndex = 6 + fighterType[0];
				playSound( 7, false );
				break;
			case 12:
				// The versus screen shows both portraits, from slot 18 plus each type.
				imageNeeded[18+fighterType[0]] = true;
				imageNeeded[18+fighterType[1]] = true;
				break;
			// round start
			case 14:
				// Every round resets positions, health to 45, moves, streaks and the clock to 60;
				// energy meters and round wins carry over.
				shove = 0;				
				for( int i = 0; i < 2; i++ ){
					playerX[i] = homeX[i];
					playerY[i] = homeY[i];					
					health[i] = 45;
					moveState[i] = 0;
					hitStreak[i] = 0;
				}
				timerChanged = true;
				countdown = 60;
				dropTimer = 0;
				break;
			case 15:
			case 16:
				// Fight screens repaint everything each pass, so no full clear is requested.
				needsRedraw = false;
				break;
			case 17:
			case 18:
				// The result screens draw the player's fighter through slot 1, so that slot is
				// reloaded with the player's type and its frame reset.
				frameIndex[1] = 0;
				fighterType[1] = fighterType[0];
				loadFighter( 1 );
				imageNeeded[18+fighterType[0]] = true;
				break;
			case 19:
				imageNeeded[15] = imageNeeded[28] = true;
				break;
		} // END OF GAME STATE SWITCH
		try
		{		
		// clear images that are not needed
			for( int i = 14; i < 31; i++ ){
				// Unneeded pictures are dropped and collected before new ones load, so old and new
				// pictures are not held together.
				if( !imageNeeded[i] ){ images[i] = null; }
			}					
			System.gc();
			
		// load the needed images
			for( int i = 14; i < 31; i++ ){
				if( imageNeeded[i] && images[i] == null ){
					// Loads each needed picture from "/i" plus two digits, so slot 24 comes from
					// "/i24". One catch covers the whole loop, so a failed load leaves the rest of
					// the list unloaded.
					images[i] = Image.createImage( "/i" + ( i/10) + ( i%10) );
				}
			}			
		}
		catch( Exception e ){}
		if( newState == 18 ){ playSound( 9, false ); }
		// load text
		TextBank.loadText( textIndex );
		nextState = newState;
		state = newState;
	} // end of changeState method
	
	/**
	 * Draws the text in color1 shifted 1 pixel down and right as a shadow, then in color2 over it.
	 */
	private static void drawShadowText( String string, int x, int y, int alignment, int color1, int color2 )
	{
		drawText( string, x+1, y+1, alignment, color1 );
		drawText( string, x, y, alignment, color2 );
	} // end of drawShadowText method

	private static void drawImage( int index, int x, int y, int alignment )
	{
		if( alignment == 0 ){	// without alignment
			
			alignment = Graphics.TOP | Graphics.LEFT;
		}
		graphics.drawImage( images[index], x, y, alignment );
	} // end of drawImage method
	
	/**
	 * Draws the current state under the same monitor as the run loop. When needsRedraw is set the
	 * screen is cleared first; otherwise many states draw only what changes over the last frame.
	 */
	public void paint( Graphics g )
	{	
		int backupX;
		int temp;
		int nibble, space;
		int animTimer;
		int backupY;
		int color;
		final boolean transitionPending = nextState != state;	// transition to another state pending
		String symbols;
// CHECK ACTIVE STATE
		if( !active ){ return; }		
		
		synchronized( this )
		{
			graphics = g;
			graphics.setFont( font );			
// DRAW PAUSE MENU
			if( paused )
			{
				// The pause screen is drawn once and kept until a key resumes the game.
				if( needsRedraw )
				{
					fillRect( 0, 0, screenWidth, screenHeight, 0xFFFFFF );		
					drawText( TextBank.getString( 24 ), centerX, centerY - fontHeight * 2, Graphics.TOP | Graphics.HCENTER, 0x000000 );
					drawText( TextBank.getString( 25 ), centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0x000000 );
					drawText( TextBank.getString( 26 ), centerX, centerY + fontHeight, Graphics.TOP | Graphics.HCENTER, 0x000000 );
					needsRedraw = false;
				}				
				return;
			}
			else if( needsRedraw ){
				fillRect( 0, 0, screenWidth, screenHeight, 0);
			}
			
			
			switch( state )
			{
				case 1:
					if( needsRedraw )
					{
						drawImage( 27, centerX, boardTop +3, Graphics.TOP | Graphics.HCENTER );
						drawImage( 24, centerX, boardTop +33, Graphics.TOP | Graphics.HCENTER );
					}
					break;
				// scrolling picture
				case 2:
					if( needsRedraw )
					{
						drawSprite( 14, boardLeft, boardTop + 2, 96, 19, 0, 0 );
					}
					g.setClip( boardLeft, boardTop + 28, 96, 41 );
					// The intro picture scrolls up one pixel per tick from tick 10 and stops after
					// 138 pixels. The first 19 rows of slot 14 are drawn once and stay fixed at
					// the top, so the scrolling copy starts 19 rows higher.
					g.drawImage( images[14], boardLeft, boardTop + 28 - Math.min( Math.max( stateTimer - 10, 0 ), 138 ) - 19, Graphics.TOP | Graphics.LEFT );
					g.drawImage( images[15], boardLeft, boardTop + 28 - Math.min( Math.max( stateTimer - 10, 0 ), 138 ) + 96, Graphics.TOP | Graphics.LEFT );
					g.setClip( 0, 0, screenWidth, screenHeight );
					break;
				case 3:
					if( needsRedraw )
					{
						drawImage( 25, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
						drawText( banner , screenWidth-1, 0, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF );
					}
					break;
// MENUS
				case 5:
				case 21:
// TITLE
				case 4:			
					animTimer = 0;
					// slide the title picture in
					if( state == 4 )
					{
						if( !transitionPending && stateTimer < 10 )
						{
							backupX = 10 - stateTimer;
							// The title picture drops into place on a cubic ease: at tick 0 it is
							// 112 pixels low, at tick 9 just 1, and from tick 10 it rests.
							animTimer = ( backupX * backupX * backupX ) / 9 + 1;
						}
					}
					if( needsRedraw || animTimer != 0 || ( state == 4 && !transitionPending && stateTimer % 4 == 2 ) )
					{
						// Redrawing the picture on every fourth tick erases the prompt, so the
						// prompt blinks off one tick in four.
						if( state == nextState || state == 4 ){ drawImage( 30, 0, animTimer, 0 ); }
					}
					if( animTimer == 0 && !( state == 4 && ( stateTimer % 4 == 2 && !transitionPending ) ) )
					{
						if( state == 4 )
						{
							color = 0xFFCC00;
							if( transitionPending ){
								// While a transition is pending, the prompt flashes white on every
								// other tick.
								if( stateTimer % 2 == 0 ){
									color = 0xFFFFFF;
								}
							}
							drawShadowText( TextBank.getString( 0 ), centerX, centerY, Graphics.BASELINE | Graphics.HCENTER, 0x000000, color );
						}
						// main menu
						if( state == 5 )
						{
							if( needsRedraw || transitionPending )
							{							
								for( int a = 0; a < 5; a++ )
								{
									// redraw only the entries that changed
									if( needsRedraw || !transitionPending || menuIndex == a )
									{
										String message = TextBank.getString( 1 );
										color = 0xFFFFFF;
										if( menuIndex == a ){
											if( !transitionPending || stateTimer % 2 == 0 ){
												color = 0xFFCC00;
											}
										}
										if( a == 1 ){ message = TextBank.getString( 2 ); }
										if( a == 2 ){ message = TextBank.getString( 3 ); }
										if( a == 3 ){ message = TextBank.getString( 4 ); }
										if( a == 4 ){ message = TextBank.getString( 13 ); }
										// Entries are 1.5 lines apart, starting 3.5 lines above
										// the centre. During a transition only the chosen entry is
										// repainted, flashing on every other tick.
										drawShadowText( message, centerX, centerY - fontHeight * 7 / 2 + a * fontHeight * 3 / 2, Graphics.TOP | Graphics.HCENTER, 0x000000, color );
									}								
								}
							}
						}
						// options
						if( state == 21 ){
							if( needsRedraw || transitionPending ){
								for( int a = 0; a < 3; a++ )
								{
									if( needsRedraw || !transitionPending || menuIndex == a )
									{
										color = 0xFFFFFF;
										String message = "";
										if( menuIndex == a ){
											if( !transitionPending || stateTimer % 2 == 0){
												color = 0xFFCC00;
											}
										}
										if( a == 0 )
										{
											message = TextBank.getString( 6 );
											if( optionChoice == 0 ){
												message += TextBank.getString( 7 );
											}
											if( optionChoice == 1 ){
												message += TextBank.getString( 8 );
											}
											if( optionChoice == 2 ){
												message += TextBank.getString( 9 );
											}
										}
										if( a == 1 )
										{
											message = TextBank.getString( 10 ) + "";
											if( soundOn ){ message += TextBank.getString( 11 ); }
											else{ message += TextBank.getString( 12 ); }
										}
										if( a == 2 )
										{
											message = TextBank.getString( 27 ) + "";
											if( vibrateOn ){ message += TextBank.getString( 11 ); }
											else{ message += TextBank.getString( 12 ); }
										}
										drawShadowText( message, centerX, centerY - fontHeight*2 + a * fontHeight * 3 / 2, Graphics.TOP | Graphics.HCENTER, 0x000000, color );
									}								
								}
							}
						}
					}
					
					break;
// TEXT PAGES
				case 6:
				case 10:
				case 11:
				{
					// Text pages put the text under a header: a title line for state 6, the header
					// picture otherwise.
					int top = boardTop / 2;
					int headerHeight;
					if( state == 6 ){
						headerHeight = fontHeight + 1;
					}
					else{
						headerHeight = images[imageIndex].getHeight();
					}
					if( needsRedraw )
					{
						if( state == 6 ){
							drawText( TextBank.getString( 4 ), centerX, 0, Graphics.TOP | Graphics.HCENTER, 0xFFCC00 );
						}
						else{
							drawImage( imageIndex, centerX, top, Graphics.TOP | Graphics.HCENTER );
						}
						textOffset = 0;
						textY = 0;
						textX = 0;
						// A full redraw lays the page out again from the top. A page still typing
						// keeps typing, and a page already shown whole is redrawn at once.
						textPhase = Math.min( textPhase, 1 );
					}
					// first line of the page
					if( textY == 0 )
					{
						// The first line sits below the header, with the leftover height split
						// evenly. With top 27, header 40 and font 13 on a 176-pixel screen, 109
						// pixels remain; 109 mod 13 = 5, so the text starts at 27 + 40 + 2 = 69.
						textY = top + headerHeight + ( screenHeight - top - headerHeight ) % fontHeight / 2;
						fillRect( 0, textY, screenWidth, screenHeight - textY, 0 );
					}
					// erase the cursor
					fillRect( textX, textY, 3, fontHeight - 1, 0 );
					// Lays out text piece by piece until the page is full or, while typing, until
					// one new character has been shown.
					while( textPhase < 2 )
					{
						// rest is everything after the last consumed character.
						String rest = textBuffer.toString().substring( pageStart + textOffset );
						int length;
						if( rest.charAt( 0 ) != '|' )
						{
							// take as many whole words as fit on the line
							int end = 0;
							// Grows end one word at a time, each word with its trailing space.
							// length keeps the longest prefix that still fits the rest of the line
							// with 4 pixels spare; a '|' or the end of the text stops the scan.
							length = 0;
							while( true )
							{
								if( rest.length() > end && rest.charAt( end ) != ' ' && rest.charAt( end ) != '|' ){
									end++;
									continue;
								}
								if( rest.length() > end && rest.charAt( end ) == ' ' ){
									end++;
								}
								if( end <= length || font.stringWidth( rest.substring( 0, end ) ) > screenWidth - textX - 4 ){
									break;
								}
								length = end;
							}
							// a word longer than the line gets split
							if( length == 0 && font.stringWidth( rest.substring( 0, end ) ) >= screenWidth - 4 && textX < screenWidth )
							{
								// A word too wide for any line is cut. Characters are taken while
								// they fit with 18 pixels spare, one less if a space, period or
								// quote comes next. A cut of one character or less moves the word
								// to the next line instead.
								for( ; screenWidth - textX - 18 > font.stringWidth( rest.substring( 0, length ) ); length++ ){}
								if( length > 1 && ( rest.charAt( length ) == ' ' || rest.charAt( length ) == '.' || rest.charAt( length ) == '"'
										|| rest.charAt( length + 1 ) == ' ' || rest.charAt( length + 1 ) == '.'
										|| rest.charAt( length + 1 ) == '"' ) ){
									length--;
								}
								if( length > 1 ){
									textBuffer.insert( pageStart + textOffset + length, "" );
								}
								else{
									length = 0;
								}
							}
						}
						// line break
						else
						{
							// A '|' mark is consumed and starts a new line, unless the cursor is
							// already at a line start. With less than three lines of room left,
							// the page is full.
							length = 0;
							textOffset++;
							if( textX != 0 )
							{
								if( textY + fontHeight * 3 > screenHeight ){
									textPhase = 2;
								}
								else{
									textX = 0;
									textY += fontHeight;
								}
							}
						}
						if( length == 0 && textPhase != 2 )
						{
							// When nothing fits, the text moves to the next line, or the page is
							// full when less than two lines remain.
							if( textY + fontHeight * 2 > screenHeight ){
								textPhase = 2;
								break;
							}
							textX = 0;
							textY += fontHeight;
						}
						// type the text out one character at a time
						if( length > 1 && textPhase == 0 && state != 6 ){
							length = 1;
						}
						String part = rest.substring( 0, length );
						if( part.length() > 0 ){
							drawText( part, textX, textY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF );
						}
						textOffset += length;
						pageLength = Math.max( pageLength, textOffset );
						textX += font.stringWidth( part );
						if( pageStart + textOffset == textBuffer.length() ){
							textPhase = 3;
						}
						// While typing, the loop stops when textOffset reaches pageLength, so each
						// paint adds one character. A redraw first repeats all the characters
						// typed so far within a single paint.
						if( textPhase == 0 && state != 6 && textOffset == pageLength ){
							break;
						}
					}
					// blinking cursor
					if( textPhase != 0 && stateTimer / 2 % 2 != 0 ){
						break;
					}
					// The cursor is drawn at the end of the text. Once typing is done it blinks,
					// hidden 2 ticks out of 4.
					fillRect( textX, textY, 3, fontHeight - 1, 0xFFCC00 );
					break;
				}
				case 7:
				{
					// The logo slides in over the first 14 ticks and slides out to the left from
					// tick 24, drawn over a cleared band until tick 51.
					if( stateTimer < 51 )
					{
						fillRect( 0, centerY - 40, screenWidth, 80, 0 );						
						if( stateTimer < 14 ){
							backupX = Math.max( 14 - stateTimer, 0 );
							drawImage( 25, ( boardLeft + 1 ) + 2 * ( backupX * backupX ) / 3 + 15, centerY - 24, 0 );
						}
						else{
							backupX = Math.max( stateTimer - 24, 0 );
							drawImage( 25, boardLeft -( backupX * backupX ) + 15, centerY - 24, 0 );
						}
					}					
					// The credits title slides in from the right until tick 38 (offset by 1369
					// pixels at tick 1) and slides out to the left from tick 204.
					space = (38 - stateTimer);
					if( space > 0 ){
						backupX = (space * space);
					}
					else{
						temp = Math.max(stateTimer - 204, 0);
						backupX = -(temp * temp);
					}
					fillRect( backupX, boardTop, screenWidth, fontHeight, 0 );
					if( needsRedraw || backupX != 0 || space <= 38 ){
						drawText( TextBank.getString( 13 ), centerX+backupX, boardTop + 1, Graphics.TOP | Graphics.HCENTER, 0xFFCC00 );
					}
					color = 0;			// left edge of the area to clear
					nibble = 0;
					int a = 1;
					// The short escaped string holds the start tick of each group of four credit
					// lines. The loop stops at the first group whose start is still ahead and
					// draws the group before it, each line fading in 5 ticks after the previous
					// one.
					while( a < "\062\144\226\310".length() ){
						nibble = stateTimer + 10 - "\062\144\226\310".charAt(a);
						if( stateTimer < "\062\144\226\310".charAt(a) )
						{
							space = stateTimer - "\062\144\226\310".charAt(a-1);
							animTimer = 32 - ( fontHeight * 3 / 2 );
							// The area from color rightwards is cleared as the sweep for the next
							// group moves left 18 pixels per tick, starting 10 ticks before that
							// group.
							color = Math.max(0, screenWidth - Math.max( 0, ( stateTimer + 10 - "\062\144\226\310".charAt(a) ) * 18 ) );
							// fade the lines in one after another
							for( int b = (a-1)*4; b < a*4; b++ )
							{
								if( space >= 0 ){
									// The leading characters of the long string are offsets into
									// its readable part, so entries b and b + 1 bound line b.
									// Multiplying a grey level by 65793 (0x010101) copies it into
									// all three channels: 2 ticks in gives 0x7E7E7E.
									drawText( "\015\033\052\070\070\103\113\132\137\150\163\163\163THE TOURNAMENTa fighting gamefor your phoneProgrammingGraphicsMusic and soundStoryThank youfor playing".substring( "\015\033\052\070\070\103\113\132\137\150\163\163\163THE TOURNAMENTa fighting gamefor your phoneProgrammingGraphicsMusic and soundStoryThank youfor playing".charAt(b), "\015\033\052\070\070\103\113\132\137\150\163\163\163THE TOURNAMENTa fighting gamefor your phoneProgrammingGraphicsMusic and soundStoryThank youfor playing".charAt(b+1) ), centerX, boardTop + animTimer, Graphics.TOP | Graphics.HCENTER, Math.min( space * 63, 255 ) * 65793 );
								}
								if( "\015\033\052\070\070\103\113\132\137\150\163\163\163THE TOURNAMENTa fighting gamefor your phoneProgrammingGraphicsMusic and soundStoryThank youfor playing".charAt(b) != "\015\033\052\070\070\103\113\132\137\150\163\163\163THE TOURNAMENTa fighting gamefor your phoneProgrammingGraphicsMusic and soundStoryThank youfor playing".charAt(b+1) ){
									// Empty lines take no fade time.
									space -= 5;
								}
								animTimer += fontHeight;
							}
							break;
						}
						++a;
					}
					
					if( nibble > 0 ){
						fillRect( color, boardTop + fontHeight, screenWidth - color, screenHeight - boardTop - fontHeight, 0 );
						if( a < "\062\144\226\310".length() ){
							setFrame( 1, 11, nibble );
							// The running fighter plays move 11 of slot 1, drawn 18 pixels further
							// left of the board's right edge each tick.
							drawFrame( 1, frameIndex[1], boardRight - (nibble * 18), boardBottom - 50, true );
						}						
					}					
					
					break;
				}
				case 8:
				{
					// Two 155-pixel pictures scroll up one pixel per tick; the black line under
					// them wipes the row they leave behind.
					if( stateTimer < 310 + screenHeight )
					{
						int offsetY = screenHeight - stateTimer - 1;
						drawSprite( 16,	boardLeft, offsetY, 96, Math.min( screenHeight - offsetY, 155 ), 0, 0 );
						if( screenHeight > offsetY + 155 )
						{
							drawSprite( 17, boardLeft, offsetY + 155, 96,  Math.min( screenHeight - offsetY - 155, 155 ), 0, 0 );
						}					
						fillRect( boardLeft, offsetY + 310, 96, 1, 0 );
					}
					// From tick 342 the intro pictures follow, slot 14 without its first 19 rows.
					if( stateTimer >= 342 )
					{
						int offsetY2 = screenHeight - stateTimer + 341;
						drawSprite( 14,	boardLeft, offsetY2, 96, Math.min( screenHeight - offsetY2, 96 ), 0, 19 );
						if( screenHeight > offsetY2 + 96 )
						{
							drawSprite( 15,	boardLeft, offsetY2 + 96, 96, Math.min( screenHeight - offsetY2 - 96, 83 ), 0, 0 );
						}					
						fillRect( boardLeft, offsetY2 + 179, 96, 1, 0 );
					}
					break;
				}
// CHARACTER SELECT
				case 9:
				{
					int nameHeight = fontHeight + 2;
					
					if( needsRedraw || ( !transitionPending && stateTimer < 8 ) )
					{
						g.setClip( centerX-24, boardTop, 48, 65 );
						int offsetX2 = 0;
						// slide out the previous character
						if( !transitionPending && stateTimer < 8 )
						{
							// The outgoing and incoming portraits slide for 8 ticks, offset by (8
							// - t) squared over 2 pixels: 32 at tick 0, 0 at tick 8.
							space = Math.max(8-stateTimer,0 );
							offsetX2 = space * space / 2;
							int previousShift = 96;
							// flip direction of movement
							if( ( selectedSlot - previousSlot + 4 ) % 3 == 0 ){
								offsetX2 = -offsetX2;
								previousShift = 0;
							}
							drawImage( 18 + previousSlot, centerX+24+offsetX2-previousShift, boardTop - nameHeight, 0);
						}
						// When sliding that way, the clip is narrowed so the incoming portrait
						// does not cover the outgoing one.
						if( offsetX2 < 0 ){ g.setClip( centerX -24, boardTop, Math.min( 48, 48 + offsetX2 ), 65 ); }
						
						// draw selected character
						drawImage( 18 + selectedSlot, centerX-24 + offsetX2, boardTop - nameHeight, 0 );
						
						graphics.setClip( 0, 0, screenWidth, screenHeight );
					}
					
					// arrows, shown pressed while the key is held
					nibble = 0;
					// The arrow sheet has an unpressed row and a pressed row 18 pixels lower. The
					// left arrow uses its first 9 columns and the right arrow the next 9.
					if( ( this.getKeyStates() & LEFT_PRESSED ) != 0 ){
						nibble = 1;
					}					
					drawSprite( 29, boardLeft, centerY - 9, 9, 18, 0, nibble * 18 );
					
					nibble = 0;
					if( ( this.getKeyStates() & RIGHT_PRESSED ) != 0 )
					{
						nibble = 1;
					}
					
					drawSprite( 29, boardRight - 9, centerY - 9, 9, 18, 9, nibble * 18 );

					// erase previous name box
					fillRect( 0, boardBottom - nameHeight, screenWidth, nameHeight, 0 );
					backupX = selectedSlot;							
					// draw as red and flash
					color = 0xFF0000;
					if( transitionPending ){
						if( stateTimer % 2 != 0 ){
							color = 0xFFFFFF;
						}
					}
					// The leading characters of the name string are offsets into it, so entries
					// slot and slot + 1 bound that character's name.
					symbols = "\006\012\016\023\026\032KatoLenaBrickVexOnyx";
					drawShadowText( symbols.substring( symbols.charAt(backupX), symbols.charAt(backupX+1) ), centerX, boardBottom - fontHeight, Graphics.TOP | Graphics.HCENTER, 0x99, color );
					
					break;
				}
// VERSUS SCREEN
				case 12:
					if( needsRedraw || stateTimer < 20 )
					{
						fillRect( 0, 0, screenWidth, screenHeight, 0 );
						int a = fighterType[0];
						int b = fighterType[1];
						// The player's portrait slides in from the right over 9 ticks. From tick
						// 10 the opponent's portrait rises into place, and "VS" slides in from the
						// left until tick 14.
						space = Math.max(9 - stateTimer, 0);
						backupY = space * space / 4;
						drawImage( 18 + a, boardLeft + backupY, boardTop, 0 );
						if( stateTimer >= 10 )
						{
							temp = Math.max(19-stateTimer, 0);
							animTimer = temp * temp;
							drawImage( 18 + b, centerX, boardTop + animTimer, 0 );
							symbols = "\006\012\016\023\026\032KatoLenaBrickVexOnyx";
							drawShadowText( symbols.substring( symbols.charAt(b), symbols.charAt(b+1) ), centerX + animTimer, boardBottom - 5, Graphics.BOTTOM | Graphics.HCENTER, 153, 0xFF0000 );
						}
						symbols = "\006\012\016\023\026\032KatoLenaBrickVexOnyx";						
						drawShadowText( symbols.substring( symbols.charAt(a), symbols.charAt(a+1) ), centerX, boardTop + 5 + backupY * 3, Graphics.TOP | Graphics.HCENTER, 153, 0xFF0000 );
						if( stateTimer >= 10 ){
							temp = Math.max(14-stateTimer, 0);
							drawShadowText( "VS", centerX - temp * temp * 2, boardTop + ((65 - fontHeight) / 2), Graphics.TOP | Graphics.HCENTER, 153, 0xFF0000 );
						}
						
					}
					break;
				case 13:
					if( needsRedraw ){
						drawText( TextBank.getString( 22 ), centerX, centerY - fontHeight/2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
					}
					break;
// ROUND COUNTDOWN
				case 14:
// ROUND ACTIVE
				case 15:
// ROUND OVER
				case 16:
				{
					// The top strip uses the stage colour; the bottom bar and the empty meters use
					// the second group of stageColors.
					animTimer = stageColors[stage];
					int barColor = stageColors[stage+4];					
			
// DRAW BACKGROUND
					drawImage( 10+stage, centerX - images[10+stage].getWidth() -shove, 14, 0 );
					drawImage( 37, centerX -shove, 14, 0 );
					fillRect( 0, 0, screenWidth, 14, animTimer);
					
					fillRect( 0, screenHeight - 3, screenWidth, 3, barColor);			
// DRAW NAMES
					drawSprite( 32, 0, 0, "\000\024\050\074\120\144".charAt(fighterType[0]+1) - "\000\024\050\074\120\144".charAt(fighterType[0]), 6, "\000\024\050\074\120\144".charAt(fighterType[0]), 0 );
					drawSprite( 32,	screenWidth - ( "\000\024\050\074\120\144".charAt(fighterType[1]+1) - "\000\024\050\074\120\144".charAt(fighterType[1]) ), 0, "\000\024\050\074\120\144".charAt(fighterType[1]+1) - "\000\024\050\074\120\144".charAt(fighterType[1]), 6, "\000\024\050\074\120\144".charAt(fighterType[1]), 0 );
// HEALTH BARS
					backupX = (health[0] * 36) / 45;
					backupY = (health[1] * 36) / 45;					
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect( 0, 7, 36 + 1, 3 );
					graphics.drawRect( screenWidth - (36+2), 7, 36 + 1, 3 );
					color = 0xFF0000;
					
					fillRect( 1, 8, backupX, 2, color );					
					fillRect( screenWidth - 1 - backupY, 8, backupY, 2, color );					
					color = 0;
					fillRect( 1 + backupX, 8, 36 - backupX, 2, color );					
					fillRect( screenWidth - (36+1), 8, 36 - backupY, 2, color );
					color = 0xFFFFFF;
					graphics.setColor( color );
					graphics.drawRect( 0, 11 - 1, 30 + 1, 3 );
					graphics.drawRect( screenWidth - (30+2), 11 - 1, 30 + 1, 3 );
					
					// energy meters, flashing white when full
					fillRect( screenWidth - 31, 11, 30 - energy[1], 2, barColor);
					color = 0x00FFFF;					
					// A full meter flashes white two ticks out of four.
					if( energy[1] == 30 ){
						if( ( stateTimer & 3 ) < 2 ){
							color = 0xFFFFFF;
						}
					}
					fillRect( screenWidth - 1 - energy[1], 11, energy[1], 2, color );					
					
					fillRect( 1 + energy[0], 11, 30 - energy[0], 2, barColor );
					color = 0x00FFFF;
					if( energy[0] == 30 ){
						if( ( stateTimer & 3 ) < 2 ){
							color = 0xFFFFFF;
						}
					}
					fillRect( 1, 11, energy[0], 2, color );
		
// DURATION TIMER
					if( timerChanged )
					{
						timerChanged = false;
						
					}
					drawText( Integer.toString( countdown ), centerX, 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );		
					
// ROUNDS WON
					for( backupY = 0; backupY < roundWins[0]; backupY++ ){
						// Round marks are 9 pixels apart, counted from the left for the player and
						// from the right for the opponent.
						drawImage( 33, ( backupY << 3 ) + backupY, 15, 0 );
					}
					for( backupY = 0; backupY < roundWins[1]; backupY++ ){
						drawImage( 33, screenWidth - ( ( backupY + 1 ) << 3 ) - backupY, 15, 0 );
					}
// DRAW FIGHTERS
					// a fighter that was just hit is drawn first
					int index = 1;
					
					// The opponent is drawn first unless the player was hit within the last 3
					// ticks, so the fighter just hit is drawn under the other.
					if( ( moveState[0] == 7 ) || ( moveState[0] == 8 ) ) { 
						if ( moveTicks[0] < 3 ){
							index = 0;
						}
					}
					
					drawFighters( index );
					drawFighters( 1 - index );
					// The hit marker sits on the struck fighter at the attacker's hitOffset, kept
					// at least 7 pixels above the board bottom. It is shifted by half the width of
					// frame 9: rightward on the player, leftward on the opponent.
					int baseY = Math.min( playerY[index] + hitOffset[1-index] - 3, boardBottom - 7 );
					if( index == 0 || ( moveState[1] == 7 || moveState[1] == 8 ) && moveTicks[1] < 3 ){
						drawImage( 34, playerX[index] + ( 1 - (index*2) ) * ( readShort(index,10) - readShort(index, 9) >> 1 ), baseY, 0 );
					}
// ROUND ANNOUNCEMENT & COUNTDOWN
					if( ( state == 14 ) && ( stateTimer < 10 || stateTimer > 14 ) )
					{
						// The first line shows for ticks 0 to 9 and the second from tick 15, with
						// nothing in between.
						String outcome = TextBank.getString( 15 );
						if( stateTimer < 10 ){
							outcome = TextBank.getString( 14 );
						}							
						drawShadowText( outcome, centerX, centerY - fontHeight/2, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF );
					}
					break;
				}
// STAGE LOST / STAGE WON
				case 17:
				case 18:
				{
					// The portrait and backdrop open out over 10 ticks as (9 - t) squared over 2
					// shrinks from 40 to 0.
					temp = Math.max( 9 - stateTimer, 0 );
					backupY = temp * temp / 2;
					if( stateTimer < 10 || needsRedraw )
					{
						fillRect( 0, backupY, 48 - backupY * 2, screenHeight - backupY * 2, 0 );
						fillRect( 48 + backupY * 2, boardTop + backupY, screenWidth - 48 - backupY * 2, 65 - backupY * 2, tintColors[fighterType[0]] );
						drawImage( 18 + fighterType[0], -backupY * 2, boardTop, 0 );
					}
					if( stateTimer >= 6 )
					{
						if( stateTimer == 6 || frameIndex[0] != -1 ){
							// The result pose is move 12 for a loss and 13 for a win (state + 13 -
							// 18), played from tick 6. It is only recomputed while it is still
							// running.
							setFrame( 0, state + 13 - 18, stateTimer - 6 );
						}
						int frame = frameIndex[0];
						// Once the pose ends, a loss holds frame 11 and a win alternates frames 0
						// and 1 every 3 ticks.
						if( frame == -1 )
						{
							frame = 11;
							if( state == 18 ){
								frame = stateTimer / 3 % 2;
							}
						}
						int frameWidth = readShort( 0, frame + 1 ) - readShort( 0, frame );
						int x = 0;
						int y = 0;
						if( state == 18 )
						{
							// On a win, each player type enters its own way, sliding in from the
							// right on an ease with short bounces; the escaped strings hold the
							// bounce offsets per tick.
							int rightSide = screenWidth - ( screenWidth - 96 ) / 2;
							if( fighterType[0] == 0 )
							{
								x = boardRight - 24 - frameWidth / 2;
								y = boardBottom - 40;
								if( stateTimer >= 12 && stateTimer <= 15 ){
									y -= "\004\010\010\004".charAt( stateTimer - 12 );
								}
							}
							if( fighterType[0] == 1 )
							{
								int edge = rightSide;
								if( stateTimer <= 11 ){
									int step = 17 - stateTimer;
									edge = step * step / 2 + rightSide - 13;
								}
								x = edge - ( frameWidth + 11 );
								y = boardBottom - 40;
								if( stateTimer < 11 ){
									y -= 26 - ( stateTimer - 6 ) * 4;
								}
								if( stateTimer >= 18 && stateTimer < 23 ){
									y -= "\003\006\010\006\003".charAt( stateTimer - 18 );
								}
							}
							if( fighterType[0] == 2 )
							{
								int edge = rightSide;
								if( stateTimer <= 11 ){
									int step = 17 - stateTimer;
									edge = rightSide - 13 + step * step / 2;
								}
								x = edge - ( frameWidth + 12 );
								y = boardBottom - 46;
								if( stateTimer < 11 ){
									y += ( stateTimer - 6 ) * 4 - 26;
								}
							}
						}
						else
						{
							if( stateTimer == 16 ){
								playSound( 4, false );
							}
							x = boardRight - 35;
							y = boardBottom - 43;
							// On a loss the fighter moves in from the right edge until it rests 35
							// pixels inside it; sound 4 plays at tick 16.
							if( fighterType[0] == 0 && stateTimer <= 12 ){
								x = boardRight - ( stateTimer - 6 ) * 5;
							}
							if( fighterType[0] == 1 && stateTimer <= 15 ){
								x = boardRight - ( stateTimer - 6 ) * 3 + stateTimer % 2 * 5;
							}
							if( fighterType[0] == 2 && stateTimer <= 17 ){
								x = boardRight - ( stateTimer - 6 ) * 3 + ( stateTimer + 1 ) % 2 * 2;
							}
						}
						if( stateTimer >= 10 ){
							fillRect( 48, boardTop, screenWidth - 48, 65, tintColors[fighterType[0]] );
						}
						// The fighter is drawn only when its clamped left edge lies left of the
						// screen's right edge.
						if( Math.max( x, 48 ) < screenWidth ){
							drawFrame( 1, frame, x, y, true );
						}
					}
					if( stateTimer >= 22 ){
						drawText( TextBank.getString( 16 ), boardRight - 24, boardTop + 13, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF );
					}
					// The result text blinks from tick 27, shown 2 ticks out of 4.
					if( stateTimer >= 27 && stateTimer / 2 % 2 != 0 )
					{
						String result = TextBank.getString( 18 );
						if( state == 18 ){
							result = TextBank.getString( 17 );
						}
						drawText( result, boardRight - 24, boardTop + 15, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
					}
					break;
				}
// ENDING
				case 19:
					if( needsRedraw )
					{
						// Above level 0, the words are indented by boardLeft on both sides.
						space = Math.min(level, 1) * boardLeft;
						backupY = boardTop / 2;
						drawSprite( 15, boardLeft, backupY, 96, 17, 0, 15+68 );
						backupY += 16;
						drawText( TextBank.getString( 19 + level), centerX, backupY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );					
						backupY += fontHeight - 1;
						
						backupX = space;
						// The first escaped string gives, per level, a range of entries in the
						// second, which lists word sprites. The third string gives each sprite's
						// start column in slot 28, and its next entry the end.
						int a = "\000\004\010\015".charAt(level);						
						while( a < "\000\004\010\015".charAt(level+1) ){
							int index = "\000\001\010\002\000\003\010\004\000\005\010\006\007".charAt(a);
							temp = "\000\036\066\132\166\226\260\322\350\356".charAt(index + 1) - "\000\036\066\132\166\226\260\322\350\356".charAt(index);
							// wrap at the line end or before a break mark
							if(
								( backupX + temp > screenWidth - space )
								|| ( "\000\001\010\002\000\003\010\004\000\005\010\006\007".length() > a + 1 && "\000\001\010\002\000\003\010\004\000\005\010\006\007".charAt(a+1) == 8 && backupX + temp + 2 > screenWidth - space )
							){
								// A word starts a new row 9 pixels down if it would pass the right
								// margin, or if a following sprite 8 would leave it less than 2
								// pixels.
								backupX = space;
								backupY += 9;
							}
							drawSprite( 28, backupX, backupY, temp, 13, "\000\036\066\132\166\226\260\322\350\356".charAt(index), 0 );
							backupX += temp;
							a++;
						}
						// The same words are laid out again lower down, under the second picture
						// strip.
						a = "\000\004\010\015".charAt(level);
						
						backupY += 5 + ( boardTop / 4 ) + 3;
						drawSprite( 15,	boardLeft, backupY, 96, 7, 0, 83+17 );
						backupY += 7 + ( ( boardTop / 4 ) );
						backupX = space;							
						while( a < "\000\004\010\015".charAt(level+1) ){
							int index = "\000\001\010\002\000\003\010\004\000\005\010\006\007".charAt(a);
							temp = "\000\036\066\132\166\226\260\322\350\356".charAt(index + 1) - "\000\036\066\132\166\226\260\322\350\356".charAt(index);
							// wrap at the line end or before a break mark
							if(
								( backupX + temp > screenWidth - space )
								|| ( "\000\001\010\002\000\003\010\004\000\005\010\006\007".length() > a + 1 && "\000\001\010\002\000\003\010\004\000\005\010\006\007".charAt(a+1) == 8 && backupX + temp + 2 > screenWidth - space ) 
							){
								backupX = space;
								backupY += 9;
							}
							drawSprite( 28, backupX, backupY, temp, 13, "\000\036\066\132\166\226\260\322\350\356".charAt(index), 0 );
							backupX += temp;
							a++;
						}
						
						backupY += 8 + ( boardTop / 4 );
						drawSprite( 15, boardLeft, backupY, 96, 8, 0, 91+16);
					}
					break;
				case 20:
					if( needsRedraw ){
						drawText( TextBank.getString( 23 ), centerX, centerY - fontHeight/2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF );
					}
					break;
			
			} // END OF STATE SWITCH		
			needsRedraw = false;			
		} // END OF SYNC BLOCK		
	} // END OF DRAW METHOD
	
// CAPTURE KEY EVENT
	protected void keyPressed( int keyCode )
	{
		// ignore keys while hidden or paused
		if( !isShown()
			|| paused )
		{
			keyAction = 0;
			// a key on the shown pause screen resumes the game and the round clock
			if( paused && isShown() ){
				// A key on the shown pause screen resumes the game and restarts the current clock
				// second, so the time away is not counted; the key itself is dropped.
				timerStart = System.currentTimeMillis();
				paused = false;
				needsRedraw = true;
			}
			return;
		}
		
		// Maps keys by game action or fixed key codes: -12 to the exit action, 50, 56, 52 and 54
		// (the number keys 2, 8, 4 and 6) to the directions, -1 and -4 also to LEFT and RIGHT, and
		// -11 to FIRE. Unmatched keys leave keyAction as it was.
		int gameAction = getGameAction( keyCode );
		// convert to game key code
		
		if( keyCode == -12 ){ keyAction = 9; }
		else if( gameAction != Canvas.UP && keyCode != 50 )
		{
			if( gameAction != Canvas.DOWN && keyCode != 56 )
			{
				if( gameAction != Canvas.LEFT && keyCode != 52
					&& keyCode != -1 )
				{
					if( gameAction != Canvas.RIGHT && keyCode != 54
						&& keyCode != -4 )
					{
						if( keyCode == -11 || gameAction == Canvas.FIRE )
						{
							keyAction = Canvas.FIRE;
						}
					}
					else{ keyAction = Canvas.RIGHT;		}
				}
				else{ keyAction = Canvas.LEFT;}
			}
			else{ keyAction = Canvas.DOWN; }
		}		
		else{ keyAction = Canvas.UP; }
	}
	
	protected void keyReleased( int keyCode )
	{
		
	}
	
	/**
	 * Showing the screen again only resumes drawing; the game stays paused until a key is pressed.
	 */
	protected void showNotify()
	{
		needsRedraw = true;		// redraw on show
		active = true;
	}
	
	protected void hideNotify()
	{
		active = false;			// stop drawing to game screen
		paused = true;			// stop tracking key events, pause game		
		needsRedraw = true;		
	}	
	
// SAVE RECORDS	
	private static void saveRecord()
	{
		// Stores the game in record 1 of the "save" store: three flags, then five bytes, in the
		// order loadRecord reads them. On any error the trace is printed and the store closed.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
		
		RecordStore rms = null;
		try
		{		
			rms = RecordStore.openRecordStore( "save", true );
			dataOutputStream.writeBoolean( cleared );
			dataOutputStream.writeBoolean( soundOn );
			dataOutputStream.writeBoolean( vibrateOn );
			dataOutputStream.writeByte( optionChoice );
			dataOutputStream.writeByte( level );
			dataOutputStream.writeByte( stage );
			dataOutputStream.writeByte( fighterType[0] );
			dataOutputStream.writeByte( fighterType[1] );
			dataOutputStream.flush();
			byte []recordBytes = byteArrayOutputStream.toByteArray();
			// overwrite the saved record, so a failed save keeps the old one
			if( rms.getNumRecords() > 0 ){
				rms.setRecord( 1, recordBytes, 0, recordBytes.length );
			}
			else{
				rms.addRecord( recordBytes, 0, recordBytes.length );
			}
			rms.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		}		
		catch( Exception e2 ){
			e2.printStackTrace();
			try{ rms.closeRecordStore(); } catch( Exception e3 ){}
		}
		
	} // end of saveRecord method

// LOAD RECORDS	
	private static void loadRecord()
	{
		// Defaults are set first, so a missing store or record leaves sound and vibration on, no
		// stored game and difficulty 0. In that case level, stage and the fighter types keep their
		// current values.
		RecordStore rms = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		byte []recordBytes = null;
		soundOn = true;
		vibrateOn = true;
		cleared = false;
		optionChoice = 0;
		try
		{
			rms = RecordStore.openRecordStore( "save", false );
			recordBytes = rms.getRecord( 1 );
			byteArrayInputStream = new ByteArrayInputStream( recordBytes );
			dataInputStream = new DataInputStream( byteArrayInputStream );
			// Reads in the same order saveRecord writes.
			cleared = dataInputStream.readBoolean();
			soundOn = dataInputStream.readBoolean();
			vibrateOn = dataInputStream.readBoolean();
			optionChoice = dataInputStream.readByte();
			level = dataInputStream.readByte();
			stage = dataInputStream.readByte();
			fighterType[0] = dataInputStream.readByte();
			fighterType[1] = dataInputStream.readByte();
			dataInputStream.close();
			byteArrayInputStream.close();
			rms.closeRecordStore();
		}
		catch( Exception e2 ){
			try{ rms.closeRecordStore(); } catch( Exception e3 ){}
		}
	}	// end of loadRecord method
	
// LOAD FIGHTER AND ANIMATION	
	private static void loadFighter( int index )
	{
		// Sets up slot index for the fighter type stored there. It copies the type's frame data,
		// frame table and hitbox bytes, indexes its move sequences, sets its home position and
		// movement constants, and loads its two sprite sheets.
		frameData.setElementAt( fighterFrameData[fighterType[index]].getBytes(), index );
		frameTable.setElementAt( fighterFrameTable[fighterType[index]].getBytes(), index );
		for( int a = 0; a < 9; a++ ){
			hitboxData[index][a] = (byte) fighterHitboxData[fighterType[index]].charAt(a);
		}
		// Types 0 to 2 have 14 move sequences, the last two being the result poses, and types 3
		// and 4 have 12; the extra entry holds the end of the last sequence.
		frameOffsets.setElementAt( new short[fighterType[index]<3?15:13], index );
		// index the frame sequences, each one ends with 0x7F
		int a = 0;
		int b = 0;
		// Each start is the index just after the previous 0x7F, so setFrame can find a sequence's
		// length from consecutive starts.
		while( a < ((short[])frameOffsets.elementAt(index)).length-1 ){
			((short[])frameOffsets.elementAt(index))[a++] = (short) b;
			while( ((byte[])frameData.elementAt(index))[b++] != 0x7F );
		}
		((short[])frameOffsets.elementAt(index))[a] = (short) b;
		// The player starts at the left board edge and the opponent 96 pixels to the right, at the
		// right edge; the home height is raised per type below.
		homeX[index] = boardLeft + (96 * (index) );
		homeY[index] = centerY;
		phase[index] = 0;
		
		// The hitbox bottom per type comes from the short escaped string.
		hitboxBottom[index] = "\036\040\046\045\036".charAt(fighterType[index]);
				
		if( fighterType[index] == 0 ){
			
			homeY[index] -= 2;
			
			walkSpeed[index] = 4;
			jumpApex[index] = 7;
			impulse[index] = 8;
			airSpeed[index] = 2;
			hitboxTop[index] = 2;
		}
		if( fighterType[index] == 1 ){
			
			homeY[index] -= 4;
			airSpeed[index] = walkSpeed[index] = 2;
			jumpApex[index] = 9;
			impulse[index] = 2;
			hitboxTop[index] = 1;

		}
		if( fighterType[index] == 2 ){
			
			homeY[index] -= 10;
			walkSpeed[index] = 3;
			jumpApex[index] = 7;
			impulse[index] = 6;
			airSpeed[index] = 2;
			hitboxTop[index] = 11;

		}
		if( fighterType[index] == 3 ){
			
			homeY[index] -= 9;
			walkSpeed[index] = 4;
			jumpApex[index] = 8;
			impulse[index] = 4;
			airSpeed[index] = 2;
			hitboxTop[index] = 7;
		}
		if( fighterType[index] == 4 ){
			
			homeY[index] -= 10;
			walkSpeed[index] = 2;
			jumpApex[index] = 8;
			impulse[index] = 2;
			airSpeed[index] = 3;
			hitboxTop[index] = 0;
		}
		String suffix = "";
		// Opponent sheets of types 0 to 2 come from mirrored files ending in "m", which drawFrame
		// reads with mirrored offsets.
		if( index == 1 && fighterType[index] < 3 ){
			suffix = "m";
		}
		
		try
		{
// LOAD IMAGES
			images[fighterType[index]*2] = Image.createImage( "/i" + (fighterType[index]*2) + suffix );
			images[fighterType[index]*2+1] = Image.createImage( "/i" + (fighterType[index]*2+1) + suffix );
		}
		catch( Exception e2 ){}
	} // end of loadFighter method
	
// UPDATE FIGHTER'S MOTION	
	private static void updateFighter( int n )
	{
		// Advances fighter n by one tick. It checks for a knockout, applies type- and
		// move-specific motion, the jump arc and specials, keeps the fighters at least 24 pixels
		// apart, pushes the other fighter at the board edges and keeps feet on the ground. It must
		// run after the move choice for that fighter, since it reads moveState and moveTicks.
		int temp;
		// knocked out once the hit animation ends without health
		if( health[n] == 0 && ( ( moveState[n] == 7 && moveTicks[n] == 3 ) || ( moveState[n] == 8 && moveTicks[n] == 6 ) ) ){
			
			// The knockout takes effect on tick 3 of a light hit or tick 6 of a hard hit: the
			// fighter drops 5 pixels and the other side wins the round.
			moveState[n] = 9;
			playerY[n] += 5;
			moveTicks[n] = 0;
			roundWins[1 - n]++;
		}
		if( fighterType[n] == 4 ){
			// Type 4 floats at set heights: 6 pixels lower when ducking or showing frames 11 and
			// 12, and 3 pixels higher during the first 4 idle ticks.
			switch( moveState[n] )
			{
				case 1:
				case 6:
				case 10:
					playerY[n] = homeY[n];
					break;
				case 3:
				case 4:
					playerY[n] = homeY[n] + 6;
					break;
				case 0:
					playerY[n] = homeY[n];
					if( moveTicks[n] < 4 ){ playerY[n] -= 3; }
					break;
			}
			if( frameIndex[n] == 11 || frameIndex[n] == 12 ){ playerY[n] = homeY[n] + 6; }
		}
		if( moveState[n] == 5 )
		{
			// An air attack lasts three ticks, then returns to the jump at the same tick, so the
			// jump arc carries on.
			if( phase[n] > 1 )
			{
				moveState[n] = 2;
				setFrame( n, 2, moveTicks[n] );
			}
			else{ phase[n]++; }
		}

		// end of the animation sequence
		if( frameIndex[n] == -1 )
		{
			// When the other fighter is down or the round is over, a finished move returns to
			// idle.
			if( moveState[n] != 9  && ( moveState[1-n] == 9 || state == 16 ) ){
				
				moveState[n] = 0;
			}	
			if( moveState[n] != 11 ){ moveTicks[n] = 0; }
		}
		
		// Tick 0 shows the move's first frame; the tick count then advances by one per pass.
		if( moveTicks[n] == 0 ){ setFrame( n, moveState[n], 0  ); }
		moveTicks[n]++;
// knocked back
		if( moveState[n] == 7 )
		{
			// A light hit pushes the fighter back by its walk speed, or by its air speed while
			// airborne, while it falls 15 pixels a tick. The opponent's speeds are negative, so
			// subtracting moves it right: with speed 4 the player moves 4 left and the opponent 4
			// right.
			if( playerY[n] < homeY[n] )
			{
				playerX[n] -= airSpeed[n];
				playerY[n] = Math.min(playerY[n] + 15, homeY[n]);
			}
			else{ playerX[n] -= walkSpeed[n]; }
		}
// knocked back hard
		if( moveState[n] == 8 )
		{
			if( playerY[n] < homeY[n] ){ playerY[n] = Math.min(playerY[n] + 15, homeY[n]); }
			if( moveTicks[n] < 7 )	// double speed for 7 ticks
			{
				// A hard hit pushes back at double walk speed for the first 6 ticks.
				playerX[n] -= walkSpeed[n] << 1;
			}
		}
		if( moveState[n] == 1 )
		{
			// Walking back adds the speed and then takes off twice the speed, a net step of minus
			// the speed.
			playerX[n] += walkSpeed[n];
			if( walkDirection[n] == 0 ){
				playerX[n] -= walkSpeed[n] << 1;
			}
		}
		
		// jump arc
		if( ( moveState[n] == 2 || moveState[n] == 5 ) && frameIndex[n] != 1 )
		{
			// Before the apex tick the jump rises, and from it on it falls, by impulse shifted by
			// the distance from the apex and halved. With impulse 8 it rises 4 pixels one tick
			// before the apex and 8 two ticks before; the fall mirrors this. The arc pauses while
			// frame 1 is shown.
			temp = jumpApex[n] - moveTicks[n];
			if( temp > 0 ){
				playerY[n] -= ( impulse[n] << (temp-1) ) >> 1;
			}
			else{
				playerY[n] += ( impulse[n] << (-temp) ) >> 1;
			}
			if( fighterType[n] == 1 ){
				// Type 1 never rises above the board top.
				playerY[n] = Math.max( playerY[n], boardTop );
			}
			playerX[n] += airSpeed[n];
		}
		// special attack
		if( moveState[n] == 11 )
		{
			// Type 0's special reappears next to the other fighter twice, at ticks 4 and 12,
			// either 24 pixels up (the high variant) or on the ground, chosen by a coin flip. It
			// shows its strike frames at ticks 7, 8, 15 and 16 and returns home at tick 20.
			if( fighterType[n] == 0 )
			{
				switch( moveTicks[n] )
				{
					case 4:
					case 12:
						blocked = random.nextInt() % 2 == 0;
						if( blocked )
						{
							if( playerY[n] == homeY[n] ){
								playerY[n] -= 24;
							}
						}
						else{
							playerY[n] = homeY[n];
						}
						// jump to the other side of the opponent
						if( playerX[0] == playerX[n] ){
							// For the player this test always holds, so it lands 34 pixels left of
							// the opponent; the opponent lands 34 pixels right of the player.
							playerX[n] = playerX[1] - 24 - 10;
							break;
						}
						playerX[n] = playerX[0] + 24 + 10;
						break;
					case 7:
					case 8:
					case 15:
					case 16:
						// Frame 17 is the low strike and 16 the high one; canHit tells them apart.
						frameIndex[n] = 17;
						if( blocked ){ frameIndex[n]--; }
						break;
					case 20:
						playerY[n] = homeY[n];
						playerX[n] = homeX[n];
						break;
				}
			}
			if( fighterType[n] == 2 ){
				if( moveTicks[n] < 4 ){
					// Type 2 charges at four times its walk speed during ticks 1 to 3.
					playerX[n] += (walkSpeed[n] << 2);
				}
			}
			if( fighterType[n] == 1 )
			{
				// Type 1 follows a fixed script of hops. Tick 1 rises 15 and steps back. Ticks 3,
				// 9, 11 and 17 fall through to a net rise of 3, and ticks 13, 15 and 19 drop 3.
				// Tick 21 drops 18 and steps forward, ticks 5 and 7 step forward, and ticks 6 and
				// 8 step back.
				switch( moveTicks[n] )
				{
					case 1:
						playerY[n] -= 15;
						playerX[n] -= airSpeed[n];
						break;
					case 3:
					case 9:
					case 11:
					case 17:
						playerY[n] -= 6;
					case 13:
					case 15:
					case 19:
						playerY[n] += 3;
						break;
					case 21:
						playerY[n] += 18;
					case 5:
					case 7:						
						playerX[n] += airSpeed[n];
						break;
					case 6:
					case 8:						
						playerX[n] -= airSpeed[n];
						break;
				}
			}
			if( fighterType[n] == 3 )
			{
				// Type 3 rises 10 at tick 3. From tick 4 to 11 it arcs up and down 2 pixels a tick
				// while moving 3 left, and it drops 10 at tick 13.
				switch( moveTicks[n] )
				{
					case 3:
						playerY[n] -= 10;
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						playerY[n] -= 2;
						playerX[n] -= 3;
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						playerY[n] += 2;
						playerX[n] -= 3;
						break;
					case 13:
						playerY[n] += 10;
						break;
				}
			}
			if( fighterType[n] == 4 ){
				// Type 4 throws up to three projectiles, one per phase, each starting at the
				// board's right edge and moving left 4 or 12 pixels a tick. Meanwhile it rises and
				// steps forward whenever it is left of its home.
				if( phase[n] < 2 )
				{
					if( moveTicks[n] != 1 && moveTicks[n] < 6 )
					{
						projectileX[n] -= 4;
						playerY[n] -= 4;
						if( playerX[n]<homeX[n] ){	// step forward
							playerX[n] += 10;
						}
					}
					if( moveTicks[n] >= 10 && moveTicks[n] < 17 ){
						projectileX[n] -= 12;
					}
					
				}
				if( phase[n] == 2 )
				{
					if( moveTicks[n] > 8 && moveTicks[n] < 22 ){
						projectileX[n] -= 4;
						if( playerX[n] < homeX[n] ){	// step forward
							playerX[n] += 5;
						}
					}
					if( moveTicks[n] > 0 && moveTicks[n] < 8 ){
						projectileX[n] -= 12;
					}
				}
				if( phase[n] == 3 )
				{
					if( moveTicks[n] < 13 ){
						projectileX[n] -= 4;
						
						if( playerX[n] < homeX[n] ){	// step forward
							playerX[n] += 5;
						}
					}
					else if( moveTicks[n] >= 17 ){
						projectileX[n] -= 12;
						if( playerY[n] < homeY[n] ){
							playerY[n] += 4;
						}
					}					
				}
				
				// launch a projectile at a random height
				if( ( phase[n] < 2 && ( moveTicks[n] == 1 || moveTicks[n] == 17 ) ) || ( phase[n] == 2 && moveTicks[n] == 8 ) )
				{
					// Each throw rolls its height: 0 to 84 low, 85 to 170 middle, 171 to 255 high,
					// measured from the player's home height and hitbox data.
					randomRoll = random.nextInt() & 255;
					hitOffset[n] = homeY[0] - 5;
					if( randomRoll < 85 ){ hitOffset[n] += hitboxData[0][0]; }
					else if( randomRoll < 171 ){ hitOffset[n] += hitboxData[0][2]; }
					else{ hitOffset[n] += hitboxTop[0]; }
					blocked = false;
					projectileX[n] = boardRight;
					phase[n]++;
				}
			}
		}
		// Gap between the fighters, with the second entry of the player's frame table taken off.
		distance = ( playerX[1] - playerX[0] ) - readShort(0, 1);
		
		// maintain minimum character distance
		if( distance < 24 )
		{
			// Closer than 24 pixels, the fighter being moved is pushed back to 24. The opponent's
			// negative walk speed flips the push: at distance 20 the player moves 4 left and the
			// opponent 4 right.
			playerX[n] -= 24 - distance;
			if( walkSpeed[n] < 0 ){
				playerX[n] += (24-distance) * 2;
			}			
		}		
		// at the board edge the other fighter gets pushed
		if( playerX[n] < boardLeft )
		{
			// Passing the left edge shoves the background by the overshoot, down to -12, and
			// pushes the opponent right by as much, up to the right edge. Once shove passes its
			// limit, only the clamp applies.
			shove -= boardLeft - playerX[n];
			if( shove < -12 ){ shove = -12; }
			else{ playerX[1] = Math.min(playerX[1] + boardLeft-playerX[n], boardRight); }
			playerX[n] = boardLeft;
		}
		if( playerX[n] > boardRight )
		{
			// The right edge mirrors this, pushing the player left down to the left edge.
			shove += playerX[n] - boardRight;
			if( shove > 12 ){ shove = 12; }
			else{ playerX[0] = Math.max(playerX[0] - (playerX[n]-boardRight), boardLeft); }
			playerX[n] = boardRight;
		}
		// keep on the ground unless knocked out
		if( moveState[n] != 9 ){
			// Type 4 may hover up to 6 pixels below its home; every fighter is kept from going
			// below its ground line unless knocked out.
			if( fighterType[n] == 4 ){
				playerY[n] = Math.min( playerY[n], homeY[n] + 6 );
			}
			else{
				playerY[n] = Math.min( playerY[n], homeY[n] );
			}
			
		}
		
	} // end of updateFighter method
	
// APPLY HIT
	private static int tryHit( int attacker, int defender )
	{
		// Applies a normal hit of attacker on defender if canHit allows it, returning 1 for a hit
		// and 0 otherwise. Special attacks are resolved inside canHit, which returns false for
		// them, so they never go through the damage here.
		int hit = 0;
		if( canHit( attacker, defender ) )
		{
			// Damage comes from entry move + 2, the damage bytes for moves 4 to 6.
			health[defender] -= hitboxData[attacker][moveState[attacker] + 2];
			// The attacker gains 5 energy, up to 30, and the defender loses 3, down to 0.
			energy[attacker] = Math.min( energy[attacker] + 5, 30 );
			energy[defender] = Math.max( energy[defender] - 3, 0 );
			// The streak cycles 1, 2, 0; on the third hit it wraps to 0 and the knockback is hard.
			hitStreak[attacker] = ( hitStreak[attacker] + 1 ) % 3;
			if( moveState[defender] != 11 ){
				moveTicks[defender] = 0;
			}			
			moveState[defender] = 7;
			// every third hit knocks back hard
			if( hitStreak[attacker] == 0 ){
				moveState[defender] = 8;
			}
			hit = 1;
		}		
		// Clamps at 0 on every call, also after damage dealt inside canHit, so health never stays
		// negative.
		health[defender] = Math.max( health[defender], 0 );
		return hit;
	} // end of tryHit method
	
// HIT DETECTION
	private static boolean canHit( int attacker, int defender )
	{
		// Decides whether attacker's current move hits defender, with side effects. It may turn
		// the defender's walk into an evade, turn the attacker's walk into an attack, block a
		// projectile, and apply special-attack damage itself. run skips the test while either
		// fighter is in moves 7 to 9, so a knockback is not hit again.
		int hit = 0;
		// side is 1 when the attacker has the player's type and 0 otherwise. As long as the two
		// types differ, as character select and assignOpponent arrange, it names the defender for
		// playEffect.
		int side = 1 - Math.min( Math.abs( fighterType[attacker] - fighterType[0] ), 1 );
		if( moveState[defender] == 11 )
		{
			// Against type 4's unblocked projectile, a forward walk turns into an attack. An
			// attack within reach and within 14 pixels of the projectile's height stops the
			// projectile.
			if( fighterType[defender] == 4 && !blocked )
			{
				if( moveState[attacker] == 1 && walkDirection[attacker] == 1 )
				{
					moveState[attacker] = 6;
					setFrame( attacker, 6, 0 );
					moveTicks[attacker] = 1;
				}
				// attack blocks the projectile if aligned
				if( moveState[attacker] >= 4 && moveState[attacker] <= 6 && projectileX[defender]-playerX[attacker] <= hitboxData[attacker][moveState[attacker]-1] )
				{
					int height = hitboxData[attacker][moveState[attacker]-4] + playerY[attacker] - hitOffset[defender];
					if( height >= 0 && height <= 14 ){
						blocked = true;
					}
				}
			}
			// Type 2's special can be struck at its tick 7 by an attack on that attack's first
			// tick.
			if( fighterType[defender] == 2 && moveTicks[defender] == 7 && moveState[attacker] == 6 && moveTicks[attacker] == 1 ){
				return true;
			}
			// Otherwise a fighter in its special cannot be hit, except type 1 up to tick 9 and
			// type 3 outside ticks 4 to 12.
			if( ( fighterType[defender] != 1 || moveTicks[defender] > 9 ) && ( fighterType[defender] != 3 || moveTicks[defender] >= 4 && moveTicks[defender] <= 12 ) ){
				return false;
			}
		}
		// special attacks
		if( moveState[attacker] == 11 )
		{
			// Type 2's charge hits after tick 7, once the defender's hitbox bottom reaches the
			// attacker's height, for 14 damage and a hard knockback.
			if( fighterType[attacker] == 2 && moveTicks[attacker] > 7 && ( playerY[defender] + hitboxBottom[defender] ) >= playerY[attacker] )
			{
				health[defender] -= 14;
				playEffect( 2, side );
				moveState[defender] = 8;
				hitOffset[attacker] = playerY[attacker] - playerY[defender] + 15;
				hit = 1;
			}
			// Type 1's strike lands only at tick 10, for 18 damage.
			if( fighterType[attacker] == 1 && moveTicks[attacker] == 10 )
			{
				health[defender] -= 18;
				playEffect( 2, side );
				moveState[defender] = 8;
				hitOffset[attacker] = 10;
				hit = 1;
			}
			// Type 0 hits on frames 16 and 17 for 8 damage. The high frame 16 misses a ducking
			// defender, and the low frame 17 misses a jumping one.
			if( fighterType[attacker] == 0 && ( frameIndex[attacker]/2 == 8 ) )
			{
				if( frameIndex[attacker] == 16 )
				{
					// ducking avoids it
					if( moveState[defender] == 3 || moveState[defender] == 4 ){ return false; }
					hitOffset[attacker] = hitboxTop[defender] + 3;
				}
				else
				{
					// jumping avoids it
					if( moveState[defender] == 2 || moveState[defender] == 5 ){ return false; }
					hitOffset[attacker] = hitboxBottom[defender] - 10;
				}
				health[defender] -= 8;
				playEffect( 1, side );
				moveState[defender] = 7;
				hit = 1;
			}
			// Type 3 hits within 44 pixels when its strike point, 21 pixels below its position,
			// falls inside the defender's hitbox: 15 damage.
			if( fighterType[attacker] == 3 && distance < 44
				&& 21 + playerY[attacker] > playerY[defender] + hitboxTop[defender]
				&& 21 + playerY[attacker] < playerY[defender] + hitboxBottom[defender] )
			{
				health[defender] -= 15;
				playEffect( 2, side );
				moveState[defender] = 8;
				hitOffset[attacker] = playerY[attacker] - playerY[defender] + 21;
				hit = 1;
			}
			// projectile
			if( fighterType[attacker] == 4 && !blocked && projectileX[attacker] < playerX[defender] + readShort(defender, 1) )
			{
				// low: jumping avoids it
				if( randomRoll < 85 )
				{
					// The projectile lands once it passes the defender's x plus its second
					// frame-table entry. A low shot misses a jumping defender, a middle shot
					// always hits, and a high shot misses a ducking defender.
					if( moveState[defender] != 2 && moveState[defender] != 5 ){
						hitOffset[attacker] = hitboxBottom[defender] - 5;
						hit = 1;
					}
				}
				// middle
				else if( randomRoll < 171 )
				{
					hitOffset[attacker] = hitboxTop[defender] + 5;
					hit = 1;
				}
				// high: ducking avoids it
				else if( moveState[defender] != 3 && moveState[defender] != 4 )
				{
					hitOffset[attacker] = hitboxTop[defender] + 2;
					hit = 1;
				}
			}
			// Every special hit restarts the defender's sequence. A projectile hit adds 8 damage
			// and a light knockback, and marks the shot as stopped so it vanishes.
			if( hit != 0 )
			{
				if( moveState[defender] != 11 ){
					moveTicks[defender] = 0;
				}
				setFrame( defender, moveState[defender], 0 );
				if( fighterType[attacker] == 4 )
				{
					health[defender] -= 8;
					playEffect( 1, side );
					moveState[defender] = 7;
					blocked = true;
				}
			}
			// Specials never report a hit, so tryHit adds no damage or energy for them.
			return false;
		}
		// normal attacks
		if( ( moveState[attacker] == 6 && ( moveState[defender] != 3 && moveState[defender] != 4 ) ) || ( moveState[attacker] == 5 ) || ( moveState[attacker] == 4 ) )
		{
			// Normal attacks: the standing attack cannot reach a ducking defender, while air and
			// low attacks are checked against every state.
			if( moveState[attacker] != 4 )
			{
				// A type 2 attacker's air or standing attack misses a defender who is attacking.
				if( fighterType[attacker] == 2 && moveState[defender] == 6 ){ return false; }
				// walking back close by turns into an evade
				if( moveState[defender] == 1 && walkDirection[defender] == 0 && distance < 30 )
				{
					// A defender walking back within 30 pixels slips into an evade, and an evading
					// defender is missed, with sound 5.
					moveState[defender] = 10;
					moveTicks[defender] = 1;
					setFrame( defender, 10, 0 );
				}
				if( moveState[defender] == 10 )
				{
					playSound( 5, false );
					return false;
				}
				// ducking defender
				if( moveState[defender] == 3 || moveState[defender] == 4 )
				{
					// Against a duck, the strike height must be more than 4 pixels below the
					// hitbox top.
					int height = hitboxData[attacker][moveState[attacker]-4] + playerY[attacker];
					if( distance < hitboxData[attacker][moveState[attacker]-1] && height > playerY[defender] + hitboxTop[defender] + 4 && height < playerY[defender] + hitboxBottom[defender] )
					{
						hitOffset[attacker] = height - playerY[defender];
						return true;
					}
					return false;
				}
			}
			int height = hitboxData[attacker][moveState[attacker]-4] + playerY[attacker];
			// A hit needs the distance under the move's reach and the strike height strictly
			// inside the defender's hitbox, and not while the attacker shows frame 5. hitOffset
			// keeps the height for the hit marker.
			if( frameIndex[attacker] != 5 && distance < hitboxData[attacker][moveState[attacker]-1] && height > playerY[defender] + hitboxTop[defender] && height < playerY[defender] + hitboxBottom[defender] )
			{
				hitOffset[attacker] = height - playerY[defender];
				return true;
			}
		}
		return false;
	} // end of canHit method
	
// HIT SOUND
	private static void playEffect( int type, int defender )
	{
		// Plays the hit sound for the struck side, vibrating when the player is struck. A blow
		// that leaves the defender without health uses sound 4.
		int sound = 4;
		// knocked out plays sound 4
		if( health[defender] > 0 )
		{
			// Otherwise the defender and the effect type pick the sound. For the player, type 1
			// gives 3 and type 2 gives 2; for the opponent, type 2 gives 0 and type 1 gives 1.
			sound = 2 - defender;
			if( type == 1 + defender )
			{
				sound = 3 - (defender*3);
			}
		}
		playSound( sound, defender == 0 );
	} // end of playEffect method
	
	private static void playSound( int index, boolean vibrate )
	{
		// Plays MIDI resource "/s" plus the index, replacing any running player; any failure is
		// ignored. Vibration depends only on the caller's flag and its own setting.
		if( soundOn )
		{
			try
			{
				StringBuffer label = new StringBuffer( 2 );
				label.append( "/s" );
				label.append( Integer.toString( index ) );
				InputStream input = instance.getClass().getResourceAsStream( label.toString() );
				if( player != null ){
					player.close();
				}
				player = Manager.createPlayer( input, "audio/midi" );
				player.start();
				input.close();
			}
			catch( Exception e2 ){}
		}
		if( vibrate && vibrateOn ){
			Vibrator.triggerVibrator( 300 );	// 300 ms
		}
	} // end of playSound method
	
	private static void drawFighters( int index )
	{
		// Draws fighter 0 or 1 with its extras. For the player these are the type 1 special
		// effects and the jump shadow. For the opponent they are the type 4 shadow and projectile,
		// or the type 1 special effects and the jump shadow.
		int dx, dy;
		if( index == 0 )
		{
			int frame = frameIndex[0];
			if( frame < 0 )
			{
				// A finished sequence is drawn as frame 1.
				frame = 1;
			}
			int frameWidth = readShort(0, frame + 1) - readShort(0, frame);
			drawFrame( 0, frame, playerX[0], playerY[0], false );
			switch( fighterType[0] )
			{
				case 1:
					if( moveState[0] == 11 )
					{
						if( moveTicks[0] < 9 )
						{
							// During ticks 1 to 8 a small effect cycles through cells of slot 35,
							// picked and bounded by the escaped strings. Ticks 9 to 17 show a
							// column at the opponent, cycling 61-pixel rows of slot 36.
							frame = "\000\000\001\001\002\002\003\003".charAt(moveTicks[0]-1);
							drawSprite( 35,	playerX[0] + 8, playerY[0] - 16, "\000\014\030\044\060".charAt(frame+1) - "\000\014\030\044\060".charAt(frame), 22, "\000\014\030\044\060".charAt(frame), 0 );
							break;
						}
						if( moveTicks[0] < 18 )
						{
							drawSprite( 36,	playerX[1] - 24, boardTop, 13, 61, 0, 61*"\000\001\002\000\001\002\000\001\002".charAt(moveTicks[0]-9));
						}
					}
					break;
			}
			// shadow on the ground while in the air
			if( ( moveState[0] == 2 || moveState[0] == 5 ) && ( frame != 1 ) )
			{
				// The jump shadow is two short lines under the fighter's centre, at its ground
				// height.
				dx = playerX[0] + (frameWidth>>1) - 6;
				dy = homeY[0] + hitboxBottom[0] - 3;
				
				fillRect(  dx, dy-1, 12, 1, 0 );	
				fillRect(  dx-2, dy, 16, 1, 0 );
			}
		}
		else
		{
			int frame = frameIndex[1];
			if( frame < 0 ){ frame = 1; }
			int frameWidth = readShort(1, frame + 1) - readShort(1, frame);
			drawFrame( 1, frame, playerX[1], playerY[1], false );
			if( fighterType[1] == 4 )
			{
				// shadow on the ground
				if( !( moveState[1] == 3 || moveState[1] == 4 || moveState[1] == 9 || ( frame == 11 || frame == 12 ) ) )
				{
					// The floating type 4 casts a shadow whenever it is not ducking, down or
					// showing frames 11 and 12.
					dx = playerX[1] - (frameWidth>>1) - 6;
					dy = homeY[1] + hitboxBottom[1] + 4;
					fillRect(  dx, dy, 12, 1, 0 );
					fillRect(  dx-2, dy+1, 16, 1, 0 );
				}
				// projectile
				if( moveState[1] == 11 )
				{
					// The projectile uses one of three 14-pixel cells, chosen by the throw count.
					int clipX = Math.max( phase[1]-1, 0 ) * 14;
					if( clipX > 28 ){ clipX = 0; }
					if( ( moveTicks[1] != 1 || phase[1] != 0 ) && !blocked )
					{
						drawSprite( 31, projectileX[1], hitOffset[1], 14, 10, clipX, 0 );
					}
				}
				return;
			}
			if( fighterType[1] == 1 && moveState[1] == 11 )
			{
				if( moveTicks[1] < 9 )
				{
					// The opponent's effects mirror the player's, placed on the opponent's left
					// and over the player.
					frame = "\000\000\001\001\002\002\003\003".charAt(moveTicks[1]-1);
					frameWidth = "\000\014\030\044\060".charAt(frame+1) - "\000\014\030\044\060".charAt(frame);
					drawSprite( 35,	playerX[1] - frameWidth - 15, playerY[1] - 16, frameWidth, 22, "\000\014\030\044\060".charAt(frame), 0 );
				}
				else if( moveTicks[1] < 18 )
				{
					drawSprite( 36,	playerX[0] + 10, boardTop, 13, 61, 0, 61*"\000\001\002\000\001\002\000\001\002".charAt(moveTicks[1]-9));
				}
			}
			// shadow on the ground while in the air
			if( ( moveState[1] == 2 || moveState[1] == 5 ) && ( frame != 1 ) )
			{
				// The opponent's x is its right edge, so the shadow is centred half a frame to the
				// left.
				dx = playerX[1] - (frameWidth>>1) - 5;
				dy = homeY[1] + hitboxBottom[1] - 2;
				
				fillRect(  dx, dy-1, 12, 1, 0 );
				fillRect(  dx-2, dy, 16, 1, 0 );
			}
		}
	} // end of drawFighters method
	
	private static void drawFrame( int n, int frame, int x, int y, boolean restore )
	{
		// Draws frame number frame of fighter n at (x, y) by clipping that frame's width out of
		// the fighter's sprite sheet.
		int fx, fw;		
		fx = readShort(n, frame);
		fw = readShort(n, frame + 1) - readShort(n, frame);
// SPRITE
		int index = fighterType[n]*2;
// FRAMES FROM 9 ON ARE IN THE SECOND IMAGE
		if( frame >= 9 ){
			
			// Frames 9 and up live in the second sheet, so their offset is rebased on frame 9's
			// start.
			fx -= readShort(n, 9);
			index++;
		}
		
// RIGHT ALIGNED FOR THE OPPONENT
		if( n == 1 && !restore ){
			
			// During fights the opponent is anchored by its right edge; restore skips this for the
			// credits and result screens.
			x -= fw-1;
		}
// MIRRORED SPRITE
		if( n == 1 && fighterType[n] < 3 ){
			
			// Mirrored sheets are read from the other side: in a 200-pixel sheet, a frame at 24
			// that is 24 wide starts at 152.
			fx = images[index].getWidth()-fx-fw;
		}
// CLIP TO THE SCREEN
		int minX = Math.max(x, 0);
		// Only the on-screen columns are drawn, and nothing at all when the frame is fully off the
		// screen.
		int maxX = Math.min(x+fw, screenWidth );
		if( maxX > minX ){
			
			graphics.setClip( minX, y + "\000\000\000\000\000\000\000\000\000\000".charAt(index), maxX - minX, images[index].getHeight() );
			graphics.drawImage( images[index], x - fx, y + "\000\000\000\000\000\000\000\000\000\000".charAt(index), 0 );
			graphics.setClip( 0, 0, screenWidth, screenHeight );
		}
	} // end of drawFrame method
	
	private static void assignOpponent()
	{
		// The opponent type is the stage, skipping the player's type: a type 1 player meets types
		// 0, 2, 3 and 4 in stages 0 to 3.
		fighterType[1] = stage;
		if( stage >= fighterType[0] )
		{
			fighterType[1] += 1;
		}
	}
} // end of GameScreen class
