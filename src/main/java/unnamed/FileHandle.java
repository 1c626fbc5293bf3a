package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * One file opened through FileStore: its id in FileStore's registry, the URL it was opened with,
 * the connection and the input stream opened on it (at most one, closed by FileStore.closeFile).
 */
public final class FileHandle
{
	public int id;
	public String url;
	public FileConnection connection;
	public DataInputStream stream;
	
	public FileHandle(int id, String url, FileConnection connection) {
		this.id = id;
		this.url = url;
		this.connection = connection;
	}
	
	/**
	 * Opens the input stream on first use and returns the same stream afterwards; null when the
	 * connection cannot be read.
	 */
	public DataInputStream openStream() {
		if (stream == null && connection != null) {
			try {
				stream = connection.openDataInputStream();
			}
			catch (IOException ex) {
				stream = null;
			}
		}
		return stream;
	}
}
