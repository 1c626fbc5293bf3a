/*
 * Sends the client's sync requests to the server as encrypted RPC posts and applies the replies to
 * Config2, the record store and the browser. A request type is a bit mask: 1 carries the key seed
 * and cookies, 2 a ping, 4 the device and config state, 8 thumbnail settings, 0x20 usage
 * statistics and 0x40 the item list level. sendRequest keeps the type in requestType, and
 * dispatchResource and onRequestFailed read it to decide which parts of a reply to apply or which
 * error to show. Bookmark sync takes its own path: sendBookmarks posts the tree built by
 * buildBookmarkRequest with a Q-UA header, and that header routes a failure to mergeBookmarks. An
 * empty reply or a failure there resends the request until the retry limit. One shared instance
 * exists, made by create and registered with the transport in its constructor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Singleton manager for syncing data between the client and the server.
 */
public final class SyncManager implements Notifier2
{
	/**
	 * Update url received with the last ping.
	 */
	private String pendingUrl;

	/**
	 * Flag indicating whether the pending update is mandatory.
	 */
	private boolean redirectPending;

	/**
	 * Type of the last sent request.
	 */
	private int requestType;

	/**
	 * Defines transport layer.
	 */
	private HttpTransport transport;

	/**
	 * GameCanvas.
	 */
	private GameCanvas display;

	/**
	 * Defines navigation strategy.
	 */
	private BrowserController navigator;

	/**
	 * Current browsing state.
	 */
	private byte state = Config2.currentState;

	/**
	 * Utility for db access.
	 */
	private RecordStoreDb store;

	/**
	 * Singleton instance.
	 */
	private static SyncManager instance;

	/**
	 * Level received with the last item list.
	 */
	private static int lastLevel = 0;

	/**
	 * Times to resend bookmarks.
	 */
	private int retryCount;

	/**
	 * Defines if has pending items.
	 */
	private boolean hasPendingItems = false;

	/**
	 * Pending items.
	 */
	private Vector pendingItems;

	/**
	 * Returns instance of the singleton class.
	 *
	 * @param a_display    GameCanvas
	 * @param a_transport  Transport
	 * @param a_navigator  BrowserController
	 *
	 * @return Singleton instance.
	 */
	public static SyncManager create(final GameCanvas a_display,
			final HttpTransport a_transport,
			final BrowserController a_navigator)
	{
		// Only the first call builds the instance; later calls ignore their arguments and return
		// the existing one.
		if (null == instance)
		{
			instance = new SyncManager(a_display, a_transport, a_navigator);
		}

		return instance;
	}

	/**
	 * @return Singleton instance.
	 */
	public static SyncManager getInstance()
	{
		// Returns null until create has been called.
		return instance;
	}

	/**
	 * Constructor.
	 *
	 * @param a_display    GameCanvas
	 * @param a_transport  Transport
	 * @param a_navigator  BrowserController
	 */
	private SyncManager(final GameCanvas a_display,
			final HttpTransport a_transport,
			final BrowserController a_navigator)
	{
		// All persisted ints, longs, chars and bytes read or written by this class go through this
		// one store, except the few reads that name another store.
		store = RecordStoreDb.getDb3Store();
		display = a_display;
		transport = a_transport;
		navigator = a_navigator;
		// Registers this object with the transport under id 2; the Notifier2 callbacks below
		// receive the outcome of the requests it sends.
		a_transport.register((byte) 2, this);
	}

	/**
	 * Saves server defined links and persists them.
	 * @param a_response Contains server links.
	 */
	private void applyServerLinks(final LiteResponse a_response)
	{
		// Save index item list.
		if (null != a_response.menuList
				&& a_response.menuList.size() > 0)
		{
			// Both arrays are sized by menuList, but item names come from itemList at the same
			// indexes. itemList must hold at least as many entries, or elementAt throws and
			// dispatchResource's catch ends the reply handling.
			String[] items = new String[a_response.menuList.size()];
			String[] links = new String[a_response.menuList.size()];

			for (int i = 0; i < items.length; i++)
			{
				items[i] = (String) a_response.itemList.elementAt(i);
				links[i] = (String) a_response.menuList.elementAt(i);

				// A link without the prefix gains it; a link that already starts with it, or with
				// https://, is kept unchanged.
				if (!links[i].startsWith("http://") && !links[i].startsWith("https://"))
				{
					links[i] = "http://" + links[i];
				}
			}

			// The flag bits are stored only when links arrived; fillRequest reads the same key
			// back as campaignFlag.
			Config2.saveLinks("0", items, links);
			Config2.persistLinks();
			store.putInt(524294, a_response.flagBits);
		}
	}

	/**
	 * Handles a sync or bookmark reply. The body starts with a 4-byte size, then a result code and
	 * either a lite response or a bookmark "rsp". Each bit of the cached request type then applies
	 * its own part of the lite response.
	 */
	public final void dispatchResource(final HttpRequest a_request)
	{
		// The reply is read for the type asked: the follow-up type 8 request sent below changes
		// the field before the update part is read.
		int requestType = this.requestType;
		byte[] content = a_request.getBody();
		// A body shorter than 4 bytes cannot hold the size prefix, so it is ignored.
		if (null == content
				|| content.length < 4)
		{
			return;
		}

		try
		{
			// The size counts from the start of the body, prefix included. With a 100-byte body
			// and size 80, the first 80 bytes are loaded and the last 20 are ignored. A size
			// outside 0 to the body length drops the reply.
			int size = MediaUtil.readInt(content, 0);
			if (size < 0 || size > content.length)
			{
				return;
			}
			byte[] stream = new byte[size];
			System.arraycopy(content, 0, stream, 0, size);

			ObjectReader reader = new ObjectReader();
			reader.load(stream);

			// The result code defaults to -1. Only code 0 leads to reading "stLiteRsp" and marks
			// the sync status as 2; any other code leaves litersp null.
			Integer result = (Integer) reader.readObject(new Integer(-1), "");
			LiteResponse litersp = null;
			int ret = 0;

			if (null != result && 0 == result.intValue())
			{
				ret = result.intValue();
				litersp = (LiteResponse) reader.readObject(new LiteResponse(),
                                        "stLiteRsp");
				Config2.syncStatus = 2;
			}

			// With no lite response, the same reader is tried for a bookmark message.
			if(litersp == null)
			{
				// No lite response, so this is a bookmark response.
				BookMarkMessage tagmessage = new BookMarkMessage();
				tagmessage.type = 2;
				tagmessage = (BookMarkMessage)reader.readObject(tagmessage, "rsp");

				if(null == tagmessage)
				{
					// A ping answered with a non-zero code carries no "rsp" either.
					if (null == a_request.getHeader("Q-UA"))
						showSyncError();
					return;
				}
				mergeBookmarks(tagmessage);
				return;
			}

			// Item list response.
			if ((requestType & 0x40) == 64)
			{
				// copyItemList also records the reply's level, which the next 0x40 request sends
				// back.
				Config2.itemList = copyItemList(litersp);
			}

			if ((requestType & 1) == 1)
			{
				// Acquired campaign setting.
				if (0 == ret && null != litersp)
				{
					Config2.setSessionData(litersp.sessionData);

					// The whole extraData array is read as one UTF string. Only a non-empty string
					// replaces the campaign and is stored as chars.
					String campaign = MediaUtil.readUtfSlice(litersp.extraData, 0,
                                                litersp.extraData.length);
					if (null != campaign && campaign.length() != 0)
					{
						Config2.setCampaign(campaign);
						store.putChars(65540,
                                                    campaign.toCharArray());
					}

					// statusCode is taken as seconds. With a local clock of 1,000,000,000 ms and
					// statusCode 999,990, the offset is 10,000 ms. The offset is kept in Config2
					// and persisted.
					Config2.serverTimeOffset = System.currentTimeMillis() - (litersp.statusCode * 1000L);

					// Persists server time offset.
					store.putLong(524307, Config2.serverTimeOffset);

					Config2.setEntries("9", litersp.urlList);

					Config2.setEntries("10", litersp.titleList);

					// Process first time use.
					if (0 == store.getInt(524308))
					{
						navigator.openTabOrUrl(0, Menu.getCaption(40),
                                                            Config.helpUrl);
						store.putInt(524308, 1);
					}

					// Persists cookie infos.
					if (null != litersp.cookieData
							&& litersp.cookieData.length > 0)
					{
						// Each of the three byte arrays fills one Config2.cookies slot and its own
						// store key. sendRequest builds a fresh cookie only for a key whose stored
						// bytes are empty.
						Config2.cookies[0] = litersp.cookieData;
						store.putBytes(524303, litersp.cookieData);
					}

					if (null != litersp.digestData
							&& litersp.digestData.length > 0)
					{
						Config2.cookies[1] = litersp.digestData;
						store.putBytes(524304, litersp.digestData);
					}

					if (null != litersp.keyData
							&& litersp.keyData.length > 0)
					{
						Config2.cookies[2] = litersp.keyData;
						store.putBytes(524305, litersp.keyData);
					}
				}
			}

			if ((requestType & 4) == 4)
			{
				// Acquired server config.
				if (0 == ret && null != litersp)
				{
					// The start page's channel request, held until now, may go out (PageLoader2.sendHotRequest).
					Config2.pending = true;
					// Server defines hotlist, stored before the start page that lays it out is rebuilt.
					if ( -1 != litersp.pageCount
							&& null != litersp.headerMap)
					{
						// These three values are read back by fillRequest as hotlistTimeout,
						// totalSize and pageIndex. Storing them only when a hotlist arrived keeps
						// the old values otherwise.
						store.putInt(524346, litersp.timeoutSeconds);
						store.putInt(524297, litersp.totalSize);
						store.putInt(524319, litersp.pageIndex);
						Config2.setHotList(litersp.pageCount, litersp.headerMap);
					}

                    byte[] local = null;
					// A new session is saved only when the host name differs from the current
					// session id and token data is present. Otherwise the hot request goes out and
					// any item list becomes the tab list.
					if (null != litersp.hostName
						&& !litersp.hostName.equals(Config2.sessionId)
                                && null != litersp.tokenData
						&& litersp.tokenData.length > 0)
					{
						Config2.saveSession(state, litersp.tokenData, litersp.hostName,
                                                        litersp.resultFlags, litersp.extraMap);
						Config2.needsConfig = false;
						int pCode = 0;
						// The stored code is read from the first "db5i" record under key 9999, and
						// stays 0 when there is no record. Cookies are sent when resultFlags is
						// not -1 and differs from that code, or when no code is stored.
						if (null != (local = RecordStoreDb.readFirstRecord("db5i", 1)))
						{
							Hashtable newtable = MediaUtil.deserializeHashtable(local, true);
							pCode = MediaUtil.readInt((byte[]) newtable.get(new Integer(9999)),0);
						}
						if (litersp.resultFlags != -1 && (pCode == 0 || pCode != litersp.resultFlags))
						{
							BrowserController.sendCookies(litersp.extraMap);
						}
						navigator.applyConfig(litersp.tokenData);
					}
					else
					{
						PageLoader2.getInstance().sendHotRequest(null, null);
						if(Config2.itemList != null && Config2.itemList.size()>0)
							navigator.setTabList(Config2.itemList);
					}
					// Links are applied after the session branch in both cases.
					applyServerLinks(litersp);

					// 103 and 39 are the types startSync sends when thumbnails are off. They lack
					// bit 8, unlike 111 and 47, so a type 8 follow-up fetches thumbnail settings.
					// The follow-up overwrites this.requestType, which is why the local copy was
					// taken at the top.
					if(requestType == 103 || requestType == 39)
					{
						sendRequest(8, Config2.currentState);
					}

					// Server defines main tab list.
					if (null != litersp.tabList
							&& litersp.tabList.size() > 0)
					{
						// The cache size and main tabs are applied only if the vector was stored,
						// so the cache size sent in later requests always matches stored tabs.
						boolean result2 = store.putVector(524296, litersp.tabList);
						if(result2)
						{
							store.putInt(524295, litersp.cacheSize);
							Config2.setMainTabs(litersp.tabList);
						}
					}
				}
			}

			if ((requestType & 2) == 2)
			{
				if (0 == ret && null != litersp)
				{
					// Only a plain ping tells the user about its result.
					boolean prompt = requestType == 2;
					// Cleared on every successful bit 2 reply, so only a version 2 reply leaves it
					// true.
					redirectPending = false;
					if(3 == litersp.version)
					{
						if (prompt)
						{
							litersp.version = 1;
						}
						else
						{
							litersp.version = 0;
						}
					}
					// Version 1 keeps the redirect url and shows nextUrl with the download dialog
					// id. Version 2 does the same with the upload id and also marks the redirect
					// pending. Version 0 clears the url and, on a ping only, shows caption 156.
					switch (litersp.version)
					{
						case 0:
							pendingUrl=null;
							if (prompt)
							{
								navigator.showAlert(Menu.getCaption(156),
											1, BrowserController.mediaDialogId);
							}
							break;
						case 1:
							pendingUrl = litersp.redirectUrl;
							navigator.showAlert(litersp.nextUrl,
										1, BrowserController.downloadId);
							break;

						case 2:
							redirectPending = true;
							pendingUrl = litersp.redirectUrl;
							navigator.showAlert(litersp.nextUrl,
										1, BrowserController.uploadId);
							break;
						default:
							if (prompt)
							{
								showSyncError();
							}
							break;
					}
					((Canvas) display).repaint();
				}
				else
				{
					showSyncError();
				}
			}

			int length;
			// length is 0 when there is no thumbnail data, which skips the block entirely.
			if ((requestType & 8) == 8
					&& (length = litersp.thumbnailData != null ?
				             litersp.thumbnailData.length : 0) > 0)
			{
				// Acquired thumbnail setting.
				int screen = ((Displayable) display).getWidth()*((Displayable) display).getHeight();
				int fileSystem = store.getSizeAvailable();
				long totalMem = Runtime.getRuntime().totalMemory();
				// The data must leave more than 30 KB of store space free. The heap total must
				// also be at least 800 KB, or MediaUtil must report free memory. With 100 KB free,
				// 25 KB of data passes because 100 - 30 > 25, but on a screen of 320x240 or less only
				// data up to 20 KB passes. Data over 30 KB is refused for any screen size.
				boolean available = fileSystem - 30*1024 > length
				                           && (totalMem >= 800*1024 ||MediaUtil.isMemoryAvailable());
				available = available && ((screen <= 320*240 && length <= 20*1024) ||
				(screen > 320*240 && length <= 30*1024));

				// The data is always passed on with the computed flag, even when the space and
				// size checks fail.
				Config2.applyThumbnails(litersp, available);
			}

			// Any exception above lands in the empty catch, which also skips this wake-up. Parts
			// already applied stay applied.
			display.wakeRunLoop();
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Syncs bookmarks.
     * @param litersp server response
     */
	private synchronized void mergeBookmarks(final BookMarkMessage litersp)
	{
		// An empty reply resends the request. Trace: retryCount 0 resends and becomes 1, 1 resends
		// and becomes 2. At 2, if a BaseScreen is showing, sync is disabled, tip 430 is shown and
		// the count resets. With any other screen it keeps resending.
		if(litersp.histories == null || litersp.histories.size() == 0)
		{
			Widget cur;
			if(retryCount >= 2 && (cur = display.getCurrentScreen()) instanceof BaseScreen)
			{
				Config2.bookmarkSyncEnabled = false;
				((BaseScreen)cur).showPopup(Menu.getCaption(430), false);
				retryCount = 0;
				return;
			}
			sendBookmarks(true);
			retryCount++;
			return;
		}
		for(int i=0;i<litersp.histories.size();i++)
		{
			BookMarkMessage root = (BookMarkMessage)litersp.histories.elementAt(i);
			root.type = 3;
			// Only histories with change version 1 are merged; others are skipped.
			if(root.changeVersion == 1)
			{
				Vector localItems = RecordStoreDb.getDb1Store().loadItems((byte) 6);
				Vector _localItems = new Vector();
				for(int n=0;n<localItems.size();n++)
					_localItems.addElement((BookMarkMessage)localItems.elementAt(n));
				for(int n = 0;n < root.changeItems.size(); n++)
				{
					BookMarkMessage change = (BookMarkMessage)root.changeItems.elementAt(n);
					change.type = 5;
					// Before the first sync (loginTime 0), only adds (operation 0) are applied, by
					// appending. After it, operations 0, 1 and 2 are matched against the local
					// list.
					if(Config2.loginTime != 0)
					{
						if(change.operation == 0 || change.operation == 1 || change.operation == 2)
						{
							for(int j=0;j<_localItems.size();j++)
							{
								BookMarkMessage helpItem = (BookMarkMessage)_localItems.elementAt(j);
								// Two items match when their ids are equal, or when title, url and
								// retryCount are all equal.
								boolean same = helpItem.resultCode == change.item.resultCode?true:
											(helpItem.title.equals(change.item.title) && helpItem.url.equals(change.item.url) &&
											helpItem.retryCount == change.item.retryCount)
											?true:false;
								// A matching add or update replaces the item in place, so an add
								// never duplicates. A non-matching add is appended only after the
								// last item is checked. A match with operation 2 removes the item.
								// For example, an update with no match leaves the list unchanged.
								if(same && (change.operation == 1 || change.operation == 0))
								{
									_localItems.setElementAt(change.item,j);
									break;
								}
								else if(!same && change.operation == 0 && j == _localItems.size() - 1)
								{
									_localItems.addElement(change.item);
									break;
								}
								else if(same && change.operation == 2)
								{
									_localItems.removeElementAt(j);
									break;
								}
							}
							// The loop above never runs on an empty list, so adds and updates are
							// appended here.
							if(_localItems.size() == 0 && (change.operation == 0 || change.operation == 1))
							{
								_localItems.addElement(change.item);
							}
						}
					}
					else if(change.operation == 0)
						_localItems.addElement(change.item);
				}

				int htmlCount = 0;
				for(int k = 0;k < _localItems.size(); k++)
				{
					BookMarkMessage item = (BookMarkMessage)_localItems.elementAt(k);
					if(item.priority == 1)
						htmlCount++;
				}

				// Keeps at most 50 items of type 1, dropping from the end.
				int n = _localItems.size();
				while(htmlCount>50)
				{
					BookMarkMessage item = (BookMarkMessage)_localItems.elementAt(n-1);
					if(item.priority == 1)
					{
						_localItems.removeElement(item);
						htmlCount--;
					}
					n--;
				}

				// The reply's change time becomes the new login time. An old value of 0 marks this
				// as the first sync.
				long oldSyncTime = Config2.loginTime;
				Config2.loginTime = root.changeTime;
				Vector localData = RecordStoreDb.getDb1Store().loadItems((byte) 2);

				ActiveScreen screen = new ActiveScreen(navigator,
						4, 41, 0);
				boolean result2 = false;
				// On the first sync, mergeItems collects pending items. If it returns false, all
				// pending state is cleared so buildBookmarkRequest sends none.
				if(oldSyncTime == 0)
				{
					pendingItems = new Vector();
					result2 = screen.mergeItems(_localItems, false, pendingItems);
					_localItems = ActiveScreen.getItems();
					if(!result2)
					{
						ActiveScreen.pendingOps = null;
						pendingItems = null;
						hasPendingItems = false;
					}
				}

				// A single stored item carrying the marker id counts as none. With one item of id
				// 819087957, count becomes 0. count2 applies the same rule to the merged list.
				int count = localData.size();
				if(count == 1)
				{
					for( n = 0;n < localData.size(); n++)
					{
						BookMarkMessage item = (BookMarkMessage)localData.elementAt(n);
						if(item.resultCode == 819087957)
							count--;
					}
				}
				int count2 = _localItems.size();
				if(count2 == 1)
				{
					for( n = 0;n < _localItems.size(); n++)
					{
						BookMarkMessage item = (BookMarkMessage)_localItems.elementAt(n);
						if(item.resultCode == 819087957)
							count2--;
					}
				}

				// There are three outcomes. A first sync with local data shows alert 428 and keeps
				// the merged list for ActiveScreen. A first sync with both lists empty shows tip
				// 431. In every other case, pending items are sent back and the merged list is
				// applied.
				if(count > 0 && oldSyncTime == 0)
				{
					ActiveScreen.syncedBookmarks = _localItems;
					if(result2)
						hasPendingItems = true;
					navigator.showAlert(Menu.getCaption(428),
											3, BrowserController.sslId);
					((Canvas) display).repaint();
				}
				else if(oldSyncTime == 0 && count == 0 && count2 == 0)
				{
					Widget cur = display.getCurrentScreen();
					if(cur instanceof BaseScreen)
					{
						((BaseScreen)cur).showPopup(Menu.getCaption(431), false);
					}
				}
				else
				{
					if(result2)
						sendBookmarks(false);
					screen.mergeItems(_localItems, true, null);
				}
				// Reached after any merged history, so each successful merge resets the retry
				// count.
				Config2.bookmarksSynced = true;
				if(!result2)
					ActiveScreen.pendingOps = null;
				BrowserController.sessionCount = 0;
				retryCount = 0;
			}
		}
	}

	/**
	 * Fills up sync request.
	 *
	 * @param a_request  SyncRequest
	 * @param a_state    current browsing state
	 */
	private void fillRequest(final SyncRequest a_request,
                                     final byte a_state)
	{
		// The empty catch keeps whatever fields were set before a failure.
		try
		{
			// Updates current state.
			state = a_state;

			// Every state other than idle clears the session id and its stored copy, so the
			// request then carries "" as sessionId.
			if(a_state != Config2.idleState)
			{
				// reset session data
				Config2.sessionId = null;
				store.remove(524290);
			}

			a_request.mode = 3;
			// With a screen 240 wide and a char width of 12, the line width is (239 / 12) * 2 =
			// 38.
			a_request.lineWidth = (byte) (((Config2.screenWidth -1)/Config2.getCharWidth())*2);

			if(null != Config2.sessionId && Config2.sessionId.length() >0)
			{
				a_request.sessionId = Config2.sessionId;
			}
			else
			{
				a_request.sessionId = "";
			}

			a_request.screenWidth = Config2.screenWidth;
			a_request.screenHeight = Config2.screenHeight;
			a_request.charWidth = Config2.getCharWidth();
			a_request.clientId = Config2.clientId;
			a_request.stateCode = Config2.encodeState(Config2.currentState);
			a_request.protocolVersion = 6;
			a_request.encoding = 1;

			// A stored -1 is sent as 0 for the campaign flag, cache size, hotlist timeout and
			// total size. pageIndex below is sent as stored.
			a_request.campaignFlag = store.getInt(524294);
			if (-1 == a_request.campaignFlag)
				a_request.campaignFlag = 0;

			a_request.cacheSize = store.getInt(524295);
			if ( -1 == a_request.cacheSize)
				a_request.cacheSize = 0;

			a_request.hotlistTimeout = store.getInt(524346);
			if (a_request.hotlistTimeout == -1)
				a_request.hotlistTimeout = 0;
			a_request.totalSize = store.getInt(524297);
			if (a_request.totalSize == -1)
				a_request.totalSize = 0;

			// The 21 feature bytes have indexes 0, 6 to 11 and 20 set to 1, and all others 0.
			a_request.features = new byte[21];
			a_request.features[0] = 1;
			for (int nIndex = 6; nIndex <= 11; nIndex++)
				a_request.features[nIndex] = 1;
			a_request.features[20] = 1;

			// Page index to update
			a_request.pageIndex = store.getInt(524319);

			byte[] local = null;
			int pCode = 0;
			// Same lookup as in dispatchResource; the code is 0 when no "db5i" record exists.
			if (null != (local = RecordStoreDb.readFirstRecord("db5i", 1)))
			{
				Hashtable newtable = MediaUtil.deserializeHashtable(local, true);
				pCode = MediaUtil.readInt((byte[]) newtable.get(new Integer(9999)),0);
			}
			a_request.configCode = pCode;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds and sends a request of the given type.
	 *
	 * @param a_requestType type
	 * @param a_state       current browsing state
	 */
	private void sendRequest(final int a_requestType,
                                 final byte a_state)
	{
		// Updates current state.
		state = a_state;

		try
		{
			// Drops the item list flag when item lists are disabled.
			int requestType = a_requestType;
			// For example, 111 (0x6F) without 0x40 gives 47 (0x2F), and 103 (0x67) gives 39
			// (0x27).
			if(requestType == 111 && !Config2.itemListEnabled)
				requestType = 47;
			else if(requestType == 103 && !Config2.itemListEnabled)
				requestType = 39;

			// Caches request type.
			this.requestType = requestType;

			// Creates request.
			SyncRequest requestMessage = new SyncRequest();
			// The type is cached before sending because the reply and failure handlers read it. A
			// later call overwrites it, so only the newest request's type is kept.
			requestMessage.type = requestType;
			requestMessage.deviceId = Config2.getDeviceId();
			requestMessage.userAgent = Config2.userAgent;
			requestMessage.platform = Config2.getPlatform();
			requestMessage.model = Config2.getModel();
			requestMessage.channel = Config2.channel;
			requestMessage.clientVersion =Config2.clientVersion;
			requestMessage.vendor = Config2.getVendor();
			requestMessage.carrier = Config2.getCarrier();
			// An empty MCC or MNC is sent as 0; a non-numeric one throws, and the outer catch
			// drops the request.
			requestMessage.mcc = Config2.getMcc().equals("")?0:
			                    Integer.parseInt(Config2.getMcc());
			requestMessage.mnc = Config2.getMnc().equals("")?0:
			                    Integer.parseInt(Config2.getMnc());

			// Refreshes campaign setting which contains config info.
			if ((requestType & 1) == 1)
			{
				try
				{
					// Interleaves the key seed with random bytes.
					Random random = new Random();
					// A 4-byte seed becomes 8 bytes, with seed bytes at even indexes and random
					// bytes at odd ones. Only the low 8 bits of each random int survive the byte
					// cast.
					byte[] tmp = new byte[Config2.keySeed.length << 1];
					for (int i = 0; i < Config2.keySeed.length; ++i)
					{
						tmp[i << 1] = Config2.keySeed[i];
						tmp[(i << 1)+1] = (byte) Math.abs(random.nextInt());
					}

					Cipher encryptor = new Cipher();
					requestMessage.encryptedKey = encryptor.process(Config2.keyCipherKey,
                                                tmp, 1);
					requestMessage.cipherType = 0;

					// Cookie info.
					byte[] cookie = store.getBytes(524303);
					if (null == cookie
							|| 0 == cookie.length)
					{
						// Each cookie field is built only when its stored bytes are missing or
						// empty; otherwise it stays unset.
						requestMessage.cookie = Config2.buildCookie((byte) 0,
                                                        (byte) 2, Config2.clientId);
					}

					cookie = store.getBytes(524304);
					if (null == cookie
							|| 0 == cookie.length)
					{
						requestMessage.digest = Config2.buildCookie((byte) 1,
                                                        (byte) 2, Config2.clientId);
					}

					cookie = store.getBytes(524305);
					if (null == cookie
							|| 0 == cookie.length)
					{
						requestMessage.key = Config2.buildCookie((byte) 2,
                                                        (byte) 2, Config2.clientId);
					}
				}
				catch (Exception e)
				{
				}
			}

			// Refreshes server config.
			if ((requestType & 4) == 4)
			{
				// fillRequest also resets the session id when the state is not idle.
				fillRequest(requestMessage, a_state);
			}

			if ((requestType & 8) == 8)
			{
				try
				{
					LiteResponse config = Config2.getThumbnailConfig();
					if (null != config)
					{
						requestMessage.locale = config.locale;
						requestMessage.region = config.region;
					}
				}
				catch (Exception e)
				{
				}
			}

			if((requestType & 0x20)  == 32)
			{
				// Visit counts start the parameters when present. Then come usetime from the
				// store, ac_login_st (1 when an msid exists), bm_st (0 once bookmarks have synced)
				// and bm_num.
				String url = BrowserController.formatVisitCounts();
				if(null != url && !url.equals(""))
				{
					requestMessage.params = url;
				}
				requestMessage.params += "&usetime="+RecordStoreDb.getDb3Store().getLong(65559);
				String histry = CookieManager.getInstance().getMsid();
				requestMessage.params += "&ac_login_st="+((histry == null || histry.equals(""))?0:1);
				RecordStoreDb.getDb1Store().loadItems((byte) 6);
				requestMessage.params += "&bm_st="+((Config2.loginTime > 0)?0:1);
				int bmItemNum;
				// Under 6 folders gives bucket 1, 6 to 20 gives 2 and 21 or more gives 3; for
				// example, 12 folders gives 2.
				if((bmItemNum = ActiveScreen.countFolders())<6)
					bmItemNum = 1;
				else if( bmItemNum >5 && bmItemNum <21)
					bmItemNum = 2;
				else
					bmItemNum = 3;
				requestMessage.params += "&bm_num=" + bmItemNum;
				navigator.saveVisitCounts();
			}

			if((requestType & 0x40) == 64 && Config2.itemListEnabled)
			{
				// lastLevel comes from the last item list reply, via copyItemList.
				requestMessage.level = lastLevel;
			}

			// Encodes request into bytes
			ByteBuffer buf =  new ByteBuffer();
			// The message is encoded, encrypted with the request key and wrapped as a "getLite"
			// call on service "lite" under the parameter "cb".
			requestMessage.onOpen(buf);

			byte[] tmp = buf.toByteArray();

			//encrypt
			Cipher encryptor = new Cipher();
			byte[] data = encryptor.process(Config2.requestCipherKey, tmp, 1);

			// Wraps the request into an RPC call.
			data = encodeRequest("getLite", MediaUtil.nextId(), "lite","cb", data);
			// encodeRequest returns null on failure, and the request is then dropped without
			// notice.
			if(data == null || data.length<=0)
				return;
			String handle = String.valueOf(MediaUtil.nextId());
			// This request has no Q-UA header, which routes its failures to the sync-status branch
			// of onRequestFailed.
			HttpRequest message = new HttpRequest(100,
					Config2.getProperty("9"), data);
			message.method="POST";
			message.priority = 5;
			message.setHeader("Content-Type", "text/xml");
			message.rawBody = true;
			message.background = true;
			message.tag = handle;
			if (null != transport)
			{
				transport.send(message);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Sends a ping request.
	 */
	public final void sendPing()
	{
		// Type 2 alone is the only type for which the reply's update result and errors are shown
		// to the user.
		sendRequest(2, Config2.currentState);
	}

	/**
	 * Encodes data into an RPC call.
	 *
	 * @param a_command  String
	 * @param a_sequence int
	 * @param a_service  String
	 * @param a_method   String
	 * @param a_param    Object
	 *
	 * @return byte[]
	 */
	private static byte[] encodeRequest(final String a_command,
	    final int a_sequence,
	    final String a_service,
	    final String a_method,
	    final Object a_param)
	{
		// Returns null if any step throws.
		byte[] tmp = null;

		// Creates rpc.
		try
		{
			// RPC format auto writer
			ObjectReader rpc = new ObjectReader();

			rpc.setCommand(a_command);
			rpc.setSequence(a_sequence);
			rpc.setService(a_service);
			rpc.writeObject(a_method, a_param);
			tmp = rpc.toByteArray();
		}
		catch (Exception e2)
		{
		}

		return tmp;
	}

	/**
	 * Sends the bookmark sync request.
	 * @param sync whether to show the syncing tip
	 */
	public final synchronized void sendBookmarks(boolean sync)
	{
		// The syncing tip 433 is shown only when asked, as on mergeBookmarks' retries.
		if(sync)
		{
			Widget cur = display.getCurrentScreen();
			if(cur instanceof BaseScreen)
			{
				((BaseScreen)cur).showPopup(Menu.getCaption(433), false);
			}
		}
		// buildBookmarkRequest returns null when there is no msid; that null is passed on as the
		// parameter.
		byte[] data = encodeRequest("syncBookMark", MediaUtil.nextId(), "bookmark", "req", buildBookmarkRequest());
		String handle = String.valueOf(MediaUtil.nextId());
		HttpRequest req = new HttpRequest(100,
				Config2.getProperty("9"), data);
		req.method="POST";
		req.priority = 5;
		req.setHeader("Content-Type", "application/multipart-formdata");
		// The Q-UA header marks this as a bookmark request for dispatchResource and
		// onRequestFailed.
		req.setHeader("Q-UA", Config2.userAgent);
		req.rawBody = true;
		req.background = false;
		req.tag = handle;
		if(transport != null){
			transport.send(req);
		}
	}

	/**
	 * Returns bookmark request body.
	 */
	private synchronized BookMarkMessage buildBookmarkRequest(){
		// Builds a type 1 root. It holds a type 4 profile envelope, with type 7 device info and
		// type 6 access info, and a type 2 body with one type 3 history of change version 1.
		BookMarkMessage re = new BookMarkMessage();
		re.type = 1;
		BookMarkMessage envelope = new BookMarkMessage();
		envelope.type = 4;
		Config2.refreshClientInfo();
		BookMarkMessage info = new BookMarkMessage();
		info.type = 7;
		info.userId = "";
		info.deviceId = Config2.getDeviceId();
		info.userAgent = Config2.userAgent;
		info.platform = Config2.getPlatform();
		info.subscriberId = "";
		info.imei = "";
		info.vendor = Config2.getVendor();
		info.channel = Config2.channel;
		info.clientVersion = Config2.clientVersion;
		info.deviceModel = Config2.getModel();
		info.carrier = Config2.getCarrier();
		info.extension = "";
		info.mcc = (short)(Config2.getMcc().equals("")?0:
                                    Integer.parseInt(Config2.getMcc()));
		info.mnc = (short)(Config2.getMnc().equals("")?0:
                                    Integer.parseInt(Config2.getMnc()));
		envelope.userBase = info;

		BookMarkMessage accessInfo = new BookMarkMessage();
		accessInfo.type = 6;

		envelope.extraInfo = accessInfo;

		envelope.requestKey = CookieManager.getInstance().getMsid();
		// With no msid, no request body is built.
		if(envelope.requestKey == null)
			return null;
		envelope.requestFlag = 1;
		re.profileRequest = envelope;
		BookMarkMessage data = new BookMarkMessage();
		data.type = 2;

		BookMarkMessage change = new BookMarkMessage();
		change.type = 3;
		change.changeVersion = 1;
		if(Config2.loginTime == 0)
		{
			RecordStoreDb store = RecordStoreDb.getDb1Store();
			store.loadItems((byte) 6);
		}
		// After the first sync, the history lists changes. Deletions from pendingOps carry only
		// the node id and the marker retryCount. Pending items carry their recorded operation.
		// Every current item carries its pending operation, or operation 3 with only id, priority
		// and retryCount. Before the first sync the list is null.
		if(Config2.loginTime != 0)
		{
			if(ActiveScreen.pendingOps != null)
			{
				Enumeration enumer = ActiveScreen.pendingOps.keys();
				while(enumer.hasMoreElements())
				{
					BookMarkMessage change_2 = new BookMarkMessage();
					change_2.type = 5;
					Integer key = (Integer)enumer.nextElement();
					Byte value = (Byte)ActiveScreen.pendingOps.get(key);
					Integer nodeId = key;
					Byte opreation = value;
					if(opreation.byteValue() == 2)
					{
						BookMarkMessage item_2 = new BookMarkMessage();
						item_2.resultCode = nodeId.intValue();
						item_2.title = "";
						item_2.url = "";
						item_2.retryCount = 819087957;
						change_2.item = item_2;
						change_2.operation = opreation.byteValue();
						change.changeItems.addElement(change_2);
					}
				}
				if(hasPendingItems)
				{
					// Each pending item is added once, with the operation of the first pendingOps
					// key equal to its id; items with no such key are left out.
					for(int m=0;m<pendingItems.size();m++)
					{
						BookMarkMessage change_2 = (BookMarkMessage)pendingItems.elementAt(m);
						Enumeration enumer_2 = ActiveScreen.pendingOps.keys();
						while(enumer_2.hasMoreElements())
						{
							BookMarkMessage change_3 = new BookMarkMessage();
							change_3.type = 5;
							Integer key_2 = (Integer)enumer_2.nextElement();
							Byte value_2 = (Byte)ActiveScreen.pendingOps.get(key_2);
							Integer nodeId_2 = key_2;
							Byte opreation_2 = value_2;
							if(change_2.resultCode == nodeId_2.intValue())
							{
								change_3.item = change_2;
								change_3.operation = opreation_2.byteValue();
								change.changeItems.addElement(change_3);
								break;
							}
						}
					}
				}
			}
			Vector visits = ActiveScreen.getItems();
			for(int j=0;j<visits.size();j++){
				BookMarkMessage item = (BookMarkMessage)visits.elementAt(j);
				if(ActiveScreen.pendingOps != null
						&& ActiveScreen.pendingOps.containsKey(
                                                        new Integer(item.resultCode)))
				{
					Enumeration enumer = ActiveScreen.pendingOps.keys();
					while(enumer.hasMoreElements())
					{
						BookMarkMessage change_2 = new BookMarkMessage();
						change_2.type = 5;
						Integer key = (Integer)enumer.nextElement();
						Byte value = (Byte)ActiveScreen.pendingOps.get(key);
						Integer nodeId = key;
						Byte opreation = value;
						if(item.resultCode == nodeId.intValue())
						{
							change_2.item = item;
							change_2.operation = opreation.byteValue();
							change.changeItems.addElement(change_2);
							break;
						}
					}
				}
				else
				{
					BookMarkMessage change_2 = new BookMarkMessage();
					change_2.type = 5;
					BookMarkMessage item_2 = new BookMarkMessage();
					item_2.resultCode = item.resultCode;
					item_2.priority = item.priority;
					item_2.retryCount = item.retryCount;
					item_2.title = "";
					item_2.url = "";
					change_2.item = item_2;
					change_2.operation = 3;
					change.changeItems.addElement(change_2);
				}
			}
		}
		else
			change.changeItems = null;
		// The change time echoes the login time, which mergeBookmarks updates from each reply.
		change.changeTime = Config2.loginTime;
		change.changeTo = 0L;
		data.histories.addElement(change);
		re.syncBody = data;
		return re;
	}

	/**
	 * Shows sync alert.
	 */
	private void showSyncError()
	{
		// Only a plain ping shows the error; all other types fail silently here.
		if (requestType == 2)
		{
			navigator.showAlert(Menu.getCaption(157),
                                    3, BrowserController.mediaDialogId);
			((Canvas) display).repaint();
			pendingUrl=null;
		}
	}

	public final void clearPendingUrl()
	{
		// Lets callers drop the update url once it has been handled.
		pendingUrl=null;
	}

	/**
	 * @return String
	 */
	public final String getPendingUrl()
	{
		return pendingUrl;
	}

	public final void onRequestFailed(final int a_error,
                                          final HttpRequest a_request,
                                          final String a_url)
	{
		// Only the bookmark sync request carries Q-UA: its failure counts as an empty reply, so it
		// is resent and the third failure shows tip 430.
		if (null != a_request.getHeader("Q-UA"))
		{
			mergeBookmarks(new BookMarkMessage());
			return;
		}
		// Types 111, 103, 47, 39, 27 and 2 reset the sync status to 0; any other type returns
		// without changing it.
		if (requestType != 111
				&& requestType != 103
				&& requestType != 47
				&& requestType != 39
				&& requestType != 27
				&& requestType != 2.0F)
		{
			if (requestType == 2)
			{
				showSyncError();
			}
			return;
		}
		// Sync status becomes 0 for the sync and ping types, and startSync sets it back to 1.
		Config2.syncStatus = 0;
		// The check above lets a ping (type 2) through to here, so its failure alert is shown here.
		showSyncError();
	}

	/**
	 * Does nothing; replies arrive through dispatchResource.
	 */
	public final void onRequestDone(final int a_mask,
                                        final HttpRequest a_request,
                                        final Vector a_result)
	{
	}

	/**
	 * Checks whether the pending update is mandatory.
	 * @return redirect state
	 */
	public final boolean isRedirectPending()
	{
		// True only after a successful ping reply of version 2, until the next successful bit 2
		// reply.
		return redirectPending;
	}

	public final void startSync()
	{
		// The status becomes 2 on a code 0 reply and 0 on failure. Type 111 (0x6F) covers every
		// bit; without thumbnails, 103 (0x67) leaves out bit 8 and gets a type 8 follow-up.
		Config2.syncStatus = 1;
		if(Config2.thumbnailEnabled)
		{
			sendRequest(111, Config2.currentState);
			return;
		}
		sendRequest(103, Config2.currentState);
	}

	public final void startRefresh()
	{
		// Nothing is sent in the idle state; otherwise only the config bit (4) is requested.
		if(Config2.currentState == Config2.idleState)
			return;
		Config2.configChecked = false;
		sendRequest(4, Config2.currentState);
	}

	/**
	 * Copy item list.
	 * @param litersp   item list from response
	 * @return item list array
	 */
	private static Vector copyItemList(LiteResponse litersp)
	{
		// A missing setting list returns null, which clears Config2.itemList in dispatchResource
		// and leaves lastLevel unchanged.
		Vector data = litersp.settingList;
		if(data == null)
			return null;
		// The copy is shallow, with twice the source's size as its initial capacity.
		Vector _data = new Vector(data.size()<<1);
		for(int i=0;i<data.size();i++)
			_data.addElement(data.elementAt(i));
		lastLevel = litersp.maxRows;
		return _data;
	}
}
