/*
 * Loads pages into the cache manager's page entries and refreshes channel data on a timer, all
 * through one lazily created instance. A worker thread takes queued tasks and turns them into a
 * homepage build or a resource load. Callers can also fetch pages, post buffers or send referenced
 * requests directly. Each load first replaces any entry under the same key using createEntry. It
 * then tags the request with that entry's group and session using attachRequest, and then
 * dispatches cached data or sends the request through the transport. The CacheManager singleton
 * supplies the storage, fetchers, transport and notifier, so refreshSettings must be called again
 * whenever that singleton is replaced.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Acts as the timer and menu callback (onEvent) and as the body of its own worker thread (run). It
 * keeps the channel refresh settings in record store 3 under keys 65542 to 65544.
 */
public final class PageLoader2 implements CookieListener, Runnable {
   private CacheManager storage;
   public CacheManager settings;
   public ResourceStore resourceLoader;
   private ResourceStore fetcher;
   private HttpTransport requestQueue;
   public Notifier notifier;
   private CacheManager responseSaver;
   /**
    * A hot request built by sendHotRequest while Config2.pending is false; a later call with a
    * null group name picks it up again.
    */
   private HttpRequest pendingRequest;
   private TaskQueue taskQueue = new TaskQueue();
   private Thread worker;
   private boolean running;
   private static PageLoader2 instance;
   /**
    * Holds up to four recent home entries, with no repeats, and is never cleared, so the homepage
    * shows the first four entries it ever collected.
    */
   private Vector hotList = new Vector();
   /**
    * Set by onEvent after five minutes without activity; resumeIfExpired clears it and re-arms the
    * refresh timer.
    */
   public boolean expired = false;
   public long lastActivityTime = 0L;
   /**
    * Channel codes sent in each refresh poll; each element is read as an Integer and narrowed to a
    * short.
    */
   public Vector channelIds;
   private int sessionFlag;
   public int refreshMinutes;
   /**
    * The hash of channelIds taken when the timer was scheduled; onEvent uses it to tell timer
    * events from menu item events, and cancelRefresh resets it to 0.
    */
   private int timerId;
   /**
    * The last poll sent; pollRefresh checks its response code and secure flag before sending
    * another one.
    */
   private HttpRequest lastPoll;
   /**
    * Six spacing values measured from the homepage layout: link x, link height, vertical link gap,
    * gap after a counted header, gap between a link and the next header, and horizontal link gap.
    */
   public int[] layoutMetrics;
   /**
    * Links created by the single buildHotEntries run, shared by every instance.
    */
   private static Vector hotEntries;

   private PageLoader2() {
      this.running = true;
      CacheManager cm = (this.settings = CacheManager.getInstance());
      this.resourceLoader = cm.storage.dispatcher;
      this.fetcher = cm.storage.fetcher;
      this.requestQueue = cm.taskQueue;
      this.notifier = cm.session;
      this.storage = this.settings;
      this.responseSaver = CacheManager.getInstance();
      // The worker starts before the channel settings below are read, so run may begin taking
      // tasks while the constructor is still loading them.
      this.worker = new Thread(this);
      this.worker.start();
      PageLoader2 self;
      RecordStoreDb db = RecordStoreDb.getDb3Store();
      (self = this).channelIds = db.getVector(65543, 2);
      // Restores the persisted channels, session flag and interval; the timer is armed only when
      // at least one channel was saved.
      self.sessionFlag = db.getInt(65542);
      self.refreshMinutes = db.getInt(65544);
      if (self.channelIds != null && self.channelIds.size() > 0) {
         self.scheduleRefresh();
      }

   }

   /**
    * Creates the instance on first use, which also starts its worker thread; later calls return
    * the same object.
    */
   public static PageLoader2 getInstance() {
      if (instance == null) {
         instance = new PageLoader2();
      }

      return instance;
   }

   /**
    * Re-reads every collaborator from the current CacheManager singleton, in the same way the
    * constructor does.
    */
   protected final void refreshSettings() {
      CacheManager cm = (this.settings = CacheManager.getInstance());
      this.resourceLoader = cm.storage.dispatcher;
      this.fetcher = cm.storage.fetcher;
      this.requestQueue = cm.taskQueue;
      this.notifier = cm.session;
      this.storage = CacheManager.getInstance();
      this.responseSaver = CacheManager.getInstance();
   }

   /**
    * Null tasks are ignored; every task is queued with priority 5.
    */
   public void enqueue(StringPairKey task) {
      if (task != null) {
         TaskQueue queue = this.taskQueue;
         queue.enqueue(task, 5, false, -1L);
      }
   }

   /**
    * Loops until running turns false, taking one task per pass. Any exception from a task is
    * swallowed so that the worker keeps going.
    */
   public final void run() {
      while(this.running) {
         try {
            StringPairKey task;
            if ((task = (StringPairKey)this.taskQueue.pollTask(0, (Object)null, 0L)) != null) {
               // State 1 carries [page url, response bytes]. State 2 carries [group, url, referer,
               // type, data, session key]; note that the session key sits at index 5 but is passed
               // as the second argument.
               switch(task.state) {
               case 1:
                  this.buildHomepage((String)task.values.get(0), (byte[])task.values.get(1));
                  break;
               case 2:
                  String groupName = (String)task.values.get(0);
                  String resourceUrl = (String)task.values.get(1);
                  String referer = (String)task.values.get(2);
                  String resourceType = (String)task.values.get(3);
                  byte[] resourceData = (byte[])task.values.get(4);
                  this.loadResource(groupName, (String)task.values.get(5), resourceUrl, referer, resourceType, resourceData);
               }
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Rewrites request type 50 to 55 so that attachRequest accepts it, then loads the page without
    * marking it as cached.
    */
   public final String fetchPage(String url, HttpRequest request) {
      if (request.type == 50) {
         request.type = 55;
      }

      return this.fetchPageInternal(url, request, true, false);
   }

   /**
    * Chooses POST when the body holds at least one byte and adds a form Content-Type when none is
    * set; otherwise it chooses GET. Requests to hosts that Config2 allows are marked cacheable.
    */
   private static void prepareRequest(HttpRequest request) {
      byte[] body;
      if ((body = request.body) != null && body.length > 0) {
         request.method = "POST";
         String contentType;
         if ((contentType = request.getHeader("Content-Type")) == null || contentType.trim().equals("")) {
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
         }
      } else {
         request.method = "GET";
      }

      request.priority = 5;
      if (Config2.isAllowedHost(Dispatcher.getHost(request.url))) {
         request.cacheable = true;
      }

   }

   /**
    * Drops any old entry and cancels the scheduler job for the key. It then releases anything
    * still stored under the key, so the fresh BrowserPage it adds is the only entry for groupKey.
    * Each call returns a newly built object.
    */
   private BrowserPage createEntry(BrowserPage existingEntry, String groupKey, String sessionKey, HttpRequest request) {
      if (existingEntry != null) {
         this.storage.removeEntry(existingEntry, true);
      }

      CacheManager cacheManager;
      (cacheManager = CacheManager.getInstance()).scheduler.cancel(groupKey);
      if (this.storage.findEntry(groupKey) != null) {
         this.storage.releaseEntry(groupKey);
      }

      BrowserPage newEntry;
      (newEntry = new BrowserPage()).groupName = groupKey;
      if (sessionKey != null) {
         newEntry.sessionKey = sessionKey;
      }

      newEntry.homeUrl = request.url;
      newEntry.frameName = request.content;
      this.storage.addEntry(newEntry);
      return newEntry;
   }

   /**
    * Only request types 52, 55 and 57 map to a task code; any other type returns null and leaves
    * the request unattached. An attached request takes the page's group and session and a new
    * request id, and is registered with storage under the page's group.
    */
   private HttpRequest attachRequest(BrowserPage page, HttpRequest request) {
      int taskCode;
      switch(request.type) {
      case 52:
         taskCode = 101;
         break;
      case 55:
         taskCode = 104;
         break;
      case 57:
         taskCode = 105;
         break;
      default:
         taskCode = -1;
      }

      if (taskCode == -1) {
         return null;
      } else {
         request.groupName = page.groupName;
         request.sessionKey = page.sessionKey;
         request.requestId = MediaUtil.nextIdString();
         this.storage.attachResource(page.groupName, request);
         return request;
      }
   }

   /**
    * Returns the page's session key once the request has been replayed or sent, and null on any
    * failure.
    */
   protected final String fetchPageInternal(String url, HttpRequest request, boolean sync, boolean cached) {
      boolean removeOnExit = false;
      BrowserPage page = null;

      try {
         page = this.storage.findEntry(url);
         BrowserPage created = this.createEntry(page, url, (String)null, request);
         if (page != null && page == created) {
            return page.sessionKey;
         }

         page = created;
         page.ready = false;
         page.loaded = cached;
         // A rejected request type sets removeOnExit, so the finally block drops the new entry and
         // the method returns null.
         if (this.attachRequest(page, request) != null) {
            String normalizedUrl = Dispatcher.normalizeUrl(request.url, "http://");
            request.setUrl(normalizedUrl);
            // Type 57 requests skip the cached-response replay and always go to the network.
            if (request.type != 57) {
               page.registerRequest(request);
               HttpRequest cachedRequest;
               // The replay happens only when a response stored under this key has the same URL,
               // compared without regard to case.
               if ((cachedRequest = this.storage.getResource(url)) != null && cachedRequest.url.equalsIgnoreCase(request.url)) {
                  // Replay the already loaded response under the new page
                  cachedRequest.cancelled = false;
                  cachedRequest.groupName = request.groupName;
                  cachedRequest.sessionKey = request.sessionKey;
                  cachedRequest.requestId = request.requestId;
                  byte[] data = cachedRequest.data;
                  cachedRequest.writeBody(data, 0, data.length, cachedRequest.cached);
                  this.responseSaver.dispatchResource(cachedRequest);
                  Vector chain;
                  // Requests chained to the stored response are replayed the same way, in list
                  // order, under the new ids. The stored resource is removed afterwards so that it
                  // is used only once.
                  if ((chain = this.storage.getResourceChain(url)) != null) {
                     for(int i = 0; i < chain.size(); ++i) {
                        HttpRequest chained;
                        (chained = (HttpRequest)chain.elementAt(i)).cancelled = false;
                        chained.groupName = request.groupName;
                        chained.sessionKey = request.sessionKey;
                        chained.requestId = request.requestId;
                        byte[] chainedData = chained.data;
                        chained.writeBody(chainedData, 0, chainedData.length, chained.cached);
                        this.responseSaver.dispatchResource(chained);
                     }
                  }

                  this.storage.removeResource(url);
                  return page.sessionKey;
               }
            }

            // Only protocol types 1, 5 and 9 are sent. For any other type the method returns null
            // but the new entry stays, because removeOnExit is still false.
            switch(Dispatcher.getProtocolType(normalizedUrl)) {
            case 1:
            case 5:
            case 9:
               if (request.type == 55 || request.type == 56 || request.type == 57) {
                  request.showProgress = Config.defaultFlag;
                  // The status starts at 510 and becomes 710 for type 57, which also hides the
                  // progress display. The status is emitted before the request is sent.
                  int status = 510;
                  if (request.type == 56) {
                     status = 600;
                  } else if (request.type == 57) {
                     status = 710;
                     request.showProgress = false;
                  }

                  this.notifier.emit(status, request.groupName, request.sessionKey, (Object)null, 5);
                  prepareRequest(request);
               }

               this.requestQueue.send(request);
               return page.sessionKey;
            default:
               return null;
            }
         }

         removeOnExit = true;
      } catch (Exception e) {
         // On failure the new entry is removed here; removeOnExit is still false at that point, so
         // the finally block does not remove it a second time.
         try {
            if (page != null) {
               this.storage.removeEntry(page, true);
            }
         } catch (Exception e1) {
         }

         return null;
      } finally {
         try {
            if (page != null && removeOnExit) {
               this.storage.removeEntry(page, true);
            }
         } catch (Exception e) {
         }

      }

      return null;
   }

   /**
    * Loads a resource from the local fetch cache instead of the network and returns the caller's
    * session key in every case.
    */
   private String loadResource(String groupName, String sessionKey, String resourceUrl, String referer, String resourceType, byte[] resourceData) {
      boolean gotResponse = false;
      BrowserPage page = null;

      try {
         String cacheKey = BrowserPage.buildKey(groupName, resourceUrl, resourceData);
         // Returning here still runs the finally block. With gotResponse false, status 5011 is
         // emitted even though no entry has been created yet.
         if (!this.fetcher.isFetchable(cacheKey)) {
            return sessionKey;
         }

         HttpRequest loadRequest;
         (loadRequest = new HttpRequest(55, resourceUrl, resourceData)).setHeader("Referer", referer);
         loadRequest.groupName = groupName;
         loadRequest.sessionKey = sessionKey;
         page = this.storage.findEntry(groupName);
         BrowserPage created = this.createEntry(page, groupName, sessionKey, loadRequest);
         if (page != null && page == created) {
            return page.sessionKey;
         }

         page = created;
         CacheEntry fresh;
         // The cached bytes and entity tag go onto the request; the page is marked locked and
         // ready before the empty-body check.
         if ((fresh = this.fetcher.getEntry(cacheKey)) == null) {
            return sessionKey;
         }

         loadRequest.setData(fresh.bytes, false);
         loadRequest.cacheTag = fresh.etag;
         page.locked = true;
         page.ready = true;
         if (fresh.bytes == null || fresh.bytes.length <= 0) {
            return sessionKey;
         }

         // gotResponse turns true only after a successful attach and dispatch, so a rejected or
         // empty load is reported as 5011.
         if (this.attachRequest(page, loadRequest) != null) {
            page.homeUrl = loadRequest.url;
            page.frameName = loadRequest.content;
            this.responseSaver.dispatchResource(loadRequest);
            gotResponse = true;
         }
      } catch (Exception e) {
         return sessionKey;
      } finally {
         // Anything but a dispatched response is reported as failed and its entry dropped
         try {
            if (!gotResponse) {
               this.notifier.emit(5011, groupName, sessionKey, "", 5);
               if (page != null) {
                  this.storage.removeEntry(page, true);
               }
            }
         } catch (Exception e) {
         }

      }

      return sessionKey;
   }

   /**
    * Wraps postBody as a response from the app Buffer address and dispatches it under a new
    * session key. That key is returned even when the try block fails, because exceptions are
    * swallowed.
    */
   public final String postData(String groupName, byte[] postBody, byte cacheMode) {
      String sessionKey = MediaUtil.nextIdString();

      try {
         HttpRequest request;
         (request = new HttpRequest(55, "app://Buffer/", (byte[])null)).groupName = groupName;
         // The byte cacheMode is stored in the request's cacheTag field.
         request.cacheTag = cacheMode;
         BrowserPage existing = this.storage.findEntry(groupName);
         BrowserPage page = this.createEntry(existing, groupName, sessionKey, request);
         if (existing != null && existing == page) {
            return existing.sessionKey;
         }

         request.setData(postBody, false);
         page.locked = true;
         this.attachRequest(page, request);
         page.homeUrl = request.url;
         page.frameName = request.content;
         this.responseSaver.dispatchResource(request);
      } catch (Exception e) {
      }

      return sessionKey;
   }

   /**
    * Parses responseData into a fresh page, then inserts a "recent links" header section, a set of
    * links and a history item. It measures spacing from the existing links, adds hot search links,
    * and hands the page to PageLoader. The entry is always removed in the finally block, and the
    * method returns null.
    */
   private String buildHomepage(String pageUrl, byte[] responseData) {
      BrowserPage page = null;

      try {
         HttpRequest request;
         (request = new HttpRequest(55, "app://homepage/", (byte[])null)).showProgress = false;
         page = this.storage.findEntry(pageUrl);
         BrowserPage created = this.createEntry(page, pageUrl, (String)null, request);
         if (page != null && page == created) {
            return page.groupName;
         }

         page = created;
         page.ready = true;
         page.locked = true;
         page.title = "utf-8";
         page.host = new Header();
         page.host.load(responseData);
         new ByteTagParser(page, page.host, false).parseRecords(responseData);
         page.finish(true);

         // Elements of type 50 take the host's x and width so that they span the full content
         // width.
         for(int i = 0; i < page.host.items.size(); ++i) {
            Element elem;
            if ((elem = (Element)page.host.items.get(i)).type == 50) {
               elem.x = ((Element)page.host).x;
               elem.width = page.host.width;
            }
         }

         int totalElems = page.host.items.size();
         int linkCount = 0;
         Vector recent;
         if ((recent = ActiveScreen.getHomeEntries()) != null) {
            for(int i = 0; i < recent.size(); ++i) {
               // indexOf compares with equals, which for String[] entries means the same array
               // object, so duplicates are caught only when the same array instance comes back.
               if (this.hotList.size() < 4 && this.hotList.indexOf(recent.elementAt(i)) == -1) {
                  this.hotList.addElement(recent.elementAt(i));
               }
            }
         }

         if (this.hotList != null && this.hotList.size() != 0) {
            linkCount = this.hotList.size();
         }

         // Measure the layout spacing used by the page's links and headers
         int[] metrics = new int[6];
         int count = page.host.items.size();

         // Each metric is set at most once, from the first element that qualifies.
         for(int i = 0; i < count; ++i) {
            Element checkElem;
            // Metrics 0 and 1 take the x and height of the first type 49 element without children.
            if ((checkElem = (Element)page.host.items.get(i)).type == 49 && checkElem.children == null && metrics[0] == 0 && metrics[1] == 0) {
               metrics[0] = checkElem.x;
               metrics[1] = checkElem.height;
            }

            if (checkElem.type == 49 && checkElem.children == null && metrics[2] == 0) {
               for(int j = i + 1; j < count; ++j) {
                  Element nextElem;
                  int gap;
                  // The vertical gap counts only when it is positive and smaller than the link's
                  // own height. For example, a link at y 40 and height 20 followed by an element
                  // at y 64 gives a gap of 4.
                  if ((gap = (nextElem = (Element)page.host.items.get(j)).y - checkElem.y - checkElem.height) < checkElem.height && gap > 0 && metrics[2] == 0) {
                     metrics[2] = gap;
                  }

                  if (nextElem.type == 49 && nextElem.children == null && metrics[5] == 0) {
                     // Metric 5 is the horizontal distance from the current link's right edge to
                     // the next childless type 49 element.
                     metrics[5] = nextElem.x - checkElem.x - checkElem.width;
                  }
               }
            }

            // Metric 3 is the first positive gap below a header whose attribute 204 is positive,
            // again shorter than that header's height.
            if (checkElem.type == 50 && checkElem.getInt((short)204) > 0 && metrics[3] == 0) {
               for(int j = i + 1; j < count; ++j) {
                  Element nextElem;
                  int gap;
                  if ((gap = (nextElem = (Element)page.host.items.get(j)).y - checkElem.y - checkElem.height) < checkElem.height && gap > 0 && metrics[3] == 0) {
                     metrics[3] = gap;
                  }
               }
            }

            // Metric 4 is the space between a type 49 element and the type 50 element that comes
            // right after it.
            if (checkElem.type == 50 && i > 0 && metrics[4] == 0) {
               Element previous;
               if ((previous = (Element)page.host.items.get(i - 1)).type == 49 && metrics[4] == 0) {
                  metrics[4] = checkElem.y - previous.y - previous.height;
               }
            }
         }

         this.layoutMetrics = metrics;
         ByteArrayBuilder segments = new ByteArrayBuilder();
         Hashtable attributes;
         (attributes = new Hashtable()).put("203", "\u6700\u5e38\u8bbf\u95ee");
         // Attribute 204 holds the link count plus one, for the history item.
         attributes.put("204", "" + (linkCount + 1));
         Element header;
         (header = new TlvNode(page.host, TlvNode.encode(attributes))).type = 50;
         attributes.clear();
         attributes.put("155", "\u66f4\u591a\u5386\u53f2\u8bb0\u5f55...");
         Element historyItem;
         (historyItem = new TlvNode(page.host, TlvNode.encode(attributes))).type = 28672;
         // The history item takes the link x and height from the metrics; its width is the
         // measured width of its label.
         historyItem.width = Fonts.getFont().stringWidth(historyItem.getString((short)155));
         historyItem.x = this.layoutMetrics[0];
         historyItem.height = this.layoutMetrics[1];
         historyItem.resolved = true;
         attributes.clear();
         int headerIndex = -1;
         // Offset starts at metric 3. For example, with metric 3 at 4, link height 20 and metric 2
         // at 2, two links sit at 4 and 26 below the header, and the history item sits at 48.
         int offset = this.layoutMetrics[3];

         for(int i = 0; i < totalElems; ++i) {
            Element current;
            // The header is placed only where a type 50 element carries the same 203 label that
            // this method assigns to its own header.
            if ((current = (Element)page.host.items.get(i)).type == 50 && current.getString((short)203).equals("\u6700\u5e38\u8bbf\u95ee")) {
               headerIndex = i;
               header.x = current.x;
               header.width = current.width;
               header.height = current.height;
               header.y = current.y;
               segments.set(i, header);

               // Insert the recently visited links below the header
               for(int j = 0; j < linkCount; ++j) {
                  String label;
                  String[] linkData;
                  // A link without a title shows its URL; a label wider than the header is cut to
                  // fit.
                  if ((label = (linkData = (String[])this.hotList.elementAt(j))[0]) == null || label.length() == 0) {
                     label = linkData[1];
                  }

                  if (Fonts.getFont().stringWidth(label) > current.width) {
                     label = MediaUtil.truncateText(label, current.width, Fonts.getFont(), Config2.getCharWidth());
                  }

                  attributes.put("155", label);
                  attributes.put("110", linkData[1]);
                  attributes.put("12", "2");
                  Element linkElem = new TlvNode(page.host, TlvNode.encode(attributes));
                  attributes.clear();
                  linkElem.type = 49;
                  linkElem.x = this.layoutMetrics[0];
                  linkElem.width = Fonts.getFont().stringWidth(linkElem.getString((short)155));
                  linkElem.height = this.layoutMetrics[1];
                  linkElem.y = header.y + header.height + offset;
                  linkElem.resolved = true;
                  offset += linkElem.height + this.layoutMetrics[2];
                  // Links go into slots i+1 to i+linkCount and the history item into slot
                  // i+linkCount+1. For a header at slot 3 with two links, the links fill slots 4
                  // and 5 and the history item fills slot 6.
                  segments.set(i + j + 1, linkElem);
                  page.host.contentHeight += linkElem.height;
               }

               historyItem.y = header.y + header.height + offset;
               segments.set(i + linkCount + 1, historyItem);
               // The content height grows by the link gaps and metric 3 here; each link's own
               // height was already added inside the loop.
               page.host.contentHeight += historyItem.height + this.layoutMetrics[2] * linkCount + this.layoutMetrics[3];
               offset += historyItem.height + this.layoutMetrics[4];
            }

            // Every element after the header moves down by the total inserted offset. Its children
            // move too, and it shifts linkCount+1 slots, so the original slot 4 becomes slot 7 in
            // the example above.
            if (headerIndex >= 0 && i > headerIndex) {
               current.y += offset;
               if (current.children != null) {
                  for(int j = 0; j < current.children.length; ++j) {
                     current.children[j].y += offset;
                  }
               }

               segments.set(i + linkCount + 1, current);
            } else if (i != headerIndex) {
               segments.set(i, current);
            }
         }

         page.host.items = segments;
         // The hot words are appended after the rebuilt list, so the hot panel sits below the last
         // element.
         this.buildHotEntries(page.host, Config2.hotWords);
         PageLoader.getInstance().processPageCards(page);
         if (page.done) {
            PageLoader.getInstance().reportCancel(page);
         }
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if (page != null) {
               this.storage.removeEntry(page, true);
            }
         } catch (Exception e) {
         }

      }

      return null;
   }

   /**
    * Returns false only for null arguments. An entry found under url is dropped only when referrer
    * matches its home URL or frame name, ignoring case, and a mismatch returns false. With no
    * entry, the pair [url, referrer] is pushed onto the task queue and true is returned.
    */
   public final boolean notifyUrl(String url, String referrer) {
      if (url != null && referrer != null) {
         boolean refreshed = false;
         BrowserPage page;
         if ((page = this.storage.findEntry(url)) != null) {
            if (!referrer.equalsIgnoreCase(page.homeUrl) && !referrer.equalsIgnoreCase(page.frameName)) {
               return refreshed;
            }

            this.notifier.browser.remove(page.sessionKey);
            this.storage.removeEntry(page, true);
         } else {
            if (url != null && referrer != null) {
               String[] entry;
               (entry = new String[2])[0] = url;
               entry[1] = referrer;
               this.taskQueue.push(entry);
            }
         }

         refreshed = true;
         return refreshed;
      } else {
         return false;
      }
   }

   /**
    * Does nothing unless the cache manager's autoLoad is set. When the resource stored under
    * groupName already has this URL (a case-sensitive match), only a notice is reported. Otherwise
    * a closed request without progress and with new request and session ids is sent.
    */
   protected final void sendReferencedRequest(String groupName, String pageKey, String url, String referer) {
      CacheManager cm;
      if (!(cm = CacheManager.getInstance()).autoLoad) {
         return;
      }

      HttpRequest selectedResource;
      if ((selectedResource = this.storage.getResource(groupName)) != null && selectedResource.url.equals(url)) {
         PageLoader.getInstance().reportNotice(groupName, pageKey, url, referer);
      } else {
         HttpRequest onDemandRequest = new HttpRequest(55, url, (byte[])null);
         prepareRequest(onDemandRequest);
         onDemandRequest.closed = true;
         onDemandRequest.showProgress = false;
         onDemandRequest.setHeader("Referer", referer);
         onDemandRequest.groupName = groupName;
         onDemandRequest.requestId = MediaUtil.nextIdString();
         onDemandRequest.sessionKey = MediaUtil.nextIdString();
         this.requestQueue.send(onDemandRequest);
      }

   }

   /**
    * Clears the current URL when it equals key, then removes the key's resource, entry and stored
    * data and cancels its pending request.
    */
   public final void removePage(String key) {
      if (key == null) {
         return;
      }

      if (key.equals(this.settings.url)) {
         this.settings.setUrl((String)null);
      }

      this.storage.removeResource(key);
      this.storage.releaseEntry(key);
      CacheManager cm;
      (cm = CacheManager.getInstance()).storage.remove(key);
      (cm = CacheManager.getInstance()).taskQueue.cancelRequest(key);
   }

   public final Image loadImage(String key) {
      return this.resourceLoader.loadImage(key);
   }

   /**
    * Returns null for a null key, a missing entry or an entry without bytes.
    */
   public final byte[] loadBytes(String key) {
      if (key != null) {
         CacheEntry entry;
         if ((entry = this.resourceLoader.getEntry(key)) != null && entry.bytes != null) {
            return entry.bytes;
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Errors from the settings store are swallowed, and nothing is saved when that store is null.
    */
   public final void saveSetting(String cacheKey, String keyName) {
      try {
         if (this.settings.storage != null) {
            this.settings.storage.saveSetting(cacheKey, keyName);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Timer events whose id matches timerId poll again, or expire the refresh after 300000 ms (five
    * minutes) without activity. Any other event is treated as a menu item.
    */
   public final void onEvent(int eventType, MenuItem item) {
      if (eventType == this.timerId) {
         if (System.currentTimeMillis() - this.lastActivityTime >= 300000L) {
            this.expired = true;
            this.cancelRefresh();
         } else {
            this.pollRefresh();
         }

      } else {
         // An enabled item is fetched with its title as the page key: state 1 uses GET, and any
         // other state uses POST. Only state 0 attaches the payload as the body. A disabled item
         // emits event 1000 with its description and hint.
         if (item.enabled) {
            HttpRequest request = new HttpRequest(55, item.description, (byte[])null);
            request.method = item.state == 1 ? "GET" : "POST";
            if (item.state == 0) {
               request.body = item.payload;
            }

            request.cancelled = false;
            request.setHeader("Referer", item.hint);
            this.fetchPageInternal(item.title, request, true, true);
         } else {
            String title = item.title;
            String caption = item.caption;
            String description = item.description;
            String hint = item.hint;
            Vector details;
            (details = new Vector(2)).addElement(description);
            details.addElement(hint);
            this.notifier.emit(1000, title, caption, details, 5);
         }

      }
   }

   /**
    * True only when a resource is stored under pageUrl and its URL equals cacheKey, ignoring case.
    */
   public final boolean isCached(String pageUrl, String cacheKey) {
      HttpRequest cachedEntry;
      return (cachedEntry = this.storage.getResource(pageUrl)) != null && cachedEntry.url.equalsIgnoreCase(cacheKey);
   }

   /**
    * The interval is refreshMinutes converted to milliseconds, so 15 minutes gives 900000 ms. The
    * timer's title is "0", the same key that cancelRefresh cancels.
    */
   private void scheduleRefresh() {
      this.timerId = this.channelIds.hashCode();
      MenuItem timer;
      (timer = new MenuItem(this.timerId, (byte)1, this.refreshMinutes * 1000 * 60, -2147483647, this)).description = "";
      timer.title = "0";
      CacheManager cm;
      (cm = CacheManager.getInstance()).scheduler.schedule(timer);
   }

   /**
    * Resetting timerId to 0 stops onEvent from treating later events with a nonzero id as timer
    * ticks.
    */
   private void cancelRefresh() {
      CacheManager cm;
      (cm = CacheManager.getInstance()).scheduler.cancel("0");
      this.timerId = 0;
   }

   /**
    * A non-null group builds a type 101 request with one code and one encoded AdsRequest per card.
    * A null group reuses the request saved earlier. The request is sent only when Config2.pending
    * is set; otherwise it is kept for a later call.
    */
   public final void sendHotRequest(String groupName, Vector cards) {
      HttpRequest request;
      if (groupName != null) {
         (request = new HttpRequest(101, "", (byte[])null)).extraItems = new Vector();

         try {
            byte storedCharWidth;
            RecordStoreDb db;
            byte[] sessionData;
            // Without session data in slot 1, the shared session and settings maps are cleared and
            // the stored char width becomes 0. Otherwise slots 1 to 3 reload the sessions, the
            // settings and the char width stored with them.
            if ((sessionData = (db = RecordStoreDb.getDb10Store()).getBytes(1)) == null) {
               Config2.sessionMap = null;
               Config2.settingsMap = null;
               storedCharWidth = 0;
            } else {
               Hashtable sessions = new Hashtable();
               PageLoader.getInstance().splitMessages(sessionData, sessions, (Vector)null);
               Config2.sessionMap = sessions;
               byte[] settingsData = db.getBytes(2);
               Hashtable settingsTable = new Hashtable();
               if (settingsData != null && settingsData.length > 0) {
                  settingsTable = AppManager.deserialize(settingsData, false);
               }

               Config2.settingsMap = settingsTable;
               byte[] widthData = db.getBytes(3);
               storedCharWidth = widthData[0];
            }

            Hashtable sessionMap = Config2.sessionMap;
            int size = cards.size();
            request.codes = new short[size];

            for(int i = 0; i < size; ++i) {
               TlvNode card;
               // Card attribute 218 gives the code. Code 108 puts itself at index 0 and sends the
               // request at once, which skips the pending check at the end.
               int code = Integer.parseInt((card = (TlvNode)cards.elementAt(i)).getString((short)218));
               request.codes[i] = (short)code;
               request.groupName = groupName;
               request.content = cards.toString();
               if (code == 108) {
                  request.codes[0] = (short)code;
                  this.requestQueue.send(request);
                  return;
               }

               AdsRequest ads;
               (ads = new AdsRequest()).type = 1;
               String cardKey = card.getString((short)219);
               ads.x = Integer.parseInt(cardKey);
               ads.z = Integer.parseInt(card.getString((short)220));
               // A stored y value is reused only when the current char width matches the saved
               // one; otherwise y starts at 0.
               if (sessionMap != null && sessionMap.size() > 0 && sessionMap.containsKey(cardKey) && storedCharWidth == Config2.getCharWidth()) {
                  Vector stored = (Vector)sessionMap.get(cardKey);
                  TlvNode first = (TlvNode)stored.elementAt(0);
                  String value = first.getString((short)221);
                  ads.y = value == null ? 0 : Integer.parseInt(value);
               } else {
                  ads.y = 0;
               }

               ads.w = 1;
               ByteBuffer buffer = new ByteBuffer();
               ads.onOpen(buffer);
               byte[] encoded = buffer.toByteArray();
               request.extraItems.addElement(encoded);
            }
         } catch (Exception e) {
            // Any parse or storage error ends the call without sending or saving the request.
            return;
         }
      } else {
         request = this.pendingRequest;
      }

      // With nothing pending, the request is only stored and replaces any earlier one; when
      // pending, it is sent and the flag is cleared.
      if (!Config2.pending) {
         this.pendingRequest = request;
      } else {
         this.requestQueue.send(request);
         Config2.pending = false;
      }

   }

   /**
    * Sends a new poll when no poll was sent before, when the last one has a response code other
    * than -1, or when it was secure and the QCookie for the user host contains "msid".
    */
   private void pollRefresh() {
      if (this.channelIds != null && this.channelIds.size() > 0) {
         Hashtable cookies = CookieManager.getInstance().getCookies("http://" + Dispatcher.getHost(Config.userUrl));
         Object cookie = cookies.get("QCookie");
         if (this.lastPoll == null || this.lastPoll.responseCode != -1 || this.lastPoll.secure && cookie != null && cookie.toString().toLowerCase().indexOf("msid") >= 0) {
            HttpRequest poll;
            (poll = new HttpRequest(101, "", (byte[])null)).count = this.sessionFlag;
            // Each channel Integer becomes one short code; the poll carries the session flag as
            // its count and uses group "1".
            poll.codes = new short[this.channelIds.size()];
            poll.groupName = "1";

            for(int i = 0; i < this.channelIds.size(); ++i) {
               poll.codes[i] = (short)((Integer)this.channelIds.elementAt(i)).intValue();
            }

            this.lastPoll = poll;
            this.requestQueue.send(poll);
         }
      }

   }

   /**
    * Cancels the old timer before storing the new channels, so that only one refresh timer is
    * live. The settings are then persisted, and the channel record is removed when the list is
    * null or empty.
    */
   public final void setChannels(Vector channels, int minutes) {
      this.refreshMinutes = minutes;
      this.cancelRefresh();
      this.channelIds = channels;
      if (this.channelIds != null && this.channelIds.size() > 0) {
         this.scheduleRefresh();
      }

      PageLoader2 self;
      RecordStoreDb db;
      (db = RecordStoreDb.getDb3Store()).putInt(65542, (self = this).sessionFlag);
      db.putInt(65544, self.refreshMinutes);
      if (self.channelIds != null && self.channelIds.size() > 0) {
         db.putVector(65543, self.channelIds);
      } else {
         db.remove(65543);
      }

   }

   /**
    * Synchronized so that two callers cannot both clear the expired flag; it polls at once and
    * then re-arms the timer with the current settings.
    */
   public final synchronized void resumeIfExpired() {
      if (this.expired) {
         this.expired = false;
         this.pollRefresh();
         this.setChannels(this.channelIds, this.refreshMinutes);
      }

   }

   public final void sendData(String key, String url, byte[] data, boolean flag) {
      this.resourceLoader.store(key, url, (short)0, data);
   }

   /**
    * Parses responseBytes into a temporary unlocked page, hands its snapshot to the controller and
    * stores the response. The entry is removed in the finally block whether or not parsing
    * succeeded.
    */
   public final void fetchInto(String groupName, String resourceUrl, byte[] responseBytes, PageController browserCtrl) {
      BrowserPage page = null;

      try {
         HttpRequest request;
         (request = new HttpRequest(55, resourceUrl, (byte[])null)).showProgress = false;
         page = this.storage.findEntry(groupName);
         page = this.createEntry(page, groupName, (String)null, request);
         page.ready = false;
         page.locked = false;
         page.title = "utf-8";
         page.host = new Header();
         page.host.load(responseBytes);
         new ByteTagParser(page, page.host, false).parseRecords(responseBytes);
         page.finish(true);
         browserCtrl.onDocumentReady2(page.snapshot());
         PageLoader.getInstance().storeResponse(page, request);
      } catch (Exception e) {
         return;
      } finally {
         try {
            if (page != null) {
               this.storage.removeEntry(page, true);
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Runs at most once, because hotLoaded is set on entry. It lays out a two-row panel of search
    * links under the last element: a fixed label first, then the words from index 1 on. It returns
    * the new links, or null when skipped.
    */
   public final Vector buildHotEntries(Header host, Vector words) {
      if (!Config2.hotLoaded && words != null && words.size() != 0 && Config2.hotEnabled) {
         Config2.hotLoaded = true;
         hotEntries = new Vector();
         int wrappedRows = 0;
         // This array is the same one as layoutMetrics, so the x advance made after the label
         // remains in layoutMetrics.
         int[] metrics = this.layoutMetrics;
         // [0] gaps used in the row, [1] text width used in the row, [2] gap, [3] right margin
         int[] row;
         (row = new int[4])[3] = 5;
         row[2] = 10;
         int elemCount = host.items.size();
         Element last;
         // The panel starts 6 pixels below the last element, and its height fits two rows plus
         // three gaps.
         int top = (last = (Element)host.items.get(elemCount - 1)).y + last.height + 6;
         Element panel;
         (panel = new Element(host)).x = 0;
         panel.y = top;
         panel.width = Config2.contentWidth;
         panel.height = (last.height << 1) + metrics[2] * 3;
         panel.type = 28673;
         host.items.set(elemCount, panel);
         Element hotLabel = createLink(host, "\u70ed", Config.hotSearchUrl, metrics[0], top + metrics[2], Fonts.getFont().stringWidth("\u70ed"), last.height);
         host.items.set(elemCount + 1, hotLabel);
         hotEntries.addElement(hotLabel);
         metrics[0] += Fonts.getFont().stringWidth("\u70ed") + row[2];

         for(int v = 1; v < words.size(); ++v) {
            String word;
            if (!(word = (String)words.elementAt(v)).equals("")) {
               int wordWidth = Fonts.getFont().stringWidth(word);
               // The space left on the row is the content width minus the gaps used, the text
               // used, the margin of 5 and the start x. For example, 240 - 10 - 40 - 5 - 32 gives
               // 153.
               int space = Config2.contentWidth - row[0] - row[1] - row[3] - metrics[0];
               // A word that fits is placed after the words already on the row, and the row's
               // counters then grow by one gap and its width.
               if (wordWidth <= Config2.contentWidth - 6 && space >= wordWidth) {
                  Element link = createLink(host, word, Config.searchUrl + word, metrics[0] + row[0] + row[1], top + metrics[2], wordWidth, last.height);
                  row[0] += row[2];
                  row[1] += wordWidth;
                  host.items.set(elemCount + v + 1, link);
                  hotEntries.addElement(link);
               } else if (space <= 0) {
                  if (++wrappedRows < 2) {
                     row[0] = 0;
                     row[1] = 0;
                     top += last.height + metrics[2];
                     Element link = createLink(host, word, Config.searchUrl + word, metrics[0] + row[0] + row[1], top + metrics[2], wordWidth, last.height);
                     row[0] += row[2];
                     row[1] += wordWidth;
                     host.items.set(elemCount + v + 1, link);
                     hotEntries.addElement(link);
                  }
               } else {
                  // When some space is left but the word is wider, splitText cuts off the head
                  // that fits. The tail must fit the content width, and only the first wrap is
                  // allowed.
                  try {
                     String[] parts;
                     String head = (parts = splitText(word, space, Fonts.getFont(), Config2.getCharWidth()))[0];
                     String tail = parts[1];
                     int tailWidth;
                     if ((tailWidth = Fonts.getFont().stringWidth(tail)) <= Config2.contentWidth && ++wrappedRows < 2) {
                        Element link;
                        if (!head.equals("")) {
                           // The word wraps: one link spanning both rows with a piece on each row
                           link = createLink(host, word, Config.searchUrl + word, metrics[0], top + metrics[2], Config2.contentWidth - metrics[0] - row[3], (last.height << 1) + metrics[2]);
                           Element headLink = createLink(host, head, Config.searchUrl + word, metrics[0] + row[0] + row[1], top + metrics[2], Fonts.getFont().stringWidth(head), last.height);
                           Element[] pieces;
                           (pieces = new Element[2])[0] = headLink;
                           top += last.height + metrics[2];
                           pieces[1] = createLink(host, tail, Config.searchUrl + word, metrics[0], top + metrics[2], tailWidth, last.height);
                           link.children = pieces;
                        } else {
                           top += last.height + metrics[2];
                           link = createLink(host, word, Config.searchUrl + word, metrics[0], top + metrics[2], tailWidth, last.height);
                        }

                        // After a wrap, the row counters hold one gap and the tail width, so the
                        // next word follows the tail on the second row.
                        row[0] = row[2];
                        row[1] = tailWidth;
                        host.items.set(elemCount + v + 1, link);
                        hotEntries.addElement(link);
                     }
                  } catch (Exception e) {
                  }
               }
            }
         }

         // The content height grows by two rows, three gaps, the 6-pixel top margin and 10 more
         // pixels.
         host.contentHeight += (last.height << 1) + metrics[2] * 3 + 6 + 10;
         return hotEntries;
      } else {
         return null;
      }
   }

   /**
    * Builds a type 49 link with label attribute 155, URL attribute 110 and attribute 12 set to
    * "2". It is marked unresolved, unlike the links that buildHomepage makes.
    */
   private static Element createLink(Header host, String label, String url, int x, int y, int width, int height) {
      Hashtable attributes;
      (attributes = new Hashtable()).put("155", label);
      attributes.put("110", url);
      attributes.put("12", "2");
      Element link;
      (link = new TlvNode(host, TlvNode.encode(attributes))).type = 49;
      link.resolved = false;
      link.x = x;
      link.y = y;
      link.height = height;
      link.width = width;
      return link;
   }

   /**
    * The first guess is maxWidth divided by charWidth, minus one and clamped at 0. For example, a
    * width of 50 with charWidth 12 guesses 3 characters. The loop then widens the prefix until it
    * is wider than maxWidth.
    */
   private static String[] splitText(String text, int maxWidth, Font font, byte charWidth) {
      String[] parts = new String[2];
      int estimate;
      if ((estimate = maxWidth / charWidth - 1) < 0) {
         estimate = 0;
      }

      int length = text.length();
      char[] chars = text.toCharArray();
      int width = font.charsWidth(chars, 0, estimate);
      int splitIndex = estimate - 1;

      while(width <= maxWidth) {
         if (splitIndex < length - 1) {
            ++splitIndex;
            width = font.charsWidth(chars, 0, splitIndex + 1);
         }
      }

      // The head stops before the character whose inclusion went over maxWidth, and the tail
      // starts with that character; a split index of 0 gives an empty head.
      parts[0] = text.substring(0, splitIndex);
      if (splitIndex <= 0) {
         parts[0] = "";
      }

      parts[1] = text.substring(splitIndex);
      return parts;
   }
}
