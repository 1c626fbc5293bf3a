/*
 * Wraps the platform FileConnection API for reading a framed data file, a small table of open
 * files, and plain create, delete, rename, list and free-space checks. buildUrl joins a directory
 * and a name into a file URL, and an empty name makes several methods treat the target as a
 * directory. openFile registers a FileHandle under a rising id in a shared table capped at four
 * entries; openInputStream, fileSize and closeFile look it up by that id, and a slot is only freed
 * by closeFile. readFile opens, reads and closes in one call without using the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore
{
	/**
	 * Open handles keyed by the decimal string of their id; openFile refuses new files once four
	 * are held.
	 */
	private static Hashtable openHandles;
	/**
	 * Last id handed out; openFile and readFile both increment it, so ids start at 1 and -1 can
	 * mean failure.
	 */
	private static int openCount;
	
	static {
		openCount = 0;
		openHandles = new Hashtable(4);
	}
	
	private static FileHandle getHandle(final int i) {
		if (i == -1) {
			return null;
		}
		return (FileHandle)openHandles.get(String.valueOf(i));
	}
	
	/**
	 * Returns the payload of a file laid out as a magic int, a length int and that many bytes.
	 * Null comes back when both parts are empty, opening fails, the magic differs, the length is
	 * negative or larger than the file, or reading throws. A missing target is created first, as a
	 * directory when s is empty; a new empty file then makes readInt throw, so the result is null.
	 */
	public static byte[] readFile(String s, String s2, int mode) {
		if ((s.length() == 0) && (s2.length() == 0)) {
			return null;
		}
		final String str = FileStore.buildUrl(s, s2);
		FileConnection open = null;
		try {
			open = (FileConnection)Connector.open(str, mode);
			if (!open.exists()) {
				if (s == null || s.equals("")) {
					open.mkdir();
				}
				else {
					open.create();
				}
			}
		}
		catch (Exception ex) {
			if (open != null) {
				try {
					open.close();
				}
				catch (Exception ex2) {}
			}
			open = null;
		}
		if (open != null) {
			++openCount;
			final FileHandle fileHandle = new FileHandle(openCount, str, open);
			final DataInputStream openInputStream = fileHandle.openStream();
			try {
				// the file starts with a magic number followed by the payload length
				if (openInputStream.readInt() != 19860220) {
					return null;
				}
				final int length = openInputStream.readInt();
				final long available = open.fileSize();
				// A negative fileSize means the size is unknown, and then only the sign check
				// applies.
				if (length < 0 || (available >= 0 && length > available)) {
					return null;
				}
				final byte[] array = new byte[length];
				final byte[] b2 = new byte[512];
				int n = 0;
				int read;
				// Copies through a 512-byte buffer and never asks for more than the bytes still
				// missing; the loop also stops at end of stream.
				while (n < array.length && (read = openInputStream.read(b2, 0, Math.min(b2.length, array.length - n))) != -1) {
					System.arraycopy(b2, 0, array, n, read);
					n += read;
				}
				return array;
			}
			catch (IOException ex3) {
				ex3.printStackTrace();
			}
			finally {
				try {
					openInputStream.close();
				}
				catch (IOException ex5) {
					ex5.printStackTrace();
				}
				try {
					open.close();
				}
				catch (IOException ex6) {}
			}
		}
		return null;
	}
	
	/**
	 * Returns the new id, or -1 when both parts are empty, four files are already open, this URL
	 * is open already, or the target cannot be opened or created.
	 */
	public static int openFile(String s, final String s2, final int mode) {
		final String str = FileStore.buildUrl(s, s2);
		boolean canOpen;
		if (s.length() == 0 && s2.length() == 0) {
			canOpen = false;
		}
		else if (openHandles.size() < 4) {
			// a file that is already open is not opened a second time
			canOpen = true;
			final Enumeration elements = openHandles.elements();
			while (elements.hasMoreElements()) {
				if (((FileHandle)elements.nextElement()).url.equals(str)) {
					canOpen = false;
					break;
				}
			}
		}
		else {
			canOpen = false;
		}
		if (canOpen) {
			FileConnection open = null;
			try {
				open = (FileConnection)Connector.open(str, mode);
				if (!open.exists()) {
					if (s == null || s.equals("")) {
						open.mkdir();
					}
					else {
						open.create();
					}
				}
			}
			catch (Exception ex) {
				if (open != null) {
					try {
						open.close();
					}
					catch (Exception ex2) {}
				}
				open = null;
			}
			if (open != null) {
				++openCount;
				final FileHandle value = new FileHandle(openCount, str, open);
				openHandles.put(String.valueOf(value.id), value);
				return value.id;
			}
		}
		return -1;
	}
	
	/**
	 * Unknown ids, including -1, give null.
	 */
	public static DataInputStream openInputStream(final int id) {
		final FileHandle handle;
		if ((handle = getHandle(id)) != null) {
			return handle.openStream();
		}
		return null;
	}
	
	/**
	 * Gives -1 for an unknown id or when the size cannot be read.
	 */
	public static long fileSize(final int n) {
		final FileHandle handle;
		if ((handle = getHandle(n)) != null) {
			try {
				return handle.connection.fileSize();
			}
			catch (IOException ex) {
				return -1L;
			}
		}
		return -1L;
	}
	
	/**
	 * Closes the stream, then the connection, ignoring errors from each, and frees the table slot;
	 * an unknown id does nothing.
	 */
	public static void closeFile(final int n) {
		try {
			final FileHandle handle;
			if ((handle = getHandle(n)) != null) {
				if (handle.stream != null) {
					try {
						handle.stream.close();
					}
					catch (IOException ex2) {}
					handle.stream = null;
				}
				if (handle.connection != null) {
					try {
						handle.connection.close();
					}
					catch (IOException ex3) {}
					handle.connection = null;
				}
				openHandles.remove(String.valueOf(n));
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * An empty path lists the file-system roots; otherwise the directory is opened read-only and
	 * every entry, hidden ones included, is listed. Both branches return null on failure.
	 */
	public static Enumeration listFiles(final String s, final boolean b) {
		if (s.equals("")) {
			Enumeration listRoots = null;
			try {
				listRoots = FileSystemRegistry.listRoots();
			}
			catch (Exception ex) {}
			return listRoots;
		}
		FileConnection o = null;
		final String buildUrl = FileStore.buildUrl("", s);
		try {
			o = (FileConnection)Connector.open(buildUrl, 1);
			final Enumeration list = o.list("*", true);
			o.close();
			o = null;
			return list;
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if (o != null) {
				try {
					o.close();
				}
				catch (IOException ex3) {}
			}
		}
	}
	
	/**
	 * Ensures the target exists, as a directory when s is empty; true also when it already
	 * existed, false when any step throws.
	 */
	public static boolean createFile(String s, String s2) {
		final String str = FileStore.buildUrl(s, s2);
		FileConnection open = null;
		try {
			open = (FileConnection)Connector.open(str);
			if (!open.exists()) {
				if (s.equals("")) {
					open.mkdir();
				}
				else {
					open.create();
				}
			}
			open.close();
			open = null;
			return true;
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			if (open != null) {
				try {
					open.close();
				}
				catch (IOException ex3) {}
			}
		}
	}
	
	/**
	 * True also when there was nothing to delete.
	 */
	public static boolean deleteFile(String s, String s2) {
		final String str = FileStore.buildUrl(s, s2);
		FileConnection open = null;
		try {
			open = (FileConnection)Connector.open(str);
			if (open.exists()) {
				open.delete();
			}
			open.close();
			open = null;
			return true;
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			if (open != null) {
				try {
					open.close();
				}
				catch (IOException ex3) {}
			}
		}
	}
	
	/**
	 * False when the source is missing or the rename throws; s3 is the bare new name that
	 * FileConnection.rename expects.
	 */
	public static boolean renameFile(String s, String s2, final String s3) {
		final String str = FileStore.buildUrl(s, s2);
		FileConnection open = null;
		try {
			open = (FileConnection)Connector.open(str);
			if (!open.exists()) {
				return false;
			}
			open.rename(s3);
			open.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			if (open != null) {
				try {
					open.close();
				}
				catch (IOException ex3) {}
			}
		}
		return true;
	}
	
	/**
	 * In mode 1 a jar or jad name has its dots replaced by underscores and keeps its extension
	 * after an underscore, so my.app.jar becomes my_app_jar. Then, while the name matches an entry
	 * of dir ignoring case, a counter goes before the extension: with a.txt and a(1).txt present
	 * the result is a(2).txt.
	 */
	public static String uniqueName(String name, final String dir) {
		final String[] splitName = splitName(name);
		String base = splitName[0];
		final String ext = splitName[1];
		boolean b = false;
		if (Config2.getMode() == 1 && ("jar".equalsIgnoreCase(ext) || "jad".equalsIgnoreCase(ext))) {
			b = true;
			base = base.replace('.', '_');
			name = new StringBuffer().append(base).append("_").append(ext).toString();
		}
		final Enumeration listFiles;
		if ((listFiles = listFiles(dir, true)) != null) {
			final Vector vector = new Vector();
			while (listFiles.hasMoreElements()) {
				vector.addElement((String)listFiles.nextElement());
			}
			int n = 1;
			final StringBuffer sb = new StringBuffer(100);
			for (int i = 0; i < vector.size(); ++i) {
				if (name.equalsIgnoreCase((String)vector.elementAt(i))) {
					sb.setLength(0);
					sb.append(base).append('(').append(n).append(')');
					if (ext != null && ext.length() != 0) {
						if (b) {
							sb.append('_');
						}
						else {
							sb.append('.');
						}
						sb.append(ext);
					}
					name = sb.toString();
					// check the new name against every entry again
					i = -1;
					++n;
				}
			}
		}
		return name;
	}
	
	/**
	 * Splits at the last dot unless it is the first character; the extension is lower-cased and
	 * never null. Photo.JPG gives Photo and jpg, while .profile and name. both give an empty
	 * extension.
	 */
	public static String[] splitName(final String s) {
		final String[] array = new String[2];
		final int lastIndex;
		if ((lastIndex = s.lastIndexOf(46)) > 0) {
			array[0] = s.substring(0, lastIndex);
			if (lastIndex + 1 < s.length()) {
				array[1] = s.substring(lastIndex + 1);
			}
			else {
				array[1] = "";
			}
		}
		else {
			array[0] = s;
			array[1] = "";
		}
		array[1] = array[1].toLowerCase();
		return array;
	}
	
	/*
	 * Result codes: 0 the file can be created, 2 the file already exists,
	 * 3 not enough free space, 4 failure, 5 no file API, 6 access denied.
	 */
	public static int checkSpace(final String s, final String fileTitle, final long n) {
		// Without the FileConnection optional package this property is absent and 5 is returned.
		if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
			return 5;
		}
		String str = FileStore.buildUrl("", fileTitle);
		FileConnection o = null;
		int n3;
		try {
			o = (FileConnection)Connector.open(str, 1);
			if (!o.exists()) {
				n3 = 4;
			} else if ((524288 + n) > o.availableSize()) {
				n3 = 3;
			} else {
				try {
					// setFileConnection moves to the named entry and throws when it does not
					// exist, so success means the name is already taken.
					o.setFileConnection(s);
					n3 = 2;
				}
				catch (Exception ex) {
					n3 = 0;
				}
			}
		}
		catch (SecurityException ex2) {
			n3 = 6;
		}
		catch (Exception ex3) {
			n3 = 4;
		}
		finally {
			if (o != null) {
				try {
					o.close();
				}
				catch (IOException ex6) {}
			}
		}
		// When the name is free, write access is tested by creating the file and deleting it
		// again; a security refusal becomes 6 and any other failure 4.
		if (n3 == 0) {
			str = FileStore.buildUrl(s, fileTitle);
			try {
				o = (FileConnection)Connector.open(str);
				if (!o.exists()) {
					o.create();
				}
				o.delete();
			}
			catch (SecurityException ex4) {
				n3 = 6;
			}
			catch (Exception ex5) {
				n3 = 4;
			}
			finally {
				if (o != null) {
					try {
						o.close();
					}
					catch (IOException ex8) {}
				}
			}
		}
		return n3;
	}
	
	/**
	 * False for null or blank names and for any name holding a backslash, slash, colon, star,
	 * question mark, bar, double quote or angle bracket.
	 */
	public static final boolean isValidName(final String s) {
		boolean b = true;
		if (s == null || s.trim().equals("")) {
			b = false;
		}
		else {
			final char[] forbidden = "<>\\/:*?|\"".toCharArray();
			for (int n = 0; n < s.length(); ++n) {
				final char c = s.charAt(n);
				for (int n3 = 0; n3 < forbidden.length; ++n3) {
					if (c == forbidden[n3]) {
						return false;
					}
				}
			}
		}
		return b;
	}
	
    public static String buildUrl(String suffix, String path) {
        String url = path + suffix;
        if (!url.startsWith("file:///")) {
            url = "file:///" + url;
        }
        return url;
    }
}
