/*
 * Keeps per-network settings, currently just the selected output device, in one small file per
 * network ID inside the app's private "network_config" directory. load(Context, String) reads that
 * file, checking a leading magic number, and otherwise builds a fresh configuration set to the
 * local device marker. The setter and the public constructor raise the changed flag, and
 * save(Context) writes only while it is raised. The network ID is not written to the file; load
 * copies it back from its argument.
 */
package com.daltevo.twoplayer2;

import android.content.Context;

import com.daltevo.common.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public class NetworkConfiguration {

	private String selectedDevice;
	private String networkID;
	/**
	 * Raised by the ID constructor and by a new selected device, lowered by save(Context) after it
	 * calls the private save.
	 */
	boolean changed;
	
	/**
	 * Written first and checked first on reading; a file that starts with any other long is
	 * treated as unreadable.
	 */
	private static final long MAGIC = 218399778531L;
	
	/**
	 * New configurations start on the local device marker that PlayerActivity also compares
	 * against, and are marked changed so the first save creates the file.
	 */
	private NetworkConfiguration( String networkID ) {
		this.networkID = networkID;
		this.selectedDevice = "$localDevice$";
		changed = true;
	}
	
	/**
	 * Used only by the file loader, which fills selectedDevice while its caller sets networkID.
	 */
	private NetworkConfiguration( ) {
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public String getNetworkID() {
		return networkID;
	}
	
	public void setChanged( boolean changed ) {
		this.changed = changed;
	}
	
	public String getSelectedDevice() {
		return selectedDevice;
	}
	
	public void setSelectedDevice( String selectedDevice ) {
		// Only a different String reference counts as a change, so passing the current instance
		// again leaves the flag alone.
		if ( selectedDevice != this.selectedDevice ) {
			this.selectedDevice = selectedDevice;
			changed = true;
		}
	}

	
	
	public void save( Context context ) {
		// The private save reports no failure, so the flag is lowered whether or not the file was
		// written.
		if ( changed ) {
			File file = getFile(context, networkID);
			save( file );
			changed = false;
		}
	}
	
	private static File getFile( Context context, String networkID ) {
		File configDir = context.getDir( "network_config", 0 );
		// The file name is the ID as returned by Utility.makeSafeFileName, not the raw ID.
		networkID = Utility.makeSafeFileName(networkID);
		return new File( configDir, networkID );
	}
	
	public static NetworkConfiguration load( Context context, String networkID ) {
		File file = getFile(context, networkID);
		NetworkConfiguration result;
		if ( file.exists() ) {
			result = load( file );
			if ( result != null ) {
				// The file holds no ID, so it comes from the argument.
				result.networkID = networkID;
				return result;
			}
		}
		result = new NetworkConfiguration(networkID);
		return result;
	}
	
	private void save( File file )  {
		FileOutputStream outputStream = null;
		try {
			if ( file.exists() ) {
				file.delete();
			}
			outputStream = new FileOutputStream(file);
			ObjectOutputStream serializer = new ObjectOutputStream( new BufferedOutputStream( outputStream, 1024 ) );
			
			// The record is the magic long followed by the device string in modified UTF-8.
			serializer.writeLong( MAGIC );
			serializer.writeUTF( selectedDevice );
			
			serializer.flush();

		} catch( Exception ex ) {
			// On any failure the partial file is deleted, so the next load finds no file and falls
			// back to defaults.
			Utility.safeClose( outputStream );
			file.delete();
		} finally
		{
			Utility.safeClose( outputStream );
		}
	}

	private static NetworkConfiguration load( File file ) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			ObjectInputStream deserializer = new ObjectInputStream( new BufferedInputStream( inputStream, 1024 ) );
			
			NetworkConfiguration config = new NetworkConfiguration();
			if ( deserializer.readLong() != MAGIC ) {
				// A wrong magic number takes the same null return as an I/O error.
				throw new StreamCorruptedException();
			}
			
			config.selectedDevice = deserializer.readUTF();
			
			return config;
		} catch (StreamCorruptedException ex ) {
			// A null return makes load(Context, String) build a fresh default configuration
			// instead.
			return null;
			// something wrong with our stream.
		} catch (IOException ex) {
			return null;
		} finally {
			Utility.safeClose( inputStream );
		}
	}


}
