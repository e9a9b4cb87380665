// Stand-in for the phone's com.siemens.mp.media.Manager: hands the work on to
// MIDP 2.0's javax.microedition.media.Manager (MicroEmulator).
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager
{
	public static Player createPlayer( InputStream stream, String type ) throws IOException, MediaException
	{
		return new Player( javax.microedition.media.Manager.createPlayer( stream, type ) );
	}
}
