/*
 * Shows the game canvas, sets its banner to the MIDlet version, then parses resource "/b" into a
 * text-offset table and a list of strings. loadText and getString depend on that parse, so they
 * work only after the constructor has run.
 */
import com.siemens.mp.game.Light;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TextBank extends MIDlet {
    
    /**
     * Slot 0 stays 0 and the first ten fields of "/b" fill slots 1 to 10, so loadText takes i from
     * 0 to 9.
     */
    static final short[] offsets = new short[11];
    static final Vector strings = new Vector(29);

    private static GameScreen canvas = null;


    public static TextBank app;
    
	public TextBank() {
		app=this;
        StringBuffer sb = new StringBuffer();
        canvas = new GameScreen();
		Display.getDisplay(this).setCurrent(canvas);        
        GameScreen.banner = this.getAppProperty("MIDlet-Version");
        InputStreamReader isr = new InputStreamReader(app.getClass().getResourceAsStream("/b"));
		
		offsets[0] = 0; // add dummy offset
		int index = 1;
		int read = -1;

		// "/b" holds '|'-terminated fields: first the text offsets, then plain strings
		try {
			read = isr.read();

			while (read != -1) {
				if (read == '|') {
                    // Once index reaches 11, every later field goes to strings.
                    if (index < offsets.length) {
                        offsets[index] = Short.parseShort(sb.toString());
                        ++index;
                    } else {
						strings.addElement(sb.toString());
					}
                    sb.setLength(0);
				} else {
					sb.append((char) read);
				}

				read = isr.read();
			}               

		} catch (Exception e) {	}
		try { isr.close(); } catch (Exception e) { }
	}

	protected void startApp() {
	}

	protected void pauseApp() {
    }

	protected void destroyApp(boolean unconditional) {			
        Light.setLightOff();
	}
	
	// Reads text entry i from "/t" into the shared text buffer
	static void loadText(int i) {
		// A negative index returns before clearing, so the buffer keeps its old text.
		if (i < 0) return;

		// With offsets 0, 12, 30, entry 1 is the 18 bytes that start at byte 12.
		byte[] b = new byte[offsets[i + 1] - offsets[i]];
		GameScreen.textBuffer.setLength(0);
		InputStream is = null;

		try {
			is = app.getClass().getResourceAsStream("/t");
			// a single skip or read may take fewer bytes than asked for
			DataInputStream in = new DataInputStream(is);
			in.skipBytes(offsets[i]);
			in.readFully(b);
			is.close();
			// Bytes are decoded with the platform default encoding.
			GameScreen.textBuffer.append(new String(b));
			is = null;
		} catch (Exception e) { e.printStackTrace(); }
	}
	static String getString(int i) {
		return (String) strings.elementAt(i);
	}
}
