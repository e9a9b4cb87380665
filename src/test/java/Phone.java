import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator, in this JVM, as the README's start does, and
// reaches into the game screen: keys, state and the game's own private members.
public class Phone
{
	static GameScreen screen;
	// what the game and the device stand-ins printed
	static final StringBuffer log = new StringBuffer();

	static synchronized GameScreen start() throws Exception
	{
		if( screen == null ){
			final PrintStream out = System.out;
			System.setOut( new PrintStream( new OutputStream() {
				public void write( int b ){
					log.append( (char) b );
					out.write( b );
				}
			}, true ) );
			Headless.main( new String[] { "--propertiesjad", "src/main/jad/TextBank.jad",
				"--device", "org/microemu/device/default/device-exit.xml",
				"--appclassloader", "system", "TextBank" } );
			for( int i = 0; i < 100 && screen == null; i++ ){
				if( TextBank.app != null && Display.getDisplay( TextBank.app ).getCurrent() instanceof GameScreen ){
					screen = (GameScreen) Display.getDisplay( TextBank.app ).getCurrent();
				}
				Thread.sleep( 50 );
			}
		}
		return screen;
	}

	static Field field( String name ) throws Exception
	{
		Field f = GameScreen.class.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	static Object get( String name ) throws Exception
	{
		return field( name ).get( null );
	}

	static int getInt( String name ) throws Exception
	{
		return ( (Integer) get( name ) ).intValue();
	}

	static int getInt( String name, int index ) throws Exception
	{
		return ( (int[]) get( name ) )[index];
	}

	static void set( String name, Object value ) throws Exception
	{
		synchronized( screen ){
			field( name ).set( null, value );
		}
	}

	// calls one of the game's own private methods between two ticks
	static Object call( String name, Object... args ) throws Exception
	{
		for( Method m : GameScreen.class.getDeclaredMethods() ){
			if( m.getName().equals( name ) && m.getParameterTypes().length == args.length ){
				m.setAccessible( true );
				synchronized( screen ){
					return m.invoke( null, args );
				}
			}
		}
		throw new NoSuchMethodException( name );
	}

	static int state() throws Exception
	{
		return getInt( "state" );
	}

	// presses a key between two ticks, as a player would, and waits for the game thread to take it
	static void press( int keyCode ) throws Exception
	{
		waitTick();
		int timer = getInt( "stateTimer" );
		int before = state();
		screen.keyPressed( keyCode );
		for( int i = 0; i < 400 && getInt( "stateTimer" ) == timer && state() == before && running(); i++ ){
			Thread.sleep( 5 );
		}
		waitTick();
	}

	static boolean running() throws Exception
	{
		return ( (Boolean) get( "active" ) ).booleanValue() && !( (Boolean) get( "paused" ) ).booleanValue();
	}

	// waits until the game thread waits between two ticks
	static void waitTick() throws Exception
	{
		Thread game = (Thread) get( "gameThread" );
		for( int i = 0; i < 400 && game.isAlive() && running(); i++ ){
			StackTraceElement[] stack = game.getStackTrace();
			for( int k = 0; k < stack.length - 1; k++ ){
				if( stack[k].getMethodName().equals( "wait" ) && stack[k + 1].getClassName().equals( "GameScreen" ) ){
					return;
				}
			}
			Thread.sleep( 5 );
		}
	}

	static void pressAction( int gameAction ) throws Exception
	{
		press( screen.getKeyCode( gameAction ) );
	}

	static void fire() throws Exception
	{
		pressAction( Canvas.FIRE );
	}

	// waits until the game reaches a state, or fails after a while
	static void waitState( int wanted, int seconds ) throws Exception
	{
		for( int i = 0; i < seconds * 50 && state() != wanted; i++ ){
			Thread.sleep( 20 );
		}
		if( state() != wanted ){
			throw new AssertionError( "state " + state() + ", wanted " + wanted );
		}
	}

	// moves the game to a state as the game itself does, and waits for its first tick
	static void goTo( int newState ) throws Exception
	{
		call( "changeState", Integer.valueOf( newState ) );
		Thread.sleep( 150 );
	}
}
