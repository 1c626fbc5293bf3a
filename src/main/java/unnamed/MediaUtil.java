/*
 * Static helpers for a Java ME client: they map file extensions to type codes and MIME strings,
 * convert between bytes, hex and UTF-8, parse HTTP dates, wrap and truncate text by Font width,
 * combine clip rectangles, probe free memory, pull values and file names out of URLs, and write
 * length-prefixed stream data. Most methods are stateless and stand alone. Shared mutable state is
 * limited to the id counters, the seed counter, and the key-to-code cache, which cacheCode fills
 * and takeCacheCode drains. Several helpers build on each other. readUtfBytes and readUtfSlice add
 * a two-byte length so readUTF can decode raw bytes. intersectClip tests overlap with
 * rectsIntersect. resolveFileName uses splitString and splitExtension, imageExtension uses
 * detectImageType, and digest feeds intToBytes into toHexString.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * 媒体工具类，提供字符串处理、URL解析、时间格式化、图片处理等通用工具方法
 */
public final class MediaUtil {

	public static byte mediaFlags = 0;

	/** 文件类型标识：未知类型 */
	public static final byte FILE_TYPE_UNKNOWN = -1;
	/** 文件类型标识：JPEG/JPG图片 */
	public static final byte FILE_TYPE_JPEG = 1;
	/** 文件类型标识：GIF图片 */
	public static final byte FILE_TYPE_GIF = 2;
	/** 文件类型标识：PNG图片 */
	public static final byte FILE_TYPE_PNG = 3;
	/** 文件类型标识：TIFF图片 */
	public static final byte FILE_TYPE_TIFF = 4;
	/** 文件类型标识：BMP图片 */
	public static final byte FILE_TYPE_BMP = 5;
	/** 文件类型标识：AIFF音频 */
	public static final byte FILE_TYPE_AIFF = 6;
	/** 文件类型标识：基本音频 */
	public static final byte FILE_TYPE_BASIC = 7;
	/** 文件类型标识：MIDI音频 */
	public static final byte FILE_TYPE_MIDI = 8;
	/** 文件类型标识：MP3/MP4音频 */
	public static final byte FILE_TYPE_MP3_MP4 = 9;
	/** 文件类型标识：RealAudio音频 */
	public static final byte FILE_TYPE_RM = 10;
	/** 文件类型标识：RealPlayer媒体播放插件 */
	public static final byte FILE_TYPE_RMP = 11;
	/** 文件类型标识：WAV音频 */
	public static final byte FILE_TYPE_WAV = 12;
	/** 文件类型标识：AVI视频 */
	public static final byte FILE_TYPE_AVI = 13;
	/** 文件类型标识：MPEG视频 */
	public static final byte FILE_TYPE_MPEG = 14;
	/** 文件类型标识：QuickTime视频 */
	public static final byte FILE_TYPE_QT = 15;
	/** 文件类型标识：纯文本文件 */
	public static final byte FILE_TYPE_TXT = 16;
	/** 文件类型标识：JAD/JAR Java应用程序 */
	public static final byte FILE_TYPE_JAR = 17;
	/** 文件类型标识：其他类型文件 */
	public static final byte FILE_TYPE_OTHER = 18;

	/**
	 * 根据文件扩展名获取文件类型
	 * 
	 * @param fileName 文件名或文件路径
	 * @return 文件类型常量，未识别返回FILE_TYPE_UNKNOWN
	 */
	public static int getFileTypeByExtension(final String fileName) {
		// Lower-casing first makes "Photo.JPG" match "jpg". A null name throws
		// NullPointerException here.
		String temp = fileName.toLowerCase();
		// A name with no dot, such as "README", returns FILE_TYPE_UNKNOWN before any matching.
		if (temp.lastIndexOf('.') < 0)
			return FILE_TYPE_UNKNOWN;
		// Only the text after the last dot counts. "archive.tar.gz" gives "gz", which is unlisted
		// and so UNKNOWN. "file." gives "", also UNKNOWN. "a.b/c" gives "b/c", because the dot
		// inside a directory name is taken.
		String extName = temp.substring(temp.lastIndexOf('.') + 1);

		// Every branch below either overwrites this value or returns. Names that appear in none of
		// the lists end in the final else and come back as UNKNOWN, not OTHER.
		int fileType = FILE_TYPE_OTHER;
		if (extName.equals("jpg") || extName.equals("jpeg")) {
			fileType = FILE_TYPE_JPEG;
		} else if (extName.equals("gif")) {
			fileType = FILE_TYPE_GIF;
		} else if (extName.equals("png")) {
			fileType = FILE_TYPE_PNG;
		} else if (extName.equals("tif") || extName.equals("tiff") ) {
			fileType = FILE_TYPE_TIFF;
		} else if (extName.equals("bmp")) {
			fileType = FILE_TYPE_BMP;
		} else if (extName.equals("aif") || extName.equals("aiff")) {
			fileType = FILE_TYPE_AIFF;
		} else if (extName.equals("au") || extName.equals("snd")) {
			fileType = FILE_TYPE_BASIC;
		} else if (extName.equals("mid")) {
			fileType = FILE_TYPE_MIDI;
		} else if (extName.equals("mp3") || extName.equals("mp4")) {
			fileType = FILE_TYPE_MP3_MP4;
		} else if (extName.equals("ra") || extName.equals("ram")) {
			// "ra" and "ram" map here, while "rm" is in the OTHER list further down.
			fileType = FILE_TYPE_RM;
		} else if (extName.equals("rpm")) {
			fileType = FILE_TYPE_RMP;
		} else if (extName.equals("wav")) {
			fileType = FILE_TYPE_WAV;
		} else if (extName.equals("avi")) {
			fileType = FILE_TYPE_AVI;
		} else if (extName.equals("mpg") || extName.equals("mpeg") || extName.equals("mpe")) {
			fileType = FILE_TYPE_MPEG;
		} else if (extName.equals("mov") || extName.equals("qt")) {
			fileType = FILE_TYPE_QT;
		} else if (extName.equals("txt")) {
			fileType = FILE_TYPE_TXT;
		} else if (extName.equals("jad") || extName.equals("jar")) {
			fileType = FILE_TYPE_JAR;
		} else if (extName.equals("doc") || extName.equals("docx") || extName.equals("xls") 
				|| extName.equals("xlsx") || extName.equals("ppt") || extName.equals("pptx")
				|| extName.equals("pdf") || extName.equals("chm") || extName.equals("rar")
				|| extName.equals("zip") || extName.equals("exe") || extName.equals("msi")
				|| extName.equals("umd") || extName.equals("apk") || extName.equals("sisx")
				|| extName.equals("cab") || extName.equals("wma") || extName.equals("rm")
				|| extName.equals("asf") || extName.equals("3gp") || extName.equals("swf")
				|| extName.equals("sis") || extName.equals("fla") || extName.equals("flv")
				|| extName.equals("rmvb") || extName.equals("wmv") || extName.equals("vob") 
				|| extName.equals("dat") || extName.equals("divx")) { 
			// Listed document, archive, installer and media names get OTHER. getMimeType maps
			// OTHER to application/octet-stream.
			fileType = FILE_TYPE_OTHER;
		} else {
			return FILE_TYPE_UNKNOWN;
		}

		return fileType;
	}

	/**
	 * 根据文件类型获取MIME类型
	 * 
	 * @param contentType 文件类型常量
	 * @return MIME类型字符串
	 */
	public static String getMimeType(final int contentType) {
		// Codes with no case, namely UNKNOWN (-1), JAR and OTHER, fall to the octet-stream
		// default.
		switch (contentType) {
		case FILE_TYPE_JPEG:
			return "image/jpeg";
		case FILE_TYPE_GIF:
			return "image/gif";
		case FILE_TYPE_PNG:
			return "image/png";
		case FILE_TYPE_TIFF:
			return "image/tiff";
		case FILE_TYPE_BMP:
			return "image/x-ms-bmp";
		case FILE_TYPE_AIFF:
			return "audio/x-aiff";
		case FILE_TYPE_BASIC:
			return "audio/basic";
		case FILE_TYPE_MIDI:
			return "audio/x-midi";
		case FILE_TYPE_MP3_MP4:
			return "audio/mpeg";
		case FILE_TYPE_RM:
			return "audio/x-pn-realaudio";
		case FILE_TYPE_RMP:
			return "audio/x-pn-realaudio-plugin";
		case FILE_TYPE_WAV:
			return "audio/x-wav";
		case FILE_TYPE_AVI:
			return "video/x-msvideo";
		case FILE_TYPE_MPEG:
			return "video/mpeg";
		case FILE_TYPE_QT:
			return "video/quicktime";
		case FILE_TYPE_TXT:
			return "text/plain";
		default:
			return "application/octet-stream";
		}
	}

	/**
	 * 将字节数组转换为十六进制字符串
	 * 
	 * @param data 要转换的字节数组
	 * @param length 转换的字节长度
	 * @return 十六进制字符串表示
	 */
	public static final String toHexString(final byte[] data,
			final int length) {
		// A null array gives "". A length of zero or less gives "" as well. A length above
		// data.length throws ArrayIndexOutOfBoundsException partway through.
		if (data == null)
			return "";

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// The 0xff mask turns a negative byte such as -1 into 255, giving "FF" rather than
			// "FFFFFFFF". A one-digit result such as "A" is padded to "0A", so each byte always
			// takes two characters.
			String tempStr = Integer.toHexString(data[i] & 0xff).toUpperCase();
			if (tempStr.length() <= 1)
				hex.append('0').append(tempStr);
			else
				hex.append(tempStr);
		}

		return hex.toString();
	}

	/**
	 * 将十六进制字符串转换为字节数组
	 * 
	 * @param hexStr 十六进制字符串
	 * @return 转换后的字节数组
	 */
	public static final byte[] hexToBytes(final String hexStr) {
		// For odd lengths the byte count is rounded up, and the lone leading character becomes its
		// own byte. For "ABC", size is 2: "BC" becomes 0xBC in data[1] and "A" becomes 0x0A in
		// data[0]. Non-hex characters throw NumberFormatException, and a null string throws
		// NullPointerException.
		int len = hexStr.length();
		int size = len / 2;
		if (len % 2 != 0)
			size += 1;

		byte[] data = new byte[size];
		StringBuffer sb = new StringBuffer();
		// Pairs are taken from the right end. Writing to data[size - k - 1] fills the array from
		// the back, so the left-most digit pairs with nothing when the length is odd.
		for (int i = len - 1, k = 0; i >= 0; k++, i -= 2) {
			sb.setLength(0);

			if (i - 1 >= 0)
				sb.append(hexStr.charAt(i - 1));
			sb.append(hexStr.charAt(i));
			data[size - k - 1] = (byte) Integer.parseInt(sb.toString(), 16);
		}

		return data;
	}

	/**
	 * 获取设备的存储目录路径
	 * 
	 * @return 存储目录路径字符串
	 */
	public static String getStorageDir() {
		// Each fallback property is read only while the previous result is null or blank. If every
		// property is missing the result is null; if the last one is blank, that blank string is
		// returned.
		String storageDir = System.getProperty("fileconn.dir.memorycard");
		if (storageDir == null || storageDir.trim().equals(""))
			storageDir = System.getProperty("fileconn.dir.recordings");
		if (storageDir == null || storageDir.trim().equals(""))
			storageDir = System.getProperty("fileconn.dir.music");
		if (storageDir == null || storageDir.trim().equals(""))
			storageDir = System.getProperty("fileconn.dir.photos");
		if (storageDir == null || storageDir.trim().equals(""))
			storageDir = System.getProperty("fileconn.dir.videos");
		if (storageDir == null || storageDir.trim().equals(""))
			storageDir = System.getProperty("fileconn.dir.tones");
		return storageDir;
	}

	/**
	 * 判断字符串是否为数字
	 * 
	 * @param text 要判断的字符串
	 * @return 是数字返回true，否则返回false
	 */
	public static boolean isNumeric(final String text) {
		// A null string counts as non-numeric.
		if (text == null)
			return false;

		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Only ASCII '0' to '9' (48 to 57) pass, so "-1" and "1.5" are rejected. An empty
			// string passes, because the loop never runs.
			if (chars[i] < 48 || chars[i] > 57)
				return false;
		}

		return true;
	}

	/** 本地数字编码的映射表，键为编码ID，值为编码内容的整数表示 */
	private static Hashtable cache = null;

	/**
	 * 缓存本地数字编码
	 * 
	 * @param high 编码的高位字节
	 * @param low 编码的低位字节
	 * @param key 编码的索引键值
	 */
	public static synchronized void cacheCode(final byte high,
			final byte low, final String key) {
		// The cache is created lazily on first use. cacheCode and takeCacheCode are both static
		// synchronized methods on this class, so they share one lock.
		if (cache == null)
			cache = new Hashtable();

		// high is promoted to int with sign extension, while low is masked so it adds only 0 to
		// 255. high=0x12 with low=0x34 gives 0x1234 (4660); high=(byte)0x80 with low=0 gives
		// -32768. The stored values always fall within -32768 to 32767.
		Integer temp = new Integer(((high << 8) | (low & 0xff)));
		// The first value stored under a key wins. Later calls with the same key are ignored until
		// takeCacheCode removes the entry.
		if (cache.containsKey(key) == false)
			cache.put(key, temp);
	}

	/**
	 * 获取并移除缓存的本地数字编码
	 * 
	 * @param key 编码的索引键值
	 * @return 缓存的编码内容整数表示，未找到返回Integer.MIN_VALUE
	 */
	public static synchronized int takeCacheCode(final String key) {
		// Integer.MIN_VALUE is outside the range cacheCode can produce, so it cannot be confused
		// with a real cached code.
		if (cache == null || cache.containsKey(key) == false)
			return Integer.MIN_VALUE;

		Integer temp = (Integer) cache.get(key);
		// Removing the entry makes each code one-shot: a second take with the same key returns
		// Integer.MIN_VALUE.
		cache.remove(key);
		return temp == null ? Integer.MIN_VALUE : temp.intValue();
	}

	/**
	 * 从字节数组中读取UTF编码的字符串
	 * 
	 * @param data 包含UTF字符串的字节数组
	 * @return 解码后的字符串
	 */
	public static String readUtfBytes(final byte[] data) {
		// A null or empty array gives "" without building a stream.
		if(data == null || data.length == 0)
			return "";
		
		int tmpLen = data.length;
		// readUTF expects a two-byte big-endian length before the encoded bytes, so one is built
		// here. Only the low 16 bits of the length are kept, so an array of 70000 bytes is
		// prefixed as 4464.
		byte[] tmp = new byte[tmpLen + 2];
		tmp[0] = (byte) (tmpLen >> 8);
		tmp[1] = (byte) tmpLen;
		System.arraycopy(data, 0, tmp, 2, tmpLen);

		DataInputStream dis = toDataInputStream(tmp);
		try {
			// readUTF decodes Java's modified UTF-8. Malformed bytes throw UTFDataFormatException,
			// which lands in the catch below.
			String url = dis.readUTF();
			return url;
		} catch (Exception e) {
			// On any decode failure the original bytes are decoded with the platform default
			// charset instead, so some string is always returned.
			String url = new String(data);
			return url;
		}
	}

	/**
	 * 检查探测内存时堆的总大小是否发生变化
	 * 
	 * @return 堆的总大小发生变化返回true，否则返回false
	 */
	public static boolean hasMemoryHeadroom(int comparedFreeMemory) {
		long[] memoryInfo = null;
		// This allocates up to 1229 one-kilobyte blocks. Flag 1 means Runtime.totalMemory()
		// changed while they were held, which shows the heap grew to fit them.
		memoryInfo = probeMemory(1228);
		if (memoryInfo[0] == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * 探测设备实际可用内存
	 * 
	 * @param minSize 最小测试内存大小（Kb）
	 * @return 包含状态码和可用内存大小的数组
	 */
	private static long[] probeMemory(final int minSize) {
		// Slot 0 is set to 1 when totalMemory changed during the probe. Slot 1 holds the estimated
		// bytes reachable: memory already in use plus what the probe managed to allocate.
		long[] memArray = new long[2];
		int kbytes = 0;

		Vector vector = null;
		try {
			// The Vector is sized to minSize up front, so growing its internal array does not
			// itself eat into the memory being measured.
			vector = new Vector(minSize);
			System.gc();

			// memTemp is the heap in use before probing. It is added to the allocated kilobytes at
			// the end.
			long memBefore = Runtime.getRuntime().totalMemory();
			long memTemp = memBefore
					- Runtime.getRuntime().freeMemory();
			// The condition kbytes <= minSize allows minSize + 1 allocations; minSize=1228 tries
			// 1229 KB. An OutOfMemoryError or any other Throwable ends the loop early and keeps
			// the count so far.
			while (kbytes <= minSize) {
				try {
					vector.addElement(new byte[1024]);
					kbytes++;
				} catch (OutOfMemoryError e) {
					break;
				} catch (Throwable e) {
					break;
				}
			}

			long memAfter = Runtime.getRuntime().totalMemory();
			// Comparing totalMemory before and after detects a heap that expands on demand,
			// instead of one that is fixed at start-up.
			if (memAfter != memBefore) {
				memArray[0] = 1;
			}
			// Adding the used kilobytes from before turns the count into an estimate of total
			// reachable memory. With 800 KB in use and 1229 blocks allocated, kbytes becomes 2029.
			kbytes += (int) (memTemp / 1024L);
		} catch (OutOfMemoryError e) {
		} catch (Throwable e) {
		}

		try {
			if (vector != null) {
				// The blocks are released and gc is requested so the probe's memory can be
				// reclaimed before returning. Failures here are ignored.
				vector.removeAllElements();
				System.gc();
			}
		} catch (Throwable e) {
		}
		// The shift by 10 converts kilobytes to bytes: 2029 KB becomes 2077696.
		memArray[1] = kbytes << 10;
		return memArray;
	}

	/**
	 * 检查当前可用内存是否满足阈值要求
	 * 
	 * @return 内存足够返回true，否则返回false
	 */
	public synchronized static boolean isMemoryAvailable() {
		try {
			long freeMemory = Runtime.getRuntime().freeMemory();
			// Fast path: enough free memory right now, so the slower checks are skipped.
			if (freeMemory >= Config.freeMemoryThreshold)
				return true;

			long limitMemory;
			// Config2.memoryProbe chooses between the allocation probe and a plain gc followed by
			// a second freeMemory reading.
			if (Config2.memoryProbe == true) {
				// The threshold is given in bytes and the probe takes kilobytes, hence the
				// division by 1024. The probe's result also counts memory already in use, which
				// plain freeMemory does not.
				long[] memoryInfo = probeMemory((int) (Config.freeMemoryThreshold / 1024));
				limitMemory = memoryInfo[1];
			} else {
				System.gc();
				limitMemory = Runtime.getRuntime().freeMemory();
			}

			if (limitMemory >= Config.usableMemoryThreshold)
				return true;
			else
				return false;

		} catch (Throwable ex) {
		}

		// Any Throwable raised while checking, including an OutOfMemoryError from the probe, is
		// reported as not enough memory.
		return false;
	}

	/**
	 * 比较两个字节数组是否相同
	 * 
	 * @param a 第一个字节数组
	 * @param b 第二个字节数组
	 * @return 两个数组相同返回true，否则返回false
	 */
	public static boolean bytesEqual(byte[] a, byte[] b) {
		// Two nulls compare equal; one null against a non-null array does not.
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;

		// The same array instance is equal to itself without a scan.
		if (a == b)
			return true;

		// Arrays of different lengths differ without comparing any bytes.
		if (a.length != b.length)
			return false;

		boolean equal = true;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				equal = false;
				break;
			}
		}

		return equal;
	}

	/**
	 * 安全比较两个字符串是否相等（忽略大小写）
	 * 
	 * @param a 第一个字符串
	 * @param b 第二个字符串
	 * @return 两个字符串相等返回true，否则返回false
	 */
	public static boolean equalsNullSafe(String a, String b) {
		// Two nulls are equal. A non-null a against a null b returns false, because
		// equalsIgnoreCase(null) is false. Case is ignored, so "Jan" equals "JAN".
		if (a == null) {
			if (b == null)
				return true;
			else
				return false;
		} else {
			return a.equalsIgnoreCase(b);
		}
	}

	
	/**
	 * 将HTTP日期头部字符串解析为时间戳
	 * 
	 * @param dateString   HTTP日期头部字符串
	 * @return 解析后的时间戳，解析失败则为0
	 */
	public static long parseHttpDate(String dateString) {
		// A null or empty string, and any unparsable layout caught below, returns 0 rather than
		// throwing.
		if (dateString == null || dateString.length() <= 0)
			return 0;

		dateString = dateString.trim();

		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;

		Calendar cale = null;
		// "GMT" anywhere after the first character picks a GMT calendar. Otherwise the device's
		// default time zone is used to build the timestamp.
		if (dateString.indexOf("GMT") > 0)
			cale = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		else
			cale = Calendar.getInstance();

		int start = 0;
		int pos = 0;
		int next = 0;

		// A comma sends the string to the RFC 1123 / RFC 850 branch. Without one, the first
		// character decides between the numeric and the asctime-like layouts.
		pos = dateString.indexOf(',', start);
		if (pos < 0) {
			// Format 3 / 4: ISO 8601 or Protocol specific
			char c = dateString.charAt(start);
			// A leading digit marks either a raw millisecond value or an ISO-like date.
			if (c >= '0' && c <= '9') {
				// With no 'T' past the first character, the whole string is returned as
				// Long.parseLong. "1300000000000" returns that number, while "2011-03-05" throws
				// NumberFormatException to the caller, since nothing here catches it.
				if (dateString.indexOf('T') <= 0)
					return Long.parseLong(dateString);
				// The dotted form "yyyy.MM.ddTHH:mm:ss" needs at least 21 characters; shorter
				// strings return 0.
				if ((dateString.length() - start) < 21)
					return 0;

				// yyyy.MM.ddTHH:mm:ss format only
				pos = dateString.indexOf('.', start);
				// pos now points past the first dot. Later fields are cut between successive '.',
				// 'T' and ':' delimiters found with indexOf from pos.
				pos++;
				next = dateString.indexOf('.', pos);
				year = Integer.parseInt(dateString.substring(start, pos - 1)
						.trim());
				month = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf('T', pos);
				day = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf(':', pos);
				hour = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf(':', pos);
				minute = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				// Seconds are assumed to be exactly two digits; anything after them, such as
				// fractions or a zone, is ignored.
				next = pos + 2;
				second = Integer.parseInt(dateString.substring(pos, next).trim());
			} else { // Format 0
				// "EEE MMM dd hh:mm:ss ..." with at least 24 chars
				if (dateString.length() < 24)
					return 0;
				// For "Sun Nov 06 08:49:37 1994" the weekday is skipped. Then "Nov" gives 10, the
				// day 6, hour 8, minute 49 and second 37, and the year comes from the four
				// characters after the space that follows the seconds.
				pos = dateString.indexOf(' ', start);
				pos++;
				next = dateString.indexOf(' ', pos);
				month = monthIndex(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf(' ', pos);
				day = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf(':', pos);
				hour = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = dateString.indexOf(':', pos);
				minute = Integer.parseInt(dateString.substring(pos, next).trim());
				pos = next + 1;
				next = pos + 2;
				second = Integer.parseInt(dateString.substring(pos, next).trim());
				year = Integer.parseInt(dateString.substring(next + 1, next + 5));
			}
		} else {
			// Format 1: RFC 1123
			start = pos + 1;
			// Fewer than 18 characters after the comma is too short for "dd MMM yyyy hh:mm:ss" and
			// returns 0.
			if ((dateString.length() - start) < 18)
				return 0;

			// A hyphen after the comma selects the RFC 850 "dd-MMM-yy" block. Otherwise the date
			// parts are space-separated.
			char dateDelimit = ' ';
			if (dateString.indexOf('-', start) > 0)
				dateDelimit = '-';

			pos = dateString.indexOf(dateDelimit, start);
			// "Sunday, 06-Nov-94 08:49:37 GMT" parses to day 6, month 10 and year 94; the century
			// step below turns the year into 1994.
			if (pos > 0 && dateDelimit == '-') {
				// 'dd-MMM-yy' block
				try {
					// A NumberFormatException leaves the remaining fields at 0. A failed day stays
					// 0 and is rejected by the range check; a failure after the day still yields a
					// timestamp from the fields already read.
					day = Integer.parseInt(dateString.substring(start, pos).trim());
					pos++;
					next = dateString.indexOf('-', pos);
					month = monthIndex(dateString.substring(pos, next).trim());
					pos = next + 1;
					next = dateString.indexOf(' ', pos);
					year = Integer.parseInt(dateString.substring(pos, next).trim());

					// 'hh:mm:ss' block
					pos = next + 1;
					next = dateString.indexOf(':', pos);
					hour = Integer.parseInt(dateString.substring(pos, next).trim());
					pos = next + 1;
					next = dateString.indexOf(':', pos);
					minute = Integer.parseInt(dateString.substring(pos, next).trim());
					pos = next + 1;
					next = pos + 2;
					second = Integer.parseInt(dateString.substring(pos, next).trim());
				} catch (NumberFormatException nfe) {
				}
			} else {
				// eliminate multi-space between date block
				String dateBlock = dateString.substring(start).trim();

				// 'dd MMM yyyy' block
				pos = dateBlock.indexOf(' ');

				// "Sun, 06 Nov 1994 08:49:37 GMT" gives the block "06 Nov 1994 08:49:37 GMT". That
				// parses to day 6, month 10, year 1994 and 08:49:37, on the GMT calendar chosen
				// above.
				try {
					day = Integer.parseInt(dateBlock.substring(0, pos).trim());
					pos++;
					next = dateBlock.indexOf(dateDelimit, pos);
					month = monthIndex(dateBlock.substring(pos, next).trim());
					pos = next + 1;
					next = dateBlock.indexOf(' ', pos);
					year = Integer.parseInt(dateBlock.substring(pos, next).trim());

					// 'hh:mm:ss' block
					pos = next + 1;
					next = dateBlock.indexOf(':', pos);
					hour = Integer.parseInt(dateBlock.substring(pos, next).trim());
					pos = next + 1;
					next = dateBlock.indexOf(':', pos);
					minute = Integer.parseInt(dateBlock.substring(pos, next).trim());
					pos = next + 1;
					next = pos + 2;
					second = Integer.parseInt(dateBlock.substring(pos, next).trim());
				} catch (NumberFormatException nfe) {
				}
			}
		}

		// apply century mark to <yy> format
		if (year >= 69 && year <= 99)
			year += 1900;
		else if (year >= 0 && year <= 68)
			year += 2000;

		// sanity check the value range
		if (second < 0 || second > 59 || minute < 0 || minute > 59 || hour < 0
				|| hour > 23 || day <= 0 || day > 31 || month < 0
				|| month > 11 || year < 1970)
			return 0;

		// By this point a two-digit year has become 19yy (69 to 99) or 20yy (0 to 68), and
		// out-of-range fields or years before 1970 have already returned 0. Milliseconds are
		// cleared so the result has whole-second precision.
		cale.set(Calendar.YEAR, year);
		cale.set(Calendar.MONTH, month);
		cale.set(Calendar.DAY_OF_MONTH, day);
		cale.set(Calendar.HOUR_OF_DAY, hour);
		cale.set(Calendar.MINUTE, minute);
		cale.set(Calendar.SECOND, second);
		cale.set(Calendar.MILLISECOND, 0);

		// getTime returns milliseconds since the epoch, with the fields read in the calendar's
		// zone.
		Date date = cale.getTime();
		return date.getTime();
	}

	/**
	 * Matching ignores case. A name that matches no entry maps to 0, so an unrecognised month is
	 * treated as January rather than failing the parse.
	 */
	private static int monthIndex(String month) {
		String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May",
				"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		for (int i = 0; i <= 11; i++) {
			if (equalsNullSafe(month, months[i]))
				return i;
		}

		return 0;
	}

	/**
	 * 检查两个矩形区域是否相交
	 * 
	 * @param x1 第一个区域的左上角x坐标
	 * @param y1 第一个区域的左上角y坐标
	 * @param width1 第一个区域的宽度
	 * @param height1 第一个区域的高度
	 * @param x2 第二个区域的左上角x坐标
	 * @param y2 第二个区域的左上角y坐标
	 * @param width2 第二个区域的宽度
	 * @param height2 第二个区域的高度
	 * @return 区域相交返回true，否则返回false
	 */
	public static boolean rectsIntersect (int x1, int y1, int width1,
			int height1, int x2, int y2, int width2, int height2) {
		// a and b hold the bottom edges of the two rectangles. The temporaries c and d, and the
		// reuse of a and b, are assigned inside the test below.
		int a = y1 + height1, b = y2 + height2, c, d;
		// The rectangles are disjoint when one lies wholly above, below, left or right of the
		// other. Edges that only touch count as disjoint: (0,0,10,10) against (10,0,5,5) fails the
		// last test, since 0+10 <= 10, and returns false.
		return !(a <= y2 || b <= (c = y1) || (d = x2 + width2) <= (b = x1) || (a = x1 + width1) <= x2);
	}

	/**
	 * 获取设备支持的图片格式
	 * 
	 * @return 支持的图片格式标志位
	 */
	public static byte getSupportedImageFormats() {
		// The PNG bit is set before querying, so the result includes PNG even when Manager reports
		// nothing or throws.
		int format = 0x01; // BIT0 is PNG, BIT1 is GIF

		try {
			// A null protocol asks the Manager for content types over all protocols. Any exception
			// leaves only the bits gathered so far.
			String[] types = Manager.getSupportedContentTypes(null);
			if (types == null)
				return (byte) format;

			for (int i = 0; i < types.length; i++) {
				String type = types[i].toLowerCase();
				if (type.startsWith("image/") == false)
					continue;

				// substring(6) drops the "image/" prefix. "jpg" and "jpeg" set separate bits, so
				// callers test both 0x04 and 0x08 for JPEG.
				type = type.substring(6);
				if (type.equals("png"))
					format |= 0x01;
				else if (type.equals("gif"))
					format |= 0x02;
				else if (type.equals("jpg"))
					format |= 0x04;
				else if (type.equals("jpeg"))
					format |= 0x08;
				else if (type.equals("bmp"))
					format |= 0x10;
			}
		} catch (Exception e) {
		}

		return (byte) format;
	}

	/**
	 * 根据指定宽度和行数限制对文本进行自动换行
	 * 
	 * @param text 要换行的文本内容
	 * @param font 用于计算文本宽度的字体
	 * @param maxWidth 每行的最大宽度
	 * @param maxLines 最大行数限制，负数表示无限制
	 * @return 换行后的文本行数组，每个元素为一行的字符数组
	 */
	public static Vector wrapText(final String text, final Font font,
			final int maxWidth, int maxLines) {
		// Each element is a char[] holding one line. The newline characters themselves are never
		// copied into a line.
		Vector list = new Vector(5);
		if (text == null || text.length() == 0)
			return list;

		// A negative line limit means no limit.
		if (maxLines < 0)
			maxLines = Integer.MAX_VALUE;

		int width = 0;
		int lineStart = 0;
		char[] chars = text.toCharArray();
		
		int length = chars.length;
		int i = 0;
		// The loop stops once maxLines lines have been emitted. i then stays below length, which
		// also suppresses the last-line block below.
		for (; i < length && maxLines > 0; i++) {
			// line break (carriage return)
			if (chars[i] == '\n') {
				// A newline ends the current line at once, whatever its width. An empty line
				// between two newlines becomes a zero-length array.
				width = 0;
				char[] buffer = new char[i - lineStart];
				System.arraycopy(chars, lineStart, buffer, 0, buffer.length);
				list.addElement(buffer);
				maxLines--;
				lineStart = i + 1;
				continue;
			}

			char c = chars[i];
			// Widths are measured per character with the given font, so proportional fonts wrap
			// correctly.
			int w = font.charWidth(c);

			// if width is over then search for word-wrap, 
			// if no word-wrap then char wrap instead
			if (width + w > maxWidth && c > 32 && c < 127) {
				// When a printable ASCII char overflows, the scan walks back to the last space,
				// control or non-ASCII char after lineStart and restarts just past it. "hello
				// world" with room for eight characters overflows at 'r'; the scan finds the space
				// at 5, so "hello " is emitted and "world" starts the next line. With no break
				// point, the line splits at the overflowing character.
				for (int j = i - 1; j > lineStart; j--) {
					if (chars[j] <= 32 || chars[j] >= 127) {
						i = j + 1;
						break;
					}
				}
			}

			width += w;
			// The overflowing character is left out of the emitted line, and i-- makes the loop
			// look at it again as the first character of the next line, with width reset to 0.
			if (width > maxWidth) {
				width = 0;
				char[] buffer = new char[i - lineStart];
				System.arraycopy(chars, lineStart, buffer, 0, buffer.length);
				list.addElement(buffer);
				maxLines--;
				lineStart = i;
				i--;
				continue;
			}
		}

		// last line
		if (i == length && lineStart < length) {
			// The tail after the last break is emitted only if the loop reached the end of the
			// text.
			char[] buffer = new char[i - lineStart];
			System.arraycopy(chars, lineStart, buffer, 0, buffer.length);
			list.addElement(buffer);
		}

		return list;
	}

	/**
	 * 截断过长的文本并添加省略号
	 * 
	 * @param text 要截断的文本内容
	 * @param maxWidth 最大允许宽度
	 * @param font 用于计算文本宽度的字体
	 * @param ellipsisWidth 用于估算可容纳字符数的单字符宽度
	 * @return 截断后的文本（如果无需截断则返回原文本）
	 */
	public static String truncateText(String text, final int maxWidth,
			final Font font, byte ellipsisWidth) {
		// Null and one-character strings are returned unchanged.
		if (text == null || text.length() <= 1)
			return text;

		if(maxWidth <= 0)
			return "";
		
		// ellipsisWidth stands in for an average character width to guess how many characters
		// surely fit. maxWidth 100 with ellipsisWidth 8 gives 11. An ellipsisWidth of 0 throws
		// ArithmeticException.
		int max = maxWidth / ellipsisWidth - 1;
		if(max < 0){
			max = 0;
		}

		int limit = text.length();
		// Text no longer than the estimate is returned without measuring.
		if (limit <= max) 
			return text;

		int width = 0;
		char[] chars = text.toCharArray();
		// Measuring starts from the estimated prefix instead of from zero, which saves charsWidth
		// calls on long strings.
		width = font.charsWidth(chars, 0, max);
		int i = max - 1;

		// The prefix is grown one character at a time until chars 0..i are wider than maxWidth. If
		// the whole text fits first, it is returned unchanged.
		while (width <= maxWidth) {
			if (i >= limit - 1)
				return text;

			i++;
			width = font.charsWidth(chars, 0, i + 1);
		}

		int ellipsis = font.stringWidth("...");
		int temp = 0;
		// Characters are dropped from the end until their combined width covers "...". With a
		// 9-pixel "..." and 6-pixel characters, an overflow at i=15 drops two characters and
		// returns text.substring(0, 13) + "...". At least one character is always kept.
		while (i > 1 && ellipsis > temp) {
			i--;
			temp += font.charWidth(chars[i]);
		}

		return text.substring(0, i) + ("...");
	}

	/**
	 * 判断第一个文本是否以第二个文本开头（忽略大小写）
	 * 
	 * @param text1 第一个文本
	 * @param text2 第二个文本
	 * @return 第一个文本以第二个文本开头返回true，否则返回false
	 */
	public static boolean regionMatchesIgnoreCase(String text1, String text2) {
		// Acts as startsWith with case ignored. A null on either side gives false, and an empty
		// text2 gives true.
		if (text1 == null || text2 == null)
			return false;

		int to = 0;
		int po = 0;
		int len = text2.length();
		int max = text1.length();

		// A prefix longer than the text cannot match.
		if (0 > max - len)
			return false;

		while (--len >= 0) {
			char c1 = text1.charAt(to++);
			char c2 = text2.charAt(po++);

			if (c1 != c2) {
				// Characters that differ exactly are compared again after lower-casing, so 'A'
				// matches 'a'.
				if (Character.toLowerCase(c1) != Character.toLowerCase(c2))
					return false;
			}
		}
		return true;
	}

	/**
	 * 合并两个剪切区域，再与参考剪切区域求交
	 * 
	 * @param clip1 第一个剪切区域（可为null）
	 * @param clip2 第二个剪切区域（可为null）
	 * @param clip 参考剪切区域
	 * @param out 输出的剪切区域
	 * @return 输出的剪切区域out
	 */
	public static Rect intersectClip(Rect clip1, Rect clip2,
			Rect clip, Rect out) {
		// check clip1 and clip2 are valid or not
		if (clip1 != null
				&& rectsIntersect(
						clip1.x, clip1.y, clip1.width, clip1.height,
						clip.x, clip.y, clip.width, clip.height) == false)
			clip1 = null;

		// As with clip1 above, a clip that does not overlap the reference clip is dropped;
		// rectangles that only touch count as not overlapping.
		if (clip2 != null
				&& rectsIntersect(
						clip2.x, clip2.y, clip2.width, clip2.height,
						clip.x, clip.y, clip.width, clip.height) == false)
			clip2 = null;

		// Both survive: out becomes their bounding box. (0,0,10,10) and (20,5,10,10) give
		// (0,0,30,15).
		if (clip1 != null && clip2 != null) {
			// find the bounding area of both
			int x = clip1.x < clip2.x ? clip1.x : clip2.x;
			int y = clip1.y < clip2.y ? clip1.y : clip2.y;
			int x1 = (clip1.x + clip1.width > clip2.x + clip2.width ? clip1.x + clip1.width : clip2.x + clip2.width);
			int y1 = (clip1.y + clip1.height > clip2.y + clip2.height ? clip1.y + clip1.height : clip2.y + clip2.height);
			out.set(x, y, x1 - x, y1 - y);
		} else if (clip1 != null) {
			// Only one clip survives, so it is copied into out unchanged before the clamping step.
			out.setFrom(clip1);
		} else if (clip2 != null) {
			out.setFrom(clip2);
		}

		// check the clip is valid or not
		if (out != null) {
			// out is then clamped to the reference clip: (0,0,30,15) clamped to (5,5,10,100)
			// becomes (5,5,10,10). When both inputs were dropped, out keeps whatever it already
			// held and is clamped as is. A result that does not overlap the clip ends up with zero
			// or negative width or height.
			int x = out.x > clip.x ? out.x : clip.x;
			int y = out.y > clip.y ? out.y : clip.y;
			int x1 = (out.x + out.width < clip.x + clip.width ? out.x + out.width
					: clip.x + clip.width);
			int y1 = (out.y + out.height < clip.y + clip.height ? out.y + out.height
					: clip.y + clip.height);
			out.x = x;
			out.y = y;
			out.width = x1 - x;
			out.height = y1 - y;
		}

		return out;
	}

	/**
	 * 复制Vector数组
	 * 
	 * @param srcVector 要复制的源Vector
	 * @return 复制后的Vector数组
	 */
	public static Vector copyVector(Vector srcVector) {
		// A null source gives null.
		if (srcVector == null)
			return null;

		// The copy is shallow: the new Vector holds the same element references, so changing an
		// element object is visible through both Vectors.
		Vector toVector = new Vector(srcVector.size());
		for (int i = 0; i < srcVector.size(); i++) {
			toVector.addElement(srcVector.elementAt(i));
		}

		return toVector;
	}

	/**
	 * 读取资源文件内容
	 * <p>
	 * 
	 * @param resName 资源文件的相对路径
	 * @return 资源文件内容的字节数组，读取失败返回null
	 */
	public static byte[] readResource(final String resName) {
		// The resource is read in 128-byte chunks and collected in the ByteArrayBuilder.
		byte[] buffer = new byte[128];
		ByteArrayBuilder bb = new ByteArrayBuilder((byte) 1);

		InputStream is = null;
		try {
			is = new MediaUtil().getClass().getResourceAsStream(resName);
			int read = 0;
			do {
				// A missing resource makes getResourceAsStream return null; read then throws and
				// the catch returns null. Class.getResourceAsStream resolves names without a
				// leading '/' relative to this class's package.
				read = is.read(buffer);
				bb.write(buffer, 0, read);
			} while (read > 0);
		} catch (Exception e) {
			return null; 

		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				// has no choice but ignore
			}
		}

		// The builder holds everything read from the stream, in order.
		return bb.toByteArray();
	}

	/**
	 * 将字节数组转换为数据输入流
	 * 
	 * @param data 包含数据的字节数组
	 * @return 数据输入流对象
	 */
	public static DataInputStream toDataInputStream(byte[] data) {
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(data));
		return dis;
	}

	/** 关键字类型：空匹配 */
	public static final int KEY_NULL = 0;

	/**
	 * 查找源字符串中关键字的匹配类型
	 * 
	 * @param src 要检查的源字符串
	 * @return 匹配类型常量（精确/部分/无匹配）
	 */
	public static int findKeywordIndex(String src) {
		// The result encodes both which keyword matched and how. An exact match at index i gives
		// 3i+1 and a substring match gives 3i+2, so the index is (r-1)/3 and the kind is (r-1)%3.
		// Keyword 2 gives 7 for exact and 8 for contained; 0 stays free for KEY_NULL.
		String[] array = Config2.getKeywords();
		if (array == null || src == null)
			return KEY_NULL;

		int len = array.length;
		if (len == 0)
			return KEY_NULL;

		// Keywords are checked in array order, so an earlier keyword that is merely contained wins
		// over a later exact match.
		for (int i = 0; i < len; i++) {
			if (src.equals(array[i])) {
				// 3 is factor
				return i * 3 + 1;
			}
			if (src.indexOf(array[i]) >= 0) {
				// 3 is factor
				return i * 3 + 2;
			}
		}

		return KEY_NULL;
	}

	private static int	stringIdCounter = 0;
	public synchronized static String nextIdString()
	{
		// Pre-increment makes the first id "1". The counter is an int, so it wraps to negative
		// after Integer.MAX_VALUE calls.
		return String.valueOf(++stringIdCounter);
	}

	private static int	tokenCounter	= 0;
	public synchronized static String nextTokenString() {
		// A separate counter from nextIdString, so ids and tokens are numbered on their own and
		// can repeat each other's values.
		return String.valueOf(++tokenCounter);
	}

	public static void writeNullableUTF( final DataOutputStream out, final String str )
			throws IOException
	{
		// A boolean presence flag comes first, so readNullableUTF can return null instead of
		// reading a string that was never written.
		if( str != null )
		{
			out.writeBoolean( true );
			out.writeUTF( str );
		}
		else
		{
			out.writeBoolean( false );
		}
	}

	public static String readNullableUTF( final DataInputStream in ) throws IOException
	{
		// Must read a stream written by writeNullableUTF: a false flag gives null without reading
		// any string data.
		return in.readBoolean() ? in.readUTF() : null;
	}

	public static void writeBytes( final DataOutputStream out, final byte[] bytes )
			throws IOException
	{
		// The length prefix tells apart the three cases: n followed by n bytes, 0 for an empty
		// array, and -1 for null.
		if( bytes != null && bytes.length > 0 )
		{
			out.writeInt( bytes.length );
			out.write( bytes );
		}
		else if( bytes != null && bytes.length == 0 )
		{
			out.writeInt( 0 );
		}
		else
		{
			out.writeInt( -1 );
		}
	}

	public static byte[] readBytes( final DataInputStream in ) throws IOException
	{
		byte[] bytes = null;

		// A negative length, including the -1 written for null, gives null; 0 gives an empty
		// array. A length larger than the remaining input makes readFully throw EOFException.
		final int len = in.readInt();
		if( len > 0 )
		{
			bytes = new byte[ len ];
			in.readFully( bytes );
		}
		else if( len == 0 )
		{
			bytes = new byte[ 0 ];
		}

		return bytes;
	}

	/**
	 * Added to the time-based seed so that two calls in the same millisecond still get different
	 * seeds. It is not synchronized.
	 */
	private static int	seedCounter	= 0;

	/**
	 * 生成24位的随机数字串，参数不参与生成
	 * 
	 * @param length 未使用
	 * @param startWithCurentTime 未使用
	 * @return 随机token字符串
	 */
	public final static String randomToken( final int length, final boolean startWithCurentTime )
	{
		final StringBuffer sb = new StringBuffer();
		final Random random = new Random();
		random.setSeed( System.currentTimeMillis() + ( seedCounter++ ) );
		final int randomLength = 24;

		// The decimal text of Math.abs(nextInt()) is appended until at least 24 characters exist,
		// and setLength then cuts the result to exactly 24.
		while( sb.length() < randomLength )
		{
			sb.append( Math.abs( random.nextInt() ) );
		}
		sb.setLength( randomLength );

		return sb.toString();
	}

	public static String readUtfSlice( final byte data[], final int start, final int length )
	{
		String ret = "";
		// A null array or zero length gives "".
		if( data == null || length == 0 ) return ret;

		DataInputStream dis = null;
		try
		{
			// The same length-prefix trick as readUtfBytes, applied to the slice data[start,
			// start+length). Bad offsets or malformed bytes are swallowed, and "" is returned.
			final byte[] tmp = new byte[ length + 2 ];
			tmp[ 0 ] = (byte) ( length >> 8 );
			tmp[ 1 ] = (byte) ( length );
			System.arraycopy( data, start, tmp, 2, length );
			dis = toDataInputStream( tmp );
			ret = dis.readUTF();
		}
		catch( IOException e )
		{
		}
		catch( Exception e )
		{
		}
		finally
		{
			if( dis != null ) try
			{
				dis.close();
			}
			catch( IOException e )
			{
			}
		}
		return ret;
	}

	/**
	 * 获取指定目标key的value
	 * 
	 * @param key 目标字段名
	 * @param value 包含此字段的url
	 * @return 目标字段的value 获取失败，返回""
	 */
	public static String getQueryParam( String key, String value )
	{
		// Null or empty arguments give "", as does a key that is absent.
		if( key == null || value == null )
		{
			return "";
		}

		if( key.length() == 0 || value.length() == 0 )
		{
			return "";
		}

		int keyLen = key.length();
		boolean first = false;
		boolean next = false;
		boolean top = false;

		int startIndex = 0, endIndex = 0;
		first = value.indexOf( "?" + key + "=" ) != -1;
		next = value.indexOf( "&" + key + "=" ) != -1;
		if( first )
		{
			// Skips the '?', the key and the '=' to land on the first character of the value.
			startIndex = value.indexOf( "?" + key + "=" ) + 1 + keyLen + 1;
		}
		else if( next )
		{
			startIndex = value.indexOf( "&" + key + "=" ) + 1 + keyLen + 1;
		}
		else if( value.startsWith( key + "=" ) )
		{
			startIndex = key.length() + 1;
			top = true;
		}

		if( first == false && next == false && top == false )
		{// 不存在该字段
			return "";
		}

		// The value runs to the next '&' or to the end of the string, so "a=1#top" gives "1#top".
		endIndex = value.indexOf( '&', startIndex );

		String property;
		if( endIndex == -1 )
		{
			property = value.substring( startIndex );

		}
		else
		{
			property = value.substring( startIndex, endIndex );
		}

		return property;
	}

	/**
	 * 从URL中提取文件名
	 * 
	 * @param rawURL 要提取的URL字符串
	 * @return 提取出的文件名
	 */
	public static String extractFileName( final String rawURL )
	{
		// With no Content-Disposition header, the name comes only from the URL path.
		return resolveFileName( rawURL, null );
	}

	/**
	 * 解析得到一个可用的文件名，文件名可以从contentDisposition或者url中获得
	 * <p>
	 * 
	 * @param rawURL http url
	 * @param contentDisposition http header property
	 * @return 可用于保存本地的文件名，例如：xxx.png
	 */
	public static String resolveFileName( final String rawURL,
			final String contentDisposition )
	{
		String filename = "";
		try
		{
			// take the first "filename" parameter of Content-Disposition
			if( contentDisposition != null
					&& contentDisposition.trim().equals( "" ) == false )
			{
				final String contentDisp = contentDisposition;
				// The header is split on ';', and only the first part starting with "filename" is
				// used. For attachment; filename="report 1.pdf" this gives "report 1.pdf" before
				// sanitizing.
				String[] disArray = splitString( contentDisp, ";" );
				for( int i = 0; i < disArray.length; i++ )
				{
					String current = disArray[ i ].trim();
					if( current.startsWith( "filename" ) == true )
					{
						current = disArray[ i ].trim();
						// There must be at least one character after '='. A leading quote is
						// skipped by moving index forward, and a trailing quote is dropped by
						// ending before the last character.
						int index = current.indexOf( "=" );
						if( current.length() > ( index + 1 ) && index > 0 )
						{
							if( current.charAt( index + 1 ) == '"' )
								index++;
							final int total = current.length() - 1;
							if( current.charAt( total ) != '"' )
							{
								filename = current.substring( index + 1 );
							}
							else
							{
								filename = current.substring( index + 1, total );
							}
						}
						break;
					}
				}
			}

			if( filename != null && filename.length() != 0 )
			{
				// replace unsafe characters of the name body
				final String[] nameExtension = splitExtension( filename );
				final StringBuffer sb = new StringBuffer();
				for( int i = 0; i < nameExtension[ 0 ].length(); i++ )
				{
					final char c = nameExtension[ 0 ].charAt( i );
					// && binds tighter than ||. Characters below '0' other than ( ) - . become
					// '_', as do ':' through '@', '[' through '`', and '{' through U+00FF. "report
					// 1" becomes "report_1". Characters above 255, such as CJK text, are kept.
					if( c >= 0 && c <= 47 && c != '(' && c != ')' && c != '-'
							&& c != '.' || ( c >= 58 && c <= 64 )
							|| ( c >= 91 && c <= 96 ) || ( c >= 123 && c <= 255 ) )
					{
						sb.append( '_' );
					}
					else
					{
						sb.append( c );
					}
				}
				if( nameExtension[ 1 ] != null && nameExtension[ 1 ].length() > 0 )
				{
					sb.append( '.' ).append( nameExtension[ 1 ] );
				}

				filename = sb.toString();
			}
			else
			{
				filename = "";
			}

			// When the header gives nothing usable, or sanitizing leaves a blank name, the name is
			// taken from the URL that Dispatcher.normalizeUrl returns.
			if( filename.trim().equals( "" ) && rawURL != null
					&& rawURL.length() > 0 )
			{
				String normalURL = Dispatcher.normalizeUrl( rawURL, "http://" );
				int index = normalURL.lastIndexOf( '/' );
				if( index < 0 )
				{
					index = 0;
				}

				int quesIndex = normalURL.lastIndexOf( '?' );
				if( quesIndex < 0 )
				{
					quesIndex = normalURL.lastIndexOf( '#' );
				}

				if( quesIndex < 0 )
				{
					quesIndex = normalURL.length();
				}

				if( index + 1 <= quesIndex )
				{
					filename = normalURL.substring( index + 1, quesIndex );
				}
			}
		}catch( Throwable e ){}

		return filename;
	}

	/**
	 * Split the url's filename body and extension.
	 * 
	 * @param filename the filename without query
	 * @return array[0] filename body array[1] filename extension
	 */
	public static String[] splitExtension( final String filename )
	{
		// Element 0 is the body and element 1 the extension; neither is ever null. A null filename
		// throws NullPointerException.
		final String[] nameExtension = new String[ 2 ];

		final int index = filename.lastIndexOf( '.' );
		// Only a dot after position 0 counts, so ".profile" has no extension. "a." gives body "a"
		// and extension "".
		if( index > 0 )
		{
			nameExtension[ 0 ] = filename.substring( 0, index );
			if( ( index + 1 ) < filename.length() )
			{
				nameExtension[ 1 ] = filename.substring( index + 1 );
			}
			else
			{
				nameExtension[ 1 ] = "";
			}
		}
		else
		{
			nameExtension[ 0 ] = filename;
			nameExtension[ 1 ] = "";
		}

		return nameExtension;
	}

	/**
	 * 将字符串按UTF-8编码转换为字节数组
	 * 
	 * @param s 要编码的字符串
	 * @return 编码后的字节数组
	 */
	public static byte[] encodeUtf8(final String s) {
		if (s == null)
			return null;

		int size = s.length();
		// Four bytes per char is the most this loop can write, so the buffer never overflows and
		// is trimmed afterwards. Java chars stop at 0xFFFF, so each half of a surrogate pair is
		// encoded on its own as three bytes.
		byte[] array = new byte[size << 2];

		int pos = 0;
		char ch = 0;
		for (int i = 0; i < size; i++) {
			ch = s.charAt(i);
			if (ch < 0x80) {
				// 'A' (0x41) stays one byte. 'é' (0xE9) becomes 0xC3 0xA9, and U+4E2D becomes 0xE4
				// 0xB8 0xAD.
				array[pos++] = (byte) ch;
			} else {
				if (ch < 0x800) {
					array[pos++] = (byte) (0xc0 | ((ch >> 6) & 0x1f));
					array[pos++] = (byte) (0x80 | (ch & 0x3f));
				} else {
					if (ch < 0x10000) {
						array[pos++] = (byte) (0xe0 | ((ch >> 12) & 0xf));
						array[pos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
						array[pos++] = (byte) (0x80 | (ch & 0x3f));
					} else {
						if (ch < 0x200000) {
							array[pos++] = (byte) (0xf0 | ((ch >> 18) & 0x7));
							array[pos++] = (byte) (0x80 | ((ch >> 12) & 0x3f));
							array[pos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
							array[pos++] = (byte) (0x80 | (ch & 0x3f));
						}

					}
				}
			}
		}

		// Copies only the pos bytes actually written.
		byte[] newArray = new byte[pos];
		for (int i = 0; i < pos; i++)
			newArray[i] = array[i];

		return newArray;
	}

	/**
	 * 将字节其数组转化为16进制的字符串表示
	 * 
	 * @param data 要转化的字节数组
	 * @return 16进制的字符串表示
	 */
	public static String bytesToHex( byte[] data )
	{
		// Same output as toHexString(data, data.length), but a null array throws
		// NullPointerException instead of returning "".
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < data.length; i++ )
		{
			byte by = (byte) data[ i ];
			final StringBuffer sb2 = sb;
			final String tempStr = Integer.toHexString( by & 0xff )
					.toUpperCase();
			if( tempStr.length() <= 1 )
				sb2.append( '0' ).append( tempStr );
			else
				sb2.append( tempStr );
		}
		return sb.toString();
	}	
	/**
	 * 将字符串分割成若干字符串片段
	 * 
	 * @param sp 要分割的字符串
	 * @param splitter 分割符字符串
	 * @return 分割后的字符串数组
	 */
	public static String[] splitString( final String sp,
			final String splitter )
	{
		// The splitter is matched as a literal string, not a pattern. Empty pieces are kept:
		// "a;;b;" split on ";" gives "a", "", "b", "". A string without the splitter gives a
		// single element.
		final Vector list = new Vector();
		int index = 0;
		int current = 0;
		while( ( current = sp.indexOf( splitter, index ) ) != -1 )
		{
			list.addElement( sp.substring( index, current ) );
			index = current + splitter.length();
		}
		list.addElement( sp.substring( index, sp.length() ) );
		
		String[] ret = new String[ list.size() ];
		for( int i = 0; i < ret.length; i++ )
		{
			ret[ i ] = (String) list.elementAt( i );
		}
		return ret;
	}

	/**
	 * 将long值的低4字节写入字节数组开头
	 * 
	 * @param key 目标字节数组
	 * @param offset 未使用
	 * @param value 要写入的long值
	 */
	public static void putLong(final byte[] key, final int offset, final long value)
	{
		// Writes the low 32 bits of value big-endian into key[0..3]. 0x100000001L gives 00 00 00
		// 01.
		key[0] = (byte) (value >> 24);
		key[1] = (byte) (value >> 16);
		key[2] = (byte) (value >> 8);
		key[3] = (byte) (value);
	}

	/**
	 * 将源字节数组的内容复制到目标字节数组下标4处
	 * 
	 * @param key 目标字节数组
	 * @param offset 未使用
	 * @param data 要复制的源字节数组
	 * @param size 要复制的字节数量
	 */
	public static void copyAtOffset4(final byte[] key, final int offset, final byte[] data, final int size)
	{
		// The data lands at key[4], right after the four bytes putLong writes. key must hold at
		// least 4 + size bytes.
		System.arraycopy(data, 0, key, 4, size);
	}

	/**
	 * 查找整数在整数数组中的索引位置
	 * 
	 * @param input 要查找的整数
	 * @param array 要搜索的整数数组
	 * @return 元素在数组中的索引，未找到返回-1
	 */
	public static int indexOfInt(final int input, final int[] array)
	{
		// Returns the first matching index; a null array throws NullPointerException.
		for (int i = 0; i < array.length; i++)
		{
			if (input == array[i])
				return i;
		}

		return -1;
	}

	/**
	 * 从字节数组中读取整数值
	 * 
	 * @param data 包含整数数据的字节数组
	 * @param start 读取的起始偏移量
	 * @return 从字节数组中读取的整数值
	 */
	public static int readInt(final byte[] data, final int start)
	{
		// Reads four big-endian bytes, the inverse of intToBytes; {0,0,1,0} gives 256. Masking
		// stops sign extension, and '+' acts like OR because the shifted fields do not overlap.
		return ((data[start] & 0xff) << 24)
				+ ((data[start + 1] & 0xff) << 16)
				+ ((data[start + 2] & 0xff) << 8)
				+ (data[start + 3] & 0xff);
	}

	private static int idSequence = 1;
	/**
	 * 生成唯一的序列ID
	 * 
	 * @return 新的唯一序列ID
	 */
	public synchronized static int nextId(){
		// Post-increment: the first call returns 1.
		return idSequence++;
	}
	
	/**
	 * 根据亮度百分比缩放颜色的三个通道值
	 * 
	 * @param color 包含RGB值的颜色整数，格式为RGB
	 * @param percent 亮度百分比，1-10
	 * @return 亮度调整后的颜色整数值
	 */
	public static int scaleColor( final int color, final byte percent )
	{
		int temColor;
		// percent is in tenths, and 10 returns the color untouched. 0xFF806040 at 5 gives
		// 0xFF403020: each channel is halved with integer division and alpha is kept. Values from
		// 0 to 10 keep every channel within 0 to 255.
		if( percent == 10 ) // 100%
		{
			temColor = color;
		}
		else
		{
			final int blue = color & 0xFF;
			final int green = ( color >> 8 ) & 0xFF; 
			final int red = ( color >> 16 ) & 0xFF; 
			
			temColor = ( ( red ) * percent / 10 ) << 16
					| ( ( green ) * percent / 10 ) << 8
					| ( blue ) * percent / 10
					| ( color & 0xFF000000 );
		}
		
		return temColor;
	}
	
	/**
	 * 批量缩放颜色数组的亮度
	 * 
	 * @param colors 要处理的颜色整数数组
	 * @param percent 亮度百分比，1-10
	 * @return 亮度调整后的颜色数组
	 */
	public static int[] scaleColors( final int[] colors, final byte percent )
	{
		int[] ret;
		if( percent == 10 ) // 100%
		{
			// At 100% the same array is returned, so the caller shares it with the input. Any
			// other percent gives a new array.
			ret = colors;
		}
		else
		{
			ret = new int[colors.length];
			for( int i = 0; i < colors.length; i++ )
			{
				ret[i] = scaleColor( colors[i], percent );
			}
		}
		
		return ret;
	}	

	/**
	 * 规范化电话号码格式
	 * 
	 * @param raw 原始的电话号码字符串
	 * @return 规范化后的电话号码字符串，无效返回null
	 */
	public static String normalizePhoneNumber( final String raw )
	{
		// Length is checked on the raw input, 3 to 30 characters, before separators are removed.
		if( raw == null || raw.length() < 3 || raw.length() > 30 )
			return null;

		final int len = raw.length();
		final StringBuffer sb = new StringBuffer( len );
		for( int i = 0; i < len; i++ )
		{
			final char c = raw.charAt( i );
			// Digits are kept. Space, '+', '-', parentheses and '/' are dropped, and anything else
			// rejects the whole number. "+86 (10) 1234-5678" gives "861012345678". Input of
			// separators only gives "".
			if( c >= '0' && c <= '9' )
				sb.append( c );
			else if( c != ' ' && c != '+' && c != '-' && c != '(' && c != ')' && c != '/' )
				return null;
		}

		return sb.toString();
	}

	/**
	 * 获取图形上下文的当前剪切区域
	 * 
	 * @param g 图形上下文
	 * @return 当前剪切区域的Rect对象
	 */
	public static Rect getClipRect( final Graphics g )
	{
		// Allocates a new Rect on each call; readClipInto fills an existing one instead.
		return new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}

	public static void readClipInto( final Graphics g, final Rect dest )
	{
		dest.set( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}

	public static void applyClip( final Rect rect, final Graphics g )
	{
		// Restores a clip saved with getClipRect or readClipInto.
		g.setClip( rect.x, rect.y, rect.width, rect.height );
	}

	public static String formatDateTime( final long time )
	{
		final Date date = new Date( time );
		// Always uses a fixed UTC+8 zone, whatever the device's zone. The output is "MM-dd HH:mm";
		// time 0 gives "01-01 08:00".
		final Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT+08:00" ) );
		cal.setTime( date );

		final StringBuffer sb = new StringBuffer();
		appendTwoDigits( sb, cal.get( Calendar.MONTH ) + 1 );
		sb.append( "-" );
		appendTwoDigits( sb, cal.get( Calendar.DAY_OF_MONTH ) );
		sb.append( ' ' );
		appendTwoDigits( sb, cal.get( Calendar.HOUR_OF_DAY ) );
		sb.append( ':' );
		appendTwoDigits( sb, cal.get( Calendar.MINUTE ) );

		return sb.toString();
	}

	/**
	 * 格式化时间戳为小时和分钟的时间字符串
	 * 
	 * @param time 毫秒级时间戳
	 * @return 格式化后的时间字符串，格式为HH:mm
	 */
	public static String formatTime( final long time )
	{
		// Same fixed UTC+8 zone as formatDateTime; time 0 gives "08:00".
		final Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT+08:00" ) );
		final Date date = new Date( time );
		final StringBuffer sb = new StringBuffer( 13 );

		cal.setTime( date );
		final int hour = cal.get( Calendar.HOUR_OF_DAY );
		final int min = cal.get( Calendar.MINUTE );

		appendTwoDigits( sb, hour );
		sb.append( ':' );
		appendTwoDigits( sb, min ) ;

		return sb.toString();
	}

	private static void appendTwoDigits( final StringBuffer sb, final int num )
	{
		// Pads values below 10 with a leading zero, so 5 gives "05".
		if( num < 10 )
		{
			sb.append( 0 );
		}
		sb.append( num );

	}
	
	/**
	 * 检查addicted所在主机的Cookie中是否包含MSID
	 * 
	 * @param url 需与addicted同主机的URL字符串，可为null
	 * @param addicted 取其主机Cookie的URL字符串
	 * @return 是否包含有效的MSID Cookie
	 */
	public static boolean hasMsidCookie( final String url, String addicted )
	{
		// A null addicted gives false. A null url skips the host comparison.
		if(addicted == null)
			return false;

		String addictedHost = Dispatcher.getHost(addicted);
		if(url != null && !addictedHost.equalsIgnoreCase(Dispatcher.getHost(url)))
			return false;

		CookieManager cm = CookieManager.getInstance();
		Hashtable cookies = cm.getCookies("http://" + addictedHost);
		// Only the cookie named QCookie is checked, and "msid=" is searched for after
		// lower-casing, so "MSID=" also matches.
		String qcookie = (String) cookies.get("QCookie");
		if (qcookie != null && qcookie.toLowerCase().indexOf("msid=") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 安全地加载图片资源，不会抛出异常
	 * 
	 * @param res 图片资源的路径
	 * @return 加载的图片对象，失败则返回null
	 */
	public static Image loadImageSafe( final String res )
	{
		Image image = null;
		try
		{
			// Only IOException is caught and turned into null.
			image = Image.createImage( res );
		}
		catch( IOException e )
		{
		}

		return image;
	}

	/**
	 * 加载图片并截取其(24,0)处12x12的区域
	 * 
	 * @param res 图片资源的路径
	 * @param thumbWidth 未使用
	 * @param thumbHeight 未使用
	 * @param offX 未使用
	 * @param offY 未使用
	 * @return 截取的图片对象，加载失败返回null
	 */
	public static Image loadThumbnail( final String res,
			final int thumbWidth, final int thumbHeight, final int offX, final int offY )
	{
		Image thumb = null;
		Image big = loadImageSafe( res );
		if( big != null )
		{
			// Crops a fixed 12x12 area at (24,0) with transform 0, so the source image must be at
			// least 36 pixels wide and 12 high.
			thumb = Image.createImage( big, 24, 0, 12, 12, 0);
		}

		return thumb;
	}

	/**
	 * 获取包含快捷键标签的菜单项完整描述
	 * 
	 * @param menuCap 菜单标题的标签ID
	 * @param key 快捷键的键码
	 * @return 包含快捷键的菜单项完整描述
	 */
	public static String getKeyLabel( short menuCap, int key )
	{
		// The caption comes from Menu.getCaption. A key char of 255 from Fonts.getKeyChar leaves
		// the caption without the "[c键]" suffix.
		StringBuffer sb = new StringBuffer(Menu.getCaption(menuCap));
		final char c = Fonts.getKeyChar( key );
		if( c != 255 )
		{
			sb.append( '[' ).append( c ).append( "键]" );
		}

		return sb.toString();
	}

	/**
	 * 将字符串按照UTF-8格式编码为字节数组
	 * 
	 * @param string 要编码的字符串
	 * @return 编码后的UTF-8字节数组，输入为null时返回null
	 */
	public static byte[] encodeUtf8Bytes(final String string)
	{
		// Produces the same bytes as encodeUtf8, with the branches written as a flat else-if
		// chain.
		if (string == null)
			return null;

		int size = string.length();
		byte[] ret = new byte[size << 2];
		int point = 0;
		char c = 0;
		for (int i = 0; i < size; i++)
		{
			c = string.charAt(i);

			if (c < 0x80)
			{
				ret[point++] = (byte) c;
			}
			else if (c < 0x0800)
			{
				ret[point++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
				ret[point++] = (byte) (0x80 | (c & 0x3f));
			}
			else if (c < 0x010000)
			{
				ret[point++] = (byte) (0xe0 | ((c >> 12) & 0xf));
				ret[point++] = (byte) (0x80 | ((c >> 6) & 0x3f));
				ret[point++] = (byte) (0x80 | (c & 0x3f));
			}
			else if (c < 0x200000)
			{
				ret[point++] = (byte) (0xf0 | ((c >> 18) & 0x7));
				ret[point++] = (byte) (0x80 | ((c >> 12) & 0x3f));
				ret[point++] = (byte) (0x80 | ((c >> 6) & 0x3f));
				ret[point++] = (byte) (0x80 | (c & 0x3f));
			}
		}

		// delete the meaningless item in the end
		byte[] retu = new byte[point];
		for (int i = 0; i < point; i++)
			retu[i] = ret[i];

		return retu;
	}

	/**
	 * Type codes returned by detectImageType. IMG_NULL covers null or unreadable input, and
	 * IMG_UNKNOWN covers bytes that match no signature but still decode as an image.
	 */
	private static final int IMG_NULL = -1;
	
	private static final int IMG_UNKNOWN = 0;

	/** PNG图片 */
	public static final int IMG_PNG = 1;

	/** GIF图片 */
	public static final int IMG_GIF = 2;

	/** JPG图片 */
	private static final int IMG_JPG = 3;

	private static final int IMG_BMP = 4;

	private static final int IMG_WBMP = 5;

	private static int detectImageType( final byte[] bytes )
	{
		// Stays IMG_NULL unless one of the checks below succeeds.
		int type = IMG_NULL;
		// 根据图片数据头部判断图片类型。
		if( bytes == null ) return type;
		try
		{
			// The first eight bytes must all match this fixed signature to select IMG_PNG. An
			// array too short for any check throws ArrayIndexOutOfBoundsException, which is
			// caught, and IMG_NULL is returned.
			if( ( bytes[ 0 ] & 0xff ) == 137 && ( bytes[ 1 ] & 0xff ) == 80
					&& ( bytes[ 2 ] & 0xff ) == 78 && ( bytes[ 3 ] & 0xff ) == 71
					&& ( bytes[ 4 ] & 0xff ) == 13 && ( bytes[ 5 ] & 0xff ) == 10
					&& ( bytes[ 6 ] & 0xff ) == 26 && ( bytes[ 7 ] & 0xff ) == 10 )
			{
				type = IMG_PNG;
			}
			else if( bytes[ 0 ] == 71 && bytes[ 1 ] == 73 && bytes[ 2 ] == 70 )
			{
				// A fixed three-byte prefix selects IMG_GIF.
				type = IMG_GIF;
			}
			else if( ( bytes[ 0 ] & 0xff ) == 255 && ( bytes[ 1 ] & 0xff ) == 216 )
			{
				// A fixed two-byte prefix selects IMG_JPG.
				type = IMG_JPG;
			}
			else if( (bytes[0] == 'B' && bytes[1] == 'M') 
				|| (bytes[0] == 'B' && bytes[1] == 'A') 
				|| (bytes[0] == 'C' && bytes[1] == 'I') 
				|| (bytes[0] == 'C' && bytes[1] == 'P') 
				|| (bytes[0] == 'I' && bytes[1] == 'C') 
				|| (bytes[0] == 'P' && bytes[1] == 'T'))
			{
				// Any of the listed two-letter tags selects IMG_BMP.
				type = IMG_BMP;
			}
			else if( bytes[ 0 ] == 0 && bytes[ 1 ] == 0 && bytes.length > 4 )
			{
				// Two leading zero bytes with more than four bytes in all select IMG_WBMP.
				type = IMG_WBMP;
			}
			else
			{
				Image img = null;
				// As a last resort the bytes are decoded. Success gives IMG_UNKNOWN; a decode
				// failure throws, the catch swallows it, and IMG_NULL is kept.
				img = Image.createImage( bytes, 0, bytes.length );
				if( img != null )
				{
					type = IMG_UNKNOWN;
				}
			}
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
		}
		catch( Throwable e )
		{
		}
		return type;
	}
	
	public static String imageExtension( final byte[] data )
	{
		if( data == null ) return null;

		String ext = ".png";

		// IMG_WBMP and IMG_NULL have no case and keep the ".png" default, so any non-null input
		// gets an extension.
		switch (detectImageType(data))
		{
			case IMG_UNKNOWN:
			case IMG_PNG:
				ext = ".png";
				break;
			case IMG_JPG:
				ext = ".jpg";
				break;
			case IMG_GIF:
				ext = ".gif";
				break;
			case IMG_BMP:
				ext = ".bmp";
				break;
		}

		return ext;
	}

	public static byte[] getUtf8Bytes( final String text )
	{
		if( text == null || text.length() == 0 )
		{
			return null;
		}

		byte[] bytes;

		try
		{
			// If the UTF-8 charset throws or yields nothing, the platform default encoding is used
			// instead. Null or empty text gives null.
			bytes = text.getBytes( "UTF-8" );
			if( bytes.length == 0 )
			{
				bytes = text.getBytes();
			}
		}
		catch( Exception e )
		{
			bytes = text.getBytes();
		}

		return bytes;
	}
	public static String shortenText( final String text, final Font font, final int maxWidth )
	{
		if( text == null )
		{
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		char[] strChar = text.toCharArray();
		int count = 0;
		// Text that fits is returned whole. Otherwise a prefix is kept, with room reserved for
		// "...", the first character and a domain suffix of ".com.cn", ".cn" or ".com", chosen by
		// how the text ends.
		if( font.stringWidth( text ) > maxWidth )
		{
			int moreThanOne = font.stringWidth( "..." );
			moreThanOne += font.charWidth( strChar[ 0 ] );
			if( text.endsWith( "com.cn" ) == true )
			{
				// Characters are appended while the running width stays below maxWidth minus the
				// reserved suffix width. Each loop measures the next character before the test.
				while( moreThanOne < maxWidth
						- font.stringWidth( ".com.cn" ) )
				{
					buffer.append( strChar[ count ] );
					count++;
					moreThanOne += font.charWidth( strChar[ count ] );
				}
			}
			else if( text.endsWith( ".cn" ) == true )
			{
				while( moreThanOne < maxWidth - font.stringWidth( ".cn" ) )
				{
					buffer.append( strChar[ count ] );
					count++;
					moreThanOne += font.charWidth( strChar[ count ] );
				}
			}
			else
			{
				while( moreThanOne < maxWidth - font.stringWidth( ".com" ) )
				{
					buffer.append( strChar[ count ] );
					count++;
					moreThanOne += font.charWidth( strChar[ count ] );
				}
			}

			// The tail starts at the last dot, or 7 characters from the end for "com.cn" names.
			// With width 1 per character, maxWidth 10 and "abcdefghijkl.com", the prefix is "ab"
			// and the result is "ab" + "..." + ".com".
			int pre = text.lastIndexOf( '.' );
			if( text.endsWith( "com.cn" ) == true )
			{
				pre = text.length() - 7;
			}
			if( pre != -1 )
			{
				if( text.endsWith( "com.cn" ) == true )
				{
					if( font.stringWidth( text.substring( pre ) ) <= font
							.stringWidth( ".com.cn" ) )
					{
						buffer.append( "..." );
						buffer.append( text.substring( pre ) );
					}
				}
				else
				{
					if( font.stringWidth( text.substring( pre ) ) <= font
							.stringWidth( ".com" ) )
					{
						buffer.append( "..." );
						buffer.append( text.substring( pre ) );
					}
					else
					{
						// A tail wider than ".com" is cut to its first three characters and
						// followed by "...". For "com.cn" names, a wide tail appends nothing after
						// the prefix.
						buffer.append( text.substring( pre ).substring( 0, 3 ) );
						buffer.append( "..." );
					}
				}
			}
			else
			{
				// With no dot at all, the prefix ends with a plain "...".
				buffer.append( "..." );
			}
		}
		else
		{
			buffer.append( strChar );
		}

		return buffer.toString();
	}
	
	/** A 32-bit FNV-1a digest of data as 8 hex digits, e.g. to name a snapshot by its content. */
	public static String digest(final byte[] data) {
		// The FNV-1a offset basis. int multiplication wraps modulo 2^32 as the algorithm requires,
		// and empty data gives "811C9DC5".
		int h = 0x811C9DC5;
		for (int i = 0; i < data.length; i++) {
			// XOR with the byte, masked to 0 to 255, then multiply by the FNV prime.
			h = (h ^ (data[i] & 0xff)) * 0x01000193;
		}
		// The hash goes through intToBytes in big-endian order, then toHexString gives 8 uppercase
		// hex digits.
		return toHexString(intToBytes(h), 4);
	}

	public static byte[] intToBytes(final int value) {
		byte[] byteArray = new byte[4];
		// The 0xff mask makes >> and >>> give the same byte here.
		byteArray[0] = (byte) (value >> 24 & 0xff);
		byteArray[1] = (byte) (value >>> 16 & 0xff);
		byteArray[2] = (byte) (value >>> 8 & 0xff);
		byteArray[3] = (byte) (value & 0xff);
		return byteArray;
	}
	
	public static double powInt(double n, int m) {
		// A negative exponent inverts the base: powInt(2, -3) gives 0.125. A zero base with a
		// negative exponent gives Infinity, and m = 0 gives 1.
		if (m < 0) {
			n = 1 / n;
			m = -m;
		}
		double result = 1;
		for (int i = 1; i <= m; i++)
			result = result * n;
		return result;
	}
	
	/**
	 * 将short类型值编码为变长字节数组
	 * 
	 * @param iInt short类型的整数值
	 * @return 变长编码的字节数组
	 */
	private static byte[] encodeShortVar( short iInt )
	{
		final byte[] ret;
		// Values up to 127 take one byte. Larger ones take two: a first byte with the high bit set
		// holding the bits from 7 up, then the low 7 bits. 300 becomes 0x82 0x2C. Negative shorts
		// take the one-byte branch and keep only their low byte.
		if( iInt > 127 )
		{
			ret = new byte[ 2 ];
			ret[ 0 ] = (byte) ( ( iInt >> 7 ) | 0x80 );
			ret[ 1 ] = (byte) ( iInt & 0x7F );
		}
		else
		{
			ret = new byte[ 1 ];
			ret[ 0 ] = (byte) iInt;
		}
		
		return ret;
	}	
	
	/**
	 * 将正整型转换为在目标平台下能成功还原的字节流
	 * 
	 * @param iInt int类型的整数值
	 * @return 变长编码的字节数组
	 */
	private static byte[] encodeIntVar( int iInt )
	{
		final byte[] ret;
		// Values up to 127 take one byte. Larger ones become a 255 marker followed by four
		// big-endian bytes, so 200 becomes FF 00 00 00 C8.
		if( iInt > 127 )
		{
			ret = new byte[ 5 ];
			ret[ 0 ] = (byte) 255;
			ret[ 4 ] = (byte) ( ( 0xff & iInt ) >> 0 );
			ret[ 3 ] = (byte) ( ( 0xff00 & iInt ) >> 8 );
			ret[ 2 ] = (byte) ( ( 0xff0000 & iInt ) >> 16 );
			ret[ 1 ] = (byte) ( ( 0xff000000 & iInt ) >> 24 );
		}
		else
		{
			ret = new byte[ 1 ];
			ret[ 0 ] = (byte) iInt;
		}
		return ret;
	}
	
	/**
	 * 将元素表序列化为二进制格式，并把子元素引用到的图片资源收集到vectorTable
	 * 
	 * @param elementTable 存储元素Vector的Hashtable
	 * @param vectorTable 收集到的图片资源表，键为图片地址
	 * @param relatedHeavyVoucher 可供查找的图片资源表，键为图片地址
	 * @return 序列化后的字节数组
	 */
	public static byte[] serializeTable( final Hashtable elementTable, final Hashtable vectorTable, final Hashtable relatedHeavyVoucher )
	{
		final ByteArrayBuilder rootDataB = new ByteArrayBuilder((byte) 1);
		// A fixed 12-byte record written after every element.
		byte[] textRecord = new byte[]{84,81,66,76,0,1,33,4,0,0,0,0};
		
		// Only the Vector values are walked; keys are not written. Hashtable enumeration order is
		// unspecified, so element groups may come out in any order.
		Enumeration elements = elementTable.elements();
		
		while( elements.hasMoreElements() )
		{
			Vector elm = (Vector)elements.nextElement();
			for( int j = 0; j < elm.size(); j++ )
			{
				Element mainElment = ( (Element) elm.elementAt( j ) );
				
				final ByteArrayBuilder mainBuilder = new ByteArrayBuilder((byte) 1);
				// Each element record has its type byte, then x, y, width and height
				// short-encoded, then its raw bytes source.data[offset, offset+length).
				mainBuilder.write( (byte)mainElment.type );
				
				mainBuilder.write( encodeShortVar( (short) mainElment.x ) );
				mainBuilder.write( encodeShortVar( (short) mainElment.y ) );
				mainBuilder.write( encodeShortVar( (short) mainElment.width ) );
				mainBuilder.write( encodeShortVar( (short) mainElment.height ) );
				
				mainBuilder.write( mainElment.source.data, mainElment.offset, mainElment.length );
				// The size is taken before any children are appended, and minus 1 leaves out the
				// type byte. It therefore covers only this element's own geometry and data.
				byte[] tmpSize = encodeIntVar( mainBuilder.size() - 1 );
				mainBuilder.write( tmpSize, 1 );
				
				// Children use the same record layout and are nested inside the parent's buffer
				// after its size field. Only one level is written; grandchildren are not walked.
				if( mainElment.children != null )
				{
					for( int i = 0; i < mainElment.children.length; i++ )
					{
						Element childEle = mainElment.children[ i ];
						
						ByteArrayBuilder childBuilder = new ByteArrayBuilder((byte) 1);
						childBuilder.write( (byte)childEle.type );
	
						// type 36 carries an image address under attribute 148
						if( childEle.type == 36 )
						{
							// An image address found in relatedHeavyVoucher has its entry copied
							// into vectorTable under the same key. Addresses not found there are
							// skipped.
							String src = childEle.getString( (short) 148 );
							
							if( relatedHeavyVoucher.containsKey( src ) )
							{
								vectorTable.put( src, relatedHeavyVoucher.get( src ) );
							}
							
						}
						
						childBuilder.write( encodeShortVar( (short) childEle.x ) );
						childBuilder.write( encodeShortVar( (short) childEle.y ) );
						childBuilder.write( encodeShortVar( (short) childEle.width ) );
						childBuilder.write( encodeShortVar( (short) childEle.height ) );
						
						childBuilder.write( childEle.source.data, childEle.offset,  childEle.length );
						final byte[] tmpSizeChild =encodeIntVar( childBuilder.size() - 1 );
						childBuilder.write( tmpSizeChild, 1 );
						// The finished child record is appended to the parent record as is.
						final byte[] childBuilderBytes = childBuilder.toByteArray();
						mainBuilder.write( childBuilderBytes, 0 ,  childBuilderBytes.length );						

					}
				}
				
				final byte[] mainBuilderBytes = mainBuilder.toByteArray();
				rootDataB.write( mainBuilderBytes, 0, mainBuilderBytes.length );
				
				
				
			}
		}
		
		// The fixed record is written once, after all element records.
		rootDataB.write( textRecord, 0 );
		return rootDataB.toByteArray();
	}
	
	
	/**
	 * 将Hashtable序列化为字节数组
	 * 
	 * @param table 要序列化的Hashtable
	 * @return 序列化后的字节数组
	 */
	public static byte[] serializeHashtable(Hashtable table) {
		byte[] data = null;
		ByteBuffer buffer = new ByteBuffer();
		// A null or empty table gives null, never an empty array.
		if (table == null || table.size() == 0)
			return null;
		try {
			// Any exception from writeTable is swallowed, and null is returned.
			buffer.writeTable(table, 0);
			data = buffer.toByteArray();
		} catch (Exception ex) {
				
		}
		return data;
	}	
	
	
	/**
	 * 将字节数组反序列化为Hashtable对象
	 * 
	 * @param data 要反序列化的字节数组
	 * @return 反序列化得到的Hashtable对象
	 */
	public static Hashtable deserializeHashtable(byte[] data, boolean isKeyNumber)
	{
		// The table starts with one placeholder entry holding an empty array. Its key is Integer 0
		// or an empty String, depending on isKeyNumber, and this table is passed to readTable as
		// the starting table.
		Hashtable table = new Hashtable();
		byte[] nullArr = new byte[0];
		if (isKeyNumber == true) {
			table.put(new Integer(0), nullArr);
		} else {
			table.put(new String(), nullArr);
		}
		
		if (data != null) {
			ByteBuffer buffer = new ByteBuffer(data, 0);
			try {
				// If readTable throws IOException, the seeded placeholder table is returned
				// instead of null. Null data gives null.
				table = buffer.readTable(table, 0, false);
			} catch (IOException ex) {
			}
		} else {
			table = null;
		}
		return table;
	}

}
