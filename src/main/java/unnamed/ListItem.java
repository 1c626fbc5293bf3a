package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * One entry of the download list (BrowseScreen, ListPanel, DownloadScreen). total is 0 while
 * unknown; state is 0 waiting, 1 running, 2 paused, 3 done, 4 failed, and -1 and -2 mark the two
 * group header rows, whose count is the number of items under them; note is cleared on rename.
 * The item also owns the output file its data is written to.
 */
public final class ListItem
{
	public String fileName;
	public String url;
	public int received;
	public int total;
	public int state;
	public int pauseCount;
	public String folder;
	public String referer;
	public boolean rangeSupported = true;
	public String note;
	public int retryCount;
	public int count;
	public OutputStream outputStream;
	private FileConnection connection;
	
	public boolean isComplete() {
		return total > 0 && received >= total;
	}
	
	/**
	 * Opens the file empty, creating it when missing, for a download that starts at byte 0.
	 */
	public void startFresh() {
		open(false);
	}
	
	/**
	 * Opens the file for appending after the bytes already received; bytes beyond received (written
	 * but not counted) are dropped.
	 */
	public void startResume() {
		open(true);
	}
	
	private void open(boolean append) {
		closeStream();
		try {
			connection = (FileConnection)Connector.open(FileStore.buildUrl(fileName, folder), Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.create();
			}
			long offset = 0;
			if (append) {
				offset = Math.min(received, connection.fileSize());
			}
			else {
				connection.truncate(0);
			}
			outputStream = connection.openOutputStream(offset);
		}
		catch (Exception ex) {
			closeStream();
		}
	}
	
	/**
	 * Flushes and closes the output stream and the file; does nothing when none is open.
	 */
	public void closeStream() {
		if (outputStream != null) {
			try {
				outputStream.flush();
				outputStream.close();
			}
			catch (IOException ex) {}
			outputStream = null;
		}
		if (connection != null) {
			try {
				connection.close();
			}
			catch (IOException ex) {}
			connection = null;
		}
	}
	
	/**
	 * Reads len bytes at pos as UTF-8, the form writeString stores.
	 */
	public static String readString(int pos, int len, byte[] data) {
		try {
			return new String(data, pos, len, "UTF-8");
		}
		catch (Exception ex) {
			return new String(data, pos, len);
		}
	}
	
	/**
	 * Writes a 4-byte length and the UTF-8 bytes; null is written as an empty string.
	 */
	public static void writeString(String s, ByteArrayBuilder out) {
		byte[] bytes;
		try {
			bytes = (s == null ? "" : s).getBytes("UTF-8");
		}
		catch (Exception ex) {
			bytes = s.getBytes();
		}
		writeInt(bytes.length, out);
		out.write(bytes, 0, bytes.length);
	}
	
	public static void writeInt(int value, ByteArrayBuilder out) {
		out.write(MediaUtil.intToBytes(value), 0, 4);
	}
}
