package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class CookieManager {
	public static BrowserController controller;
	public static RecordStore recordStore = null;
	
	public Hashtable domainEntries;
	private static CookieManager instance;
	/**
	 * Used to store the data in-memory structures to be saved in the RMS
	 */
	private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	/**
	 * Used to store the data in-memory structures to be saved in the RMS
	 */
	private DataOutputStream bufferOut = new DataOutputStream(byteBuffer);
	private boolean dirty = true;

	/**
	 * Get a previously instantiated singleton CookieManager
	 */
	public static CookieManager getInstance() {
		if (instance == null) {
			instance = new CookieManager();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private CookieManager() {
		init();
	}

	private void init() {
		if (domainEntries == null) {
			domainEntries = new Hashtable();
		}
		load();
	}

	/**
	 * Appends filtered list of cookies in vCookies to toBuff, removing expired
	 * cookies from vCookies
	 * 
	 * @param toBuff
	 * @param vCookies
	 * @param host
	 */
	private void appendCookies(StringBuffer toBuff, Vector vCookies, String host) {
		if (vCookies != null) {
			for (int i = 0; i < vCookies.size(); i++) {
				String[] cookie = (String[]) vCookies.elementAt(i);
				boolean expired = isExpired(cookie);
				if (expired) {
					vCookies.removeElementAt(i);
					i--;
				} else if (cookie[4] == null || host == null
						|| host.indexOf(cookie[4]) >= 0) {
					toBuff.append(cookie[0]).append("=").append(cookie[1])
							.append("; ");
				}
			}
		}
	}

	/**
	 * Get the key,value string pairs to be used when sending this domain/host a
	 * request. Searches the domain backwards until it reaches the last two
	 * labels of the host (e.g., www.host.com, .host.com)
	 * 
	 * @param sDomain
	 * @return the cookie Hashtable
	 */
	public synchronized Hashtable getCookies(String sDomain) {
		Hashtable hCookies = new Hashtable();
		if (!isAllowedHost(sDomain)) {
			return hCookies;
		}
		StringBuffer sbDomain = new StringBuffer(30);
		StringBuffer sbSessionCookies = new StringBuffer();
		StringBuffer sbSessionQcookies = new StringBuffer();
		try {
			String[] sFurl = Dispatcher.splitDomain(sDomain);
			if (sFurl == null)
				return hCookies;
			String sHost = sFurl[1];
			String filePath = sFurl[2];
			String[] parts = null;
			int len = 0;
			boolean isIpAddress = Dispatcher.isIpAddress(sHost);
			if (!isIpAddress) {
				parts = MediaUtil.splitString(sHost,".");
				len = parts.length;
			}
			for (int i = 0;;) {
				String curDomain;
				if (isIpAddress)
					curDomain = sHost;
				else {
					sbDomain.setLength(0);
					if (i > 0 || (i == 0 && len == 2))// with two fields,
														// prefix with '.'
						sbDomain.append('.');
					for (int x = i; x < len; x++) {
						sbDomain.append(parts[x]).append('.');
					}
					// delete trailing '.'
					sbDomain.deleteCharAt(sbDomain.length() - 1);
					curDomain = sbDomain.toString();
				}
				if (domainEntries.containsKey(curDomain)) {
					Object[] oDomainEntry = (Object[]) domainEntries
							.get(curDomain);
					// get the list of session cookies
					appendCookies(sbSessionCookies, (Vector) oDomainEntry[1],
							filePath);

					appendCookies(sbSessionQcookies, (Vector) oDomainEntry[2],
							filePath);
				}
				if (isIpAddress || i++ >= len - 2)
					break;
			}
			if (Config2.cookiesEnabled && sbSessionCookies.length() > 0) {
				// delete trailing "; "
				sbSessionCookies.delete(sbSessionCookies.length() - 2,
						sbSessionCookies.length());
				hCookies.put("Cookie", sbSessionCookies.toString());
			}

			if (sbSessionQcookies.length() > 0) {
				sbSessionQcookies.delete(sbSessionQcookies.length() - 2,
						sbSessionQcookies.length());
				hCookies.put("QCookie", sbSessionQcookies.toString());
			}
		} catch (Exception e) {
		}
		return hCookies;
	}

	/**
	 * Opens and returns a record store for cookies regardless of whether it
	 * already contains any cookies or not.
	 * 
	 * @return the resulting record store
	 */
	public static RecordStore openRecordStore() {
		if (recordStore != null)
			return recordStore;
		try {
			recordStore = RecordStoreDb.openRecordStore("db0", true);
		} catch (Exception e) {
		}
		return recordStore;
	}

	/**
	 * Closes this Cookie manager's record store if it is currently open
	 *  
	 */
	public static void closeRecordStore() {
		RecordStoreDb.closeQuietly(recordStore);
		recordStore = null;
	}

	/**
	 * Loads and inserts previously stored cookies from the RecordStore
	 *  
	 */
	private void load() {

		try {	
			openRecordStore();
			if (recordStore.getNumRecords() == 0 || RecordStoreDb.migrationPending) return;

			byte[] data;
			if ((data = recordStore.getRecord(1)) == null || data.length == 0) {
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					data));
			int count = in.readInt(); // domain count*2
			// domain entries are stored as follows:
			// cookieCount - if this is -1, ignore this domain entry
			// isPersistent - 1 for the persistent cookie list, 0 for the
			// session cookie list
			// host
			// cookies[]
			byte isPersistent;
			for (int i = 0; i < count; i++) {
				int cookieCount = in.readInt();
				if (cookieCount != -1)
					isPersistent = in.readByte();
				else
					continue;
				String host = in.readUTF();
				Object[] domainEntry = null;
				// first look it up to see if we've already read-in
				if (domainEntries.containsKey(host)) {
					domainEntry = (Object[]) domainEntries.get(host);
				} else { // create a new one and stuff it in the collection
					domainEntry = newDomainEntry(host);
					if (!("").endsWith(host)) {
						this.domainEntries
								.put(host, domainEntry);
					}
				}
				Vector vCookies = null;

				if (isPersistent == 1) {
					vCookies = (Vector) domainEntry[2];
				} else if (isPersistent == 0) {
					vCookies = (Vector) domainEntry[1];
				}
				if (vCookies == null)
					return; // something's horribly wrong, abort

				vCookies.removeAllElements();
				// read the cookies for this domain now
				for (int x = 0; x < cookieCount; x++) {
					String[] cookie = new String[6];
					readCookie(in, cookie);
					if (!isExpired(cookie))
						vCookies.addElement(cookie);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeRecordStore();
		}
	}

	private void writeDomain(Object[] domainEntry, boolean isPersistent)
			throws IOException {
		if (domainEntry == null) {
			bufferOut.writeInt(-1);
			return;
		}
		Vector vCookies;
		byte isPersistentByte;
		if (isPersistent) {
			vCookies = (Vector) domainEntry[2];
			isPersistentByte = 1;
		} else {
			vCookies = (Vector) domainEntry[1];
			isPersistentByte = 0;
		}
		if (vCookies == null || vCookies.size() <= 0) {
			bufferOut.writeInt(-1);
			return;
		}
		// Correctly set size of domain by filtering-out local cookies
		int size = vCookies.size();
		for (int i = 0; i < vCookies.size(); i++) {
			if (((String[]) vCookies.elementAt(i))[2] == null) {
				size--;
			}
		}
		if (size <= 0) {
			bufferOut.writeInt(-1);
			return;
		}
		bufferOut.writeInt(size);// cookie count
		// persist only non-local cookies (those with a non-null value for
		// expires)
		bufferOut.writeByte(isPersistentByte);// is persistent?
		bufferOut.writeUTF((String) domainEntry[0]); // host
		// save the cookies
		for (int i = 0; i < vCookies.size(); i++) {
			if (((String[]) vCookies.elementAt(i))[2] != null) {
				writeCookie((String[]) vCookies.elementAt(i), bufferOut);
			}
		}
	}

	private static Vector[] extractSetCookieHeaders(HttpConnection hc) {
		Vector[] vCookieValues = new Vector[2];
		Vector vCookieKeys = new Vector();
		Vector vCookiesSet = new Vector();
		try {
			String key, val;
			for (int i = 0; (key = hc.getHeaderFieldKey(i)) != null;) {
				// check both Set-Cookie and Set-QCookie
				if (!(key.equalsIgnoreCase("Set-Cookie") || key
						.equalsIgnoreCase("Set-QCookie"))) {
					++i;
					continue;
				}
				if ((val = hc.getHeaderField(i++)) != null && val.length() > 0) {
					vCookieKeys.addElement(key);
					vCookiesSet.addElement(val);
				}
			}
		} catch (IOException ioe) {
		}
		vCookieValues[0] = vCookieKeys;
		vCookieValues[1] = vCookiesSet;
		return vCookieValues;
	}

	/**
	 * Splits a cookie-String that may have multiple entries separated by comma
	 */
	private static String[] splitCookieHeader(String header) {
		boolean endPrev = false;
		int len = header.length();
		int start = 0;
		int end = len;
		Vector vCookies = new Vector();

		for (int i = 0; i < len; i++) {
			char c = header.charAt(i);
			if (c == ',') {
				end = i;
				if (i == len - 1) {
					endPrev = true;
				} else {
					String tmp;
					for (int x = i + 1; x < len; x++) {
						if ((c = header.charAt(x)) == '=') {
							if (x - 7 > 0)
								tmp = header.substring(x - 7, x).toLowerCase();
							else
								tmp = header.substring(0, x).toLowerCase();
							if (!(tmp.endsWith("path") || tmp.endsWith("domain")
									|| tmp.endsWith("expires")
									|| tmp.endsWith("max-age")
									|| tmp.endsWith("comment") || tmp
									.endsWith("version"))) { // NOT a listed
								// cookie attribute,
								// implies a new cookie
								endPrev = true;
								break;
							}
						} else if (x == len - 1) {
							end = len;
							endPrev = true;
							break;
						} else if (c == ',') {
							i = x - 1;
							break;
						}
					}
				}
				if (endPrev) {
					vCookies.addElement(header.substring(start, end));
					start = end + 1;
					endPrev = false;
				}
			}
		}
		if (start == 0)
			vCookies.addElement(header.substring(start, end));
		else if (start < len)
			vCookies.addElement(header.substring(start));

		String[] cookies = new String[vCookies.size()];
		for (int i = 0; i < cookies.length; i++) {
			cookies[i] = (String) vCookies.elementAt(i);
		}
		return cookies;
	}

	/**
	 * Parses the supplied cookie headers into cookie lists
	 * 
	 * @param sDomain the domain the cookies were received from
	 * @param headers header keys ('Set-Cookie' for session, 'Set-QCookie' for
	 *            persistent cookies) and their values
	 */
	private Vector[] parseCookies(String sDomain, Vector[] headers) {
		Vector[] vCookies = new Vector[2];
		Vector vContainers = new Vector();
		Vector vQContainers = new Vector();
		try {
			String key, sCookie;
			Vector vKeys = headers[0];
			Vector vCookiesSet = headers[1];
			int type = 0;
			for (int i = 0; i < vKeys.size(); i++) {
				if ((key = (String) vKeys.elementAt(i))
						.equalsIgnoreCase("Set-Cookie")) {
					type = 0;
				} else if (key.equalsIgnoreCase("Set-QCookie")) {
					type = 1;
				} else
					continue;
				if ((sCookie = (String) vCookiesSet.elementAt(i)) != null
						&& sCookie.length() > 0) {
					String[] sCookies = splitCookieHeader(sCookie);
					for (int ix = 0; ix < sCookies.length; ix++) {
						String[] c = new String[6];
						String[] sAttributes = MediaUtil.splitString(
								sCookies[ix], ";");
						for (int a = 0; a < sAttributes.length; a++) {
							int eqPos = sAttributes[a].indexOf("=");
							if (eqPos > 0) {
								String key1 = sAttributes[a].substring(0,
										eqPos).trim();
								String value1 = sAttributes[a]
										.substring(eqPos + 1);
								if (a == 0) { // cookie name and value in 0th
									c[0] = key1; // name
									c[1] = value1; // value
									if ("msid".equals(key1) && "".equals(value1)){	//cookie deletion
										clearSession();
									} else if ("msid".equals(key1) && !"".equals(value1) && (value1.length() > 0)){	
									} 
								} else if (key1.equalsIgnoreCase("expires")) {
									c[2] = value1; // expires
								} else if (key1.equalsIgnoreCase("Domain")) {
									if (value1 != null
											&& !value1.equalsIgnoreCase(sDomain)
											&& !value1.startsWith(".")) {
										// prepend '.' to value1
										value1 = "." + value1;
									}
									c[5] = value1;
								} else if (key1.equalsIgnoreCase("Max-Age")) {
									c[3] = value1;
								} else if (key1.equalsIgnoreCase("Path")) {
									c[4] = value1;
								}
							}
						}
						if (!(c[5] != null
								&& c[5].length() > 0
								&& (!sDomain.endsWith(c[5]) || Dispatcher
										.isPublicSuffix(c[5]))))
							if (type != 0)
								vQContainers.addElement(c);
							else
								vContainers.addElement(c);
					}
				}
			}
			vCookies[0] = vContainers;
			vCookies[1] = vQContainers;
		} catch (Exception e) {
		}
		return vCookies;
	}
	
	/**
	 * 清除同步数据
	 */
	private static void clearSession(){
		RecordStoreDb.getDb1Store().loadItems((byte)6);
		if (Config2.loginTime != 0) {
			BrowserController.sessionCount = 0;
			ActiveScreen.pendingOps = null;
			Vector v = ActiveScreen.getItems();
			v.removeAllElements();
			Config2.loginTime = 0;
			Config2.syncPending = false;
			RecordStoreDb.getDb1Store().putItems(v, (byte)6);
			RecordStoreDb.getDb1Store().save();
			
			//合并书签
			Vector vv = RecordStoreDb.getDb1Store().loadItems((byte)2);
			for (int i = 0; i < vv.size(); i++){
				BookMarkMessage b = (BookMarkMessage)vv.elementAt(i);
				v.addElement(b);
			}
			controller.tabManager.showPopup(Menu.getCaption(432), false);
		}
		controller.incrementVisit("ac_cancel");
	}

	/**
	 * Case-insensitive comparison where two nulls are equal
	 */
	private static boolean equal(String a, String b) {
		return a != null && a.equalsIgnoreCase(b) || a == null && b == null;
	}

	/**
	 * Merges cookies parsed from HTTP headers into the currently persisted
	 * cookies.
	 * 
	 * @param sDomain the domain-name of the cookie
	 * @param vNewCookies the new cookies parsed from the http headers
	 * @param isPersistent whether or not to overwrite existing persistent
	 *            cookies
	 */
	private void mergeCookies(String sDomain, Vector vNewCookies,
			boolean isPersistent) {
		for (int i = 0; i < vNewCookies.size(); i++) {
			final String[] newCookie = (String[]) vNewCookies.elementAt(i);
			String key = ((newCookie != null && newCookie[5] != null) ? newCookie[5]
					: sDomain); // if a domain attribute
			// was included, use it here.
			if (domainEntries.containsKey(key)) {
				Object[] oEntry = (Object[]) domainEntries.get(key);
				Vector vExisting;
				if (isPersistent)
					vExisting = (Vector) oEntry[2];
				else
					vExisting = (Vector) oEntry[1];
				boolean merged = false;
				boolean isExpired = isExpired(newCookie);
				for (int x = 0; x < vExisting.size(); x++) {

					String[] cookie = (String[]) vExisting.elementAt(x);
					if (equal(cookie[0], newCookie[0])
							&& equal(cookie[4], newCookie[4])) {
						if (isExpired)
							vExisting.removeElementAt(x);
						else {
							// replace value and interval
							cookie[1] = newCookie[1];
							cookie[2] = newCookie[2];
							cookie[3] = newCookie[3];
							cookie[5] = newCookie[5];
							vExisting.setElementAt(cookie, x);
						}
						merged = true;
						break;
					}
				}
				if (!merged)
					vExisting.addElement(newCookie);
			} else { // this domain hasn't been set yet.
				Object[] oDomain = newDomainEntry(key);
				if (isPersistent)
					((Vector) oDomain[2]).addElement(newCookie);
				else
					((Vector) oDomain[1]).addElement(newCookie);
				this.domainEntries.put(key, oDomain);
			}
		}
	}

	private static boolean isAllowedHost(String url) {
		String host = Dispatcher.getHost(url);

		if (!Config2.cookiesEnabled) {
			if ((host == null || (!host.endsWith(".imtt.qq.com")))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the Set-Cookie headers of a connection.
	 * 
	 * @param sUrl the request URL
	 * @param c the HttpConnection
	 */
	public synchronized void saveConnectionCookies(String sUrl, HttpConnection c) {
		if (!isAllowedHost(sUrl)) {
			return;
		}
		Vector[] sCookieHeaders = extractSetCookieHeaders(c);
		storeCookies(sUrl, sCookieHeaders);

	}

	public synchronized void saveCookies(String furl, Vector[] cookies) {
		if (!isAllowedHost(furl)) {
			return;
		}
		storeCookies(furl, cookies);
	}

	private void storeCookies(String furl, Vector[] cookies) {
		String normalUrl = Dispatcher.normalizeUrl(furl, "http://");
		String[] sFurl = null;
		if ((sFurl = Dispatcher.splitDomain(normalUrl)) == null)
			return;
		String sHost = sFurl[0];
		String sDomain = sFurl[1];
		if (Dispatcher.isIpAddress(sDomain))
			sHost = sDomain;
		String highestDomain = null;
		if (sDomain != null && sDomain.length() >= 3) {
			String fqdn = null;
			final String[] COM = { "com", "edu", "gov", "info", "net",
					"org" };
			final String[] CC = { "cc", "ci", "cl", "cn", "co", "hk",
					"jp", "kr", "py", "tw", "tz", "ua", "ug", "uk", "us" };
			String[] parts = MediaUtil.splitString(sDomain.toLowerCase(),".");
			String tld, sld;
			final int len = parts.length;
			if (len <= 1)
				highestDomain = null;
			else {
				boolean generic;
				tld = parts[len - 1];
				sld = parts[len - 2];
				boolean isCC = Dispatcher.contains(CC, tld);
				if (isCC) { // .us or .cn or .co.uk, or .org.uk
					generic = Dispatcher.contains(COM, sld);
					if (generic && len >= 3
							&& parts[len - 3].length() > 0)
						fqdn = parts[len - 3] + "." + sld + "." + tld;
					else if (!generic && len >= 2
							&& parts[len - 2].length() > 0)
						fqdn = parts[len - 2] + "." + tld;
					else
						fqdn = null;
				} else {
					generic = Dispatcher.contains(COM, tld);
					if (generic && parts[len - 2].length() > 0)
						fqdn = parts[len - 2] + "." + tld;
					else
						fqdn = null;
				}
				highestDomain = fqdn;
			}
		}

		if (highestDomain != null
				&& highestDomain.equalsIgnoreCase(sDomain))
			sDomain = "." + sDomain;

		Vector[] vAll = parseCookies(sDomain, cookies);
		String domain = sHost;

		boolean fetchChanged = false;

		Vector cnp = null;
		Vector cp = null;
		try {
			if (vAll == null || vAll.length < 2)
				return;
			if (((cnp = vAll[0]) != null) && cnp.size() > 0) {
				mergeCookies(domain, cnp, false);
				fetchChanged = true;
			}
			if (((cp = vAll[1]) != null) && cp.size() > 0) {
				mergeCookies(domain, cp, true);
				fetchChanged = true;
			}
			if (fetchChanged) {
				closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears out and removes all cookies from this manager, then reinitializes
	 */
	public synchronized void reset() {
		closeRecordStore();
		RecordStoreDb.deleteStore("db0");
		clearSession();
		domainEntries.clear();
		domainEntries = null;
		init();
	}

	public static boolean isExpired(String[] cookie) {
		if (cookie == null)
			return false;
		if ("0".equals(cookie[3]))
			return true;
		final String expire = cookie[2];
		if (expire == null)
			return false;
		final long dEXpire = MediaUtil.parseHttpDate(expire);
		return dEXpire < Config2.currentTimeMillis();
	}

	/**
	 * Saves the cookies in this CookieManager to RMS
	 *  
	 */
	public synchronized void save() {
		try {
			Enumeration eDomains = domainEntries.keys();
			int count;
			openRecordStore();
			byteBuffer.reset();
			String host;
			count = domainEntries.size();
			bufferOut.writeInt(count << 1);
			Object[] oDomainEntry;
			for (int x = 0; eDomains.hasMoreElements(); x++) {
				host = (String) eDomains.nextElement();
				oDomainEntry = (Object[]) domainEntries.get(host);
				writeDomain(oDomainEntry, true);
				writeDomain(oDomainEntry, false);
			}
			byteBuffer.flush();
			byte[] data = byteBuffer.toByteArray();
			int nextId = recordStore.getNextRecordID();
			if (nextId == 1)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			closeRecordStore();
			if (!dirty)
				return;
			dirty = false;
			if (domainEntries != null)
				domainEntries.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads in a single cookie from an input stream into a string array that
	 * represents a cookie 0 Name 1 Value 2 Expires 3 Max-Age 4 Path 5 Domain
	 * 
	 * @param in the input stream
	 * @param c the array the cookie is read into
	 */
	public static void readCookie(DataInputStream in, String[] c) {
		try {
			c[0] = MediaUtil.readNullableUTF(in); // name
			c[1] = MediaUtil.readNullableUTF(in); // value
			c[2] = MediaUtil.readNullableUTF(in); // expires
			c[3] = MediaUtil.readNullableUTF(in); // max-age
			c[4] = MediaUtil.readNullableUTF(in); // path
			c[5] = MediaUtil.readNullableUTF(in); // domain
		} catch (IOException ioe) {
		}
	}

	/**
	 * Writes a cookie as read by readCookie() to an output stream
	 * 
	 * @param c the String array representing the cookie to write
	 * @param out stream to write the cookie to
	 * @throws IOException
	 */
	private void writeCookie(String[] c, DataOutputStream out)
			throws IOException {
		try {
			MediaUtil.writeNullableUTF(out, c[0]);
			MediaUtil.writeNullableUTF(out, c[1]);
			MediaUtil.writeNullableUTF(out, c[2]);
			MediaUtil.writeNullableUTF(out, c[3]);
			MediaUtil.writeNullableUTF(out, c[4]);
			MediaUtil.writeNullableUTF(out, c[5]);
		} catch (IOException ioe) {
		}
	}

	public static Object[] newDomainEntry(String host) {
		Object[] entry = new Object[3];
		entry[0] = host;
		entry[1] = new Vector(1, 1); // session cookies
		entry[2] = new Vector(1, 1); // persistent cookies
		return entry;

	}

	/*
	 * 获得msid
	 */
	public final String getMsid() {
		String msid = null;
		Enumeration e_enumeration = domainEntries.elements();
		while (e_enumeration.hasMoreElements()) {
			Object[] oDomainEntry = (Object[]) e_enumeration.nextElement();
			String domain = (String) oDomainEntry[0];

			Vector vSessionCookies = (Vector) oDomainEntry[2];
			if (Config2.isTrackedDomain(domain)) {
				if (vSessionCookies != null)
					for (int i = 0; i < vSessionCookies.size(); i++) {
						String cookie_name = ((String[]) vSessionCookies.elementAt(i))[0];
						String cookie_value = ((String[]) vSessionCookies.elementAt(i))[1];
						if (!isExpired((String[]) vSessionCookies.elementAt(i))) {
							if ("msid".equalsIgnoreCase(cookie_name))
								msid = cookie_value;
							if (msid != null && !msid.equals(""))
								break;
						}
					}
			}
		}
		return msid;
	}

}
