/*
 * Drives one browser page: the FormNavigator being drawn (currentState), a pendingState for the
 * navigation in progress, and a history Vector of HttpRequest2 entries addressed by historyIndex.
 * A navigation builds an HttpRequest, showRequest pushes a history entry and a fresh pendingState,
 * and jsBridge fetches it. Loader callbacks (onStateChanged2 case 104, onDocumentReady2) fill
 * pendingState through applyDocument, and commitNavigation, called from paint, makes it current.
 * Key, pointer and popup handlers move focus, scroll, edit fields and submit forms on
 * currentState, with mode choosing the pointer handler. The reload scheduler and the search
 * matches are static and shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PageController implements CookieListener, TaskListener
{
    /**
     * The state that paint draws and every input handler acts on. commitNavigation replaces it
     * with pendingState once a parsed document has arrived, and commitEntry does the same at once
     * when a replayed history entry completes.
     */
    public FormNavigator        currentState;
    
    /**
     * Navigator for the navigation in progress, created by showRequest2 and filled by
     * applyDocument. It is the same object as currentState after a commit; flushState,
     * onEvent(5006) and replaceEntry set it to null when a navigation is dropped.
     */
    private FormNavigator       pendingState;
    
    /**
     * History entry of the page being shown or loaded. The outgoing page's scroll and form values
     * are saved into it before another page replaces it, and historyLock synchronizes on it.
     */
    private HttpRequest2        currentEntry;
    
    /**
     * Host that receives repaint regions, dialogs, editors and messages; every view.* call in this
     * class goes to it.
     */
    private Host           view;
    
    /**
     * Input mode: 101 browsing, 102 a choice popup is open (openPopup), 103 a text field takes
     * digits inline (close2). The pointer entry points send 101 and 103 to handlePointer and 102
     * to handleMenuPointer; setMode also copies the value into currentState.state.
     */
    public int          mode;
    
    /**
     * Size of the drawing area as last given to setViewSize; documents get viewHeight minus
     * bottomBarHeight as their viewport.
     */
    private int                 viewWidth;
    
    private int                 viewHeight;
    
    private int                 bottomBarHeight;

    /**
     * Set through setBusy. While true, loadWithReferer starts no navigation and submitForm hands
     * its URL to view.isLoaded instead of requesting it.
     */
    private boolean             loading;
    
    /**
     * Decimal string of nextId(), so a value from 0 to 255. It identifies this page to the session
     * registry, to every jsBridge call and queued task, and as the title of its reload timer task.
     */
    private String              pageId;
    
    /**
     * Counter behind nextId, shared by all instances.
     */
    private static int           idCounter;
    
    /**
     * Set on a pointer tap just before handleSelection; close2 reads it to open the host's text
     * editor instead of inline digit entry, and clears it.
     */
    private boolean             tapPending;
    
    /**
     * Timer service shared by all pages. The first setBusy2 creates it and stopTimer closes it
     * when schedulerRefs falls to zero; every access holds schedulerLock.
     */
    private static Scheduler   scheduler;
    
    /**
     * Number of pages with a scheduled task, raised by setBusy2 and lowered by stopTimer.
     */
    private static short       schedulerRefs;
    
    private static Object      schedulerLock = new Object();
    
    /**
     * True while this page has a task counted in schedulerRefs; stopTimer cancels and decrements
     * only when it is set.
     */
    public boolean             busy;
    
    /**
     * Marks a reload started by submitPending: commitNavigation then leaves the previous history
     * entry untouched and flushState keeps the current entry instead of removing it. flushState
     * and loadWithReferer clear it.
     */
    private boolean             reloading;
    
    /**
     * Screen rectangle of the scrollbar as last painted, empty when there is no document;
     * handlePointer treats presses inside it as page jumps.
     */
    private Rect                scrollBarRect;
    
    /**
     * True while activateEntry replays a history entry. Scrolling, hash links and scrollbar
     * presses are ignored meanwhile; commitEntry clears it on success and onEvent clears it when
     * the replay's request fails.
     */
    private boolean              loadInProgress;
    
    /**
     * History entries, oldest first. pushEntry caps the length and drops entries ahead of
     * historyIndex before appending.
     */
    public Vector               history;
    
    /**
     * Index of the current entry in history, -1 when empty. goBack and goForward change it before
     * the page loads; flushState and onEvent(5006) move it back if that page never becomes
     * current.
     */
    private int                 historyIndex;
    
    /**
     * Upload request built by buildRequest for action code 5. flushState reports its URL instead
     * of the entry's, reloadPending refetches it, and onStateChanged2 case 105 matches its
     * requestId to show the upload result.
     */
    private HttpRequest       redirectRequest;
    
    /**
     * Request id to history entry, for each replay task activateEntry queued. Created lazily and
     * set back to null when its last mapping is removed.
     */
    private Hashtable           pendingRequests;
    
    /**
     * Set after a scroll so paint draws the scrollbar; paint clears it once the bar has shown for
     * more than 500 ms.
     */
    private boolean             needsRepaint;
    
    /**
     * Time of the first paint after needsRepaint was set, or -1 while no such timing runs.
     */
    private long                lastPaintTime;
    
    /**
     * Direction of the navigation in flight: 0 new page or reload, 1 back, 2 forward. flushState
     * and onEvent(5006) read it to undo the historyIndex change made by goBack or goForward.
     */
    private byte                navDirection;

    /**
     * Current search results, one int[6] per match holding start item, part and char, then end
     * item, part and char. Null when no search is active; highlightMatches does nothing while it
     * is set.
     */
    public static Vector      searchMatches;
    
    /**
     * Position of the next match to show. showMatch uses it modulo the match count and then
     * increments it, which is why matchCounter subtracts one.
     */
    private int                 matchIndex;
    
    /**
     * Value of the document's canonical link as found by hasCanonicalLink.
     */
    private String              canonicalUrl;
    
    /**
     * Set once hasCanonicalLink finds a canonical link; nothing in this class clears it again.
     */
    private boolean              hasCanonical;
    
    /**
     * Resource strings (key 148) of the page's skip items, collected by saveState(false), each
     * stored once.
     */
    Vector              visitedIds;
    
    /**
     * Variants per dynamic node, keyed by the node's string 219, as delivered by onStateChange
     * case 901; highlightMatches cycles through them.
     */
    private Hashtable nodeOverrides;
    
    /**
     * Index in the pending document's items of its first template node. onStateChanged2 case 104
     * records it only for page id 1, and onStateChange case 902 uses it.
     */
    private int focusIndex; 
    
    /**
     * Replacement node last inserted by case 902; the next 902 reply removes its children before
     * inserting new ones.
     */
    private TlvNode lastFocusNode;
    
    /**
     * Loader singleton that fetches, posts and parses pages for this controller and reports back
     * through the listener methods.
     */
    private PageLoader2        jsBridge;
    
    /**
     * Longest text handleTextKey lets inline digit entry reach; close2 sets it from the field's
     * key 123, or 1024.
     */
    private int                 maxInputLength;
    
    /**
     * True when the last press focused an item; the release then counts as a tap only if no drag
     * happened.
     */
    private boolean             pressHeld;
    
    /**
     * Set once a press moves far enough to scroll: 5 px in the page, a full line in a popup. The
     * release clears it and skips activation when it is set.
     */
    private boolean                   dragged;
    
    /**
     * Whether a press is in progress; drags scroll the page only while it is set.
     */
    private boolean             pointerDown;
    
    /**
     * Last y of the press, -1 when none. Drags measure their movement from it and move it along.
     */
    private int                 pointerY;
    
    /**
     * Set when a press lands on the caret or a selection end, or moves the caret. Drags then move
     * the caret instead of scrolling, and the release is consumed.
     */
    private boolean              ignoreRelease;

    /**
     * Both navigators start empty and distinct; with no header in pendingState, commitNavigation
     * swaps nothing until a document arrives. The page registers with the session under its new
     * id.
     */
    PageController(final Host host) {
        this.currentState = new FormNavigator(false);
        this.pendingState = new FormNavigator(false);
        this.mode = 101;
        this.pageId = nextId() + "";
        this.busy = false;
        this.scrollBarRect = new Rect();
        this.history = new Vector(5, 2);
        this.historyIndex = -1;
        this.redirectRequest = null;
        this.lastPaintTime = -1L;
        this.matchIndex = 0;
        this.visitedIds = new Vector();
        this.jsBridge = PageLoader2.getInstance();
        this.pressHeld = false;
        this.dragged = false;
        this.pointerDown = false;
        this.pointerY = -1;
        this.view = host;
        final CacheManager cacheManager = CacheManager.getInstance();
        cacheManager.session.register(this.pageId, this);
        this.busy = false;
    }
    
    /**
     * Increments and then takes the remainder, so ids run 1, 2, … 255, 0, 1: from 255 the sum 256
     * gives 0. Synchronized because every instance shares the counter.
     */
    private static synchronized int nextId() {
        idCounter = ++idCounter % 256;
        return idCounter;
    }
    
    /**
     * Promotes pendingState only when it differs from currentState and has a parsed header. Unless
     * reloading, the outgoing page's state is first saved into previousEntry(), the entry before
     * historyIndex, because pushEntry has already advanced the index to the new page's entry.
     */
    private void commitNavigation() {
        if (this.currentState != this.pendingState && this.pendingState != null && this.pendingState.header != null) {
            if (!this.reloading) {
                final HttpRequest2 previousEntry = this.previousEntry();
                if (previousEntry != null && this.currentState != null) {
                    previousEntry.saveTo(this.currentState);
                }
            }
            // After the swap, updateViewport fits the new page to the present view size and
            // view.reset clears what the host held for the old page.
            this.currentState = this.pendingState;
            this.updateViewport();
            this.view.reset();
        }
    }
    
    /**
     * Each paint clears the background, commits a pending page, then has the screen draw
     * currentState. Exceptions are swallowed, so a failing frame never reaches the caller.
     */
    public final void paint(final Graphics graphics) {
        try {
            graphics.setColor(AppManager.getProject().getBackground());
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            this.commitNavigation();
            AppManager.getScreen().paint(graphics, this.currentState);
            // The scrollbar and its region are drawn only while needsRepaint is set by a scroll.
            if (!this.needsRepaint) {
                return;
            }
            if (this.currentState != null) {
                // A 4 px bar at the right edge, as tall as the viewport; -scrollY is the document
                // offset in pixels from the top.
                this.scrollBarRect.set(this.viewWidth - 4, 0, 4, this.currentState.viewportHeight);
                Draw.drawScrollbar(-this.currentState.scrollY, this.currentState.totalHeight, this.scrollBarRect.x + this.scrollBarRect.width, this.scrollBarRect.y, this.scrollBarRect.height, graphics);
            }
            else {
                this.scrollBarRect.set(0, 0, 0, 0);
            }
            this.view.applyRegion(this.scrollBarRect);
            // The first paint with the bar stores its time; a later paint more than 500 ms after
            // that clears the flag and the timer, hiding the bar. A new scroll inside that window
            // does not restart the timer.
            final long currentTimeMillis = System.currentTimeMillis();
            if (this.lastPaintTime != -1L) {
                if (currentTimeMillis - this.lastPaintTime > 500L) {
                    this.lastPaintTime = -1L;
                    this.needsRepaint = false;
                }
                return;
            }
            this.lastPaintTime = currentTimeMillis;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Marks the current document dirty and asks the host to repaint the whole view; does nothing
     * without a parsed header.
     */
    public final void refresh() {
        if (this.currentState != null && this.currentState.header != null) {
            this.currentState.dirty = true;
            this.requestPaint();
        }
    }
    
    /**
     * Loads without a Referer header; link clicks use loadWithReferer(…, true) instead.
     */
    public final void loadUrl(final String s) {
        this.loadWithReferer(s, false);
    }
    
    public final void onDocumentReady(final HttpRequest l) {
        this.showRequest(l);
    }
    
    /**
     * Reloads the current page. view.dispose runs first; under the history lock, a current entry
     * is refetched in place, otherwise the current URL is loaded as a new navigation.
     */
    public final void submitPending() {
        this.view.dispose();
        if (this.currentState != null) {
            synchronized (this.historyLock()) {
                if (this.currentEntry != null) {
                    // reloading keeps commitNavigation off the previous entry and flushState from
                    // removing this one. location, when set, is the response URL applyDocument
                    // stored, and it replaces the request URL.
                    this.reloading = true;
                    if (this.currentEntry.location != null && this.currentEntry.location.length() > 0) {
                        this.currentEntry.url = this.currentEntry.location;
                    }
                    this.showRequest2(this.currentEntry);
                    this.navDirection = 0;
                    final int index;
                    // Everything from "?KmttWap_Act=6" on is cut: "page?KmttWap_Act=6&a=1" becomes
                    // "page". buildRequest would otherwise see action code 6 and, when an msid
                    // exists, return null instead of a request.
                    if ((index = this.currentEntry.url.indexOf("?KmttWap_Act=6")) >= 0) {
                        this.currentEntry.url = this.currentEntry.url.substring(0, index);
                    }
                    // The request goes straight to fetchPage, so a reload pushes no new history
                    // entry; 50 becomes the request's type.
                    final HttpRequest buildRequest = this.buildRequest(this.currentEntry.url, 50);
                    this.jsBridge.fetchPage(this.pageId, buildRequest);
                }
                else {
                    this.loadWithReferer(this.currentState.url, false);
                }
            }
        }
    }
    
    /**
     * Applies a navigation result n: a scroll delta in pixels, 0 for a focus-only move, -1 at an
     * edge. At an edge only calls with b set reach view.finish. Outside search mode a pure focus
     * change repaints just the old and new focus items; any other result scrolls the screen by n,
     * arms the scrollbar and repaints the whole view.
     */
    private void handleNavResult(final int n, final boolean b, final Element focusItem) {
        if (n == -1) {
            if (b) {
                this.view.finish();
            }
        }
        else if (this.currentState.matchStartItem < 0) {
            AppManager.getProject().setEnabled(true);
            if (n == 0 && focusItem != this.currentState.focusItem) {
                this.drawItemRects(focusItem);
                this.drawItemRects(this.currentState.focusItem);
                return;
            }
            AppManager.getScreen().scrollBy(n);
            this.needsRepaint = true;
            this.view.setBounds(0, 0, this.viewWidth, this.viewHeight);
        }
        else {
            AppManager.getScreen().scrollBy(n);
            this.needsRepaint = true;
            this.view.setBounds(0, 0, this.viewWidth, this.viewHeight);
        }
    }
    
    /**
     * Invalidates an item in screen coordinates by adding scrollY, which is zero or negative: an
     * item at y 300 with scrollY -200 is redrawn at y 100. An item with children invalidates each
     * child's box instead of its own.
     */
    private void drawItemRects(final Element formItem) {
        if (formItem.children == null || formItem.children.length == 0) {
            this.view.setBounds(formItem.x, formItem.y + this.currentState.scrollY, formItem.width, formItem.height);
        }
        else {
            for (int length = formItem.children.length, i = 0; i < length; ++i) {
                final Element formItem2 = formItem.children[i];
                this.view.setBounds(formItem2.x, formItem2.y + this.currentState.scrollY, formItem2.width, formItem2.height);
            }
        }
    }
    
    /**
     * Moves focus or scrolls down one step via currentState.scrollDown and returns its result. The
     * focus item is read after the move, so handleNavResult sees no focus change and repaints the
     * full view.
     */
    public final int selectNext() {
        int nextItem = -1;
        if (this.currentState != null) {
            nextItem = this.currentState.scrollDown();
            if (this.currentState.matchStartItem < 0) {
                this.handleNavResult(nextItem, false, this.currentState.focusItem);
            }
            else {
                this.handleNavResult(nextItem, false, null);
            }
        }
        return nextItem;
    }
    
    /**
     * Upward twin of selectNext; outside search mode it passes b true, so a -1 result at the top
     * reaches view.finish.
     */
    public final int selectPrevious() {
        int previousItem = -1;
        if (this.currentState != null) {
            previousItem = this.currentState.scrollUp();
            if (this.currentState.matchStartItem < 0) {
                this.handleNavResult(previousItem, true, this.currentState.focusItem);
            }
            else {
                this.handleNavResult(previousItem, false, null);
            }
        }
        return previousItem;
    }
    
    /**
     * Line-wise upward move: focus goes to the item above (focusedItem) or the page scrolls one
     * line. Returns the negative scroll delta, 0 for a focus-only move, or -1 when already at the
     * top; the old focus is passed on for handleNavResult's partial repaint.
     */
    public final int scrollUpPage() {
        int scrollToTop = -1;
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            final FormNavigator currentState = this.currentState;
            int delta;
            if (currentState.isAtTop(false)) {
                delta = -1;
            }
            else {
                // One line is the font height plus the project's line spacing, or the default font
                // height plus 6 when Config2.fixedLineHeight is set.
                int lineHeight = Config2.getFontHeight((int)currentState.fontSize) + AppManager.getProject().lineHeight();
                if (Config2.fixedLineHeight) {
                    lineHeight = Fonts.defaultFont().getHeight() + 6;
                }
                final int scrollY = currentState.scrollY;
                final Element focusedItem;
                // With no focusable item above, the page scrolls one line unless at the top:
                // scrollY -50 with a 20 px line becomes -30, giving -20. With a fixed line height
                // the delta comes from scrollToBottom instead.
                if ((focusedItem = currentState.focusedItem()) == null) {
                    if (Config2.fixedLineHeight) {
                        delta = currentState.scrollToBottom();
                    }
                    else if (currentState.scrollY < 0) {
                        currentState.scrollY += lineHeight;
                        currentState.clampScroll();
                        delta = -Math.abs(currentState.scrollY - scrollY);
                    }
                    else {
                        delta = 0;
                    }
                }
                else {
                    // focusBounds gets the current focus and nextBounds the candidate. If any part
                    // of the candidate is on screen, focus moves to it, and the page also scrolls
                    // a line when the candidate's top is cut off or the old focus sits within a
                    // line of the top edge.
                    currentState.focusItem.fillBounds(currentState.focusBounds);
                    focusedItem.fillBounds(currentState.nextBounds);
                    if (currentState.nextBounds.y + currentState.nextBounds.height + currentState.scrollY > 0) {
                        currentState.focusItemAt(focusedItem);
                        if (currentState.nextBounds != null && currentState.nextBounds.y + currentState.scrollY < 0 && currentState.scrollY < 0) {
                            currentState.scrollY += lineHeight;
                        }
                        else if (currentState.focusBounds.y + currentState.scrollY < lineHeight && currentState.scrollY < 0) {
                            currentState.scrollY += lineHeight;
                        }
                    }
                    else if (currentState.scrollY < 0) {
                        currentState.scrollY += lineHeight;
                    }
                    // clampScroll keeps scrollY inside the document; the delta is taken afterwards
                    // so it matches the real movement.
                    currentState.clampScroll();
                    if (currentState.scrollY != scrollY) {
                        delta = -Math.abs(currentState.scrollY - scrollY);
                    }
                    else {
                        delta = 0;
                    }
                }
            }
            scrollToTop = delta;
            this.handleNavResult(scrollToTop, true, focusItem);
        }
        return scrollToTop;
    }
    
    /**
     * Downward twin of scrollUpPage: returns a positive scroll delta, 0 for a focus-only move, and
     * takes lastVisibleItem as the next candidate.
     */
    public final int scrollDownPage() {
        int scrollToBottom = -1;
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            final FormNavigator currentState = this.currentState;
            int n = Config2.getFontHeight((int)currentState.fontSize) + AppManager.getProject().lineHeight();
            if (Config2.fixedLineHeight) {
                n = Fonts.defaultFont().getHeight() + 6;
            }
            final int scrollY = currentState.scrollY;
            final Element lastVisibleItem;
            int delta;
            // No candidate below: scroll one line down, so scrollY decreases; with a fixed line
            // height the delta comes from scrollToTop.
            if ((lastVisibleItem = currentState.lastVisibleItem()) == null) {
                if (Config2.fixedLineHeight) {
                    delta = currentState.scrollToTop();
                }
                else {
                    currentState.scrollY -= n;
                    currentState.clampScroll();
                    delta = Math.abs(currentState.scrollY - scrollY);
                }
            }
            else {
                lastVisibleItem.fillBounds(currentState.nextBounds);
                if (currentState.nextBounds.y + currentState.scrollY > currentState.viewportHeight - n && currentState.viewportHeight - currentState.scrollY < currentState.totalHeight) {
                    currentState.scrollY -= n;
                }
                else {
                    currentState.focusItemAt(lastVisibleItem);
                }
                currentState.clampScroll();
                delta = (currentState.scrollY != scrollY) ? Math.abs(currentState.scrollY - scrollY) : 0;
            }
            scrollToBottom = delta;
            this.handleNavResult(scrollToBottom, false, focusItem);
        }
        return scrollToBottom;
    }
    
    /**
     * Moves the text caret in selection mode; n is a Canvas game action (UP 1, LEFT 2, RIGHT 5,
     * DOWN 6). The caret bounds before the move, [x, y, height], are kept so highlightRange can
     * redraw the span between old and new positions and scroll by what adjustScrollToCaret
     * returns.
     */
    public final void handleKey(final int n) {
        final int[] cursorBounds = this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar);
        int scroll = 0;
        if (n == 2) {
            // LEFT is handled by FormNavigator.moveCaretLeft, which also returns the scroll
            // needed.
            scroll = this.currentState.moveCaretLeft();
        }
        else if (n == 5) {
            final FormNavigator currentState = this.currentState;
            final Element caretItem = (Element)currentState.header.items.get(currentState.caretItem);
            final String itemText = FormNavigator.getPartText(caretItem, currentState.caretSub);
            // RIGHT advances within the current part's text while possible; past its end the caret
            // goes to the next part of the same item, at char 0.
            if (itemText != null && currentState.caretChar < itemText.length()) {
                ++currentState.caretChar;
            }
            else {
                final int length = (caretItem.children == null) ? 1 : caretItem.children.length;
                // At the item's last part, later focusable items are scanned for one with a text
                // part and the caret goes to its start; caretSub becomes 0 whichever part held the
                // text. At the end of the document the caret stays.
                if (currentState.caretSub >= length - 1) {
                    for (int i = currentState.caretItem + 1; i < currentState.header.items.size(); ++i) {
                        final Element formItem = (Element)currentState.header.items.get(i);
                        if (formItem.isFocusable()) {
                            final int n2 = (formItem.children == null) ? 1 : formItem.children.length;
                            int j;
                            for (j = 0; j < n2; ++j) {
                                if (FormNavigator.getPartText(formItem, j) != null) {
                                    currentState.caretItem = i;
                                    currentState.caretSub = 0;
                                    currentState.caretChar = 0;
                                    break;
                                }
                            }
                            // j below n2 means a text part was found, so the outer scan stops as
                            // well.
                            if (j < n2) {
                                break;
                            }
                        }
                    }
                }
                else {
                    ++currentState.caretSub;
                    currentState.caretChar = 0;
                }
            }
            scroll = currentState.adjustScrollToCaret();
        }
        else if (n == 1) {
            // UP searches backwards from the caret's item, parts from last to first, for text on a
            // line above the caret, keeping the caret's x.
            final FormNavigator currentState2 = this.currentState;
            final Font font = Config2.getFont(currentState2.fontSize);
            final int n4 = Config2.getFontHeight((int)currentState2.fontSize) + AppManager.getProject().lineHeight();
            final int[] cursorBounds2 = currentState2.getCursorBounds(currentState2.caretItem, currentState2.caretSub, currentState2.caretChar);
            boolean found = false;
        Label_up:
            for (int k = currentState2.caretItem; k >= 0; --k) {
                final Element formItem2 = (Element)currentState2.header.items.get(k);
                if (formItem2.isFocusable()) {
                    final int n5 = (formItem2.children == null) ? 1 : formItem2.children.length;
                    int n6 = n5 - 1;
                    while (true) {
                        if (n6 >= 0) {
                            final Element subItem = FormNavigator.getPart(formItem2, n6);
                            final String string = subItem.getString((short)155);
                            if (string == null) {
                                --n6;
                                continue;
                            }
                            // Parts on the caret's line or below (y greater than caret y minus one
                            // line) are skipped. Once a fallback is found, a part more than two
                            // lines up ends the search.
                            if (subItem.y > cursorBounds2[1] - n4 * 2 || !found) {
                                if (subItem.y > cursorBounds2[1] - n4) {
                                    --n6;
                                    continue;
                                }
                                // A part starting right of the caret's x becomes a fallback with
                                // the caret at its end, and the search goes on for a part further
                                // left.
                                if (subItem.x > cursorBounds2[0]) {
                                    currentState2.caretItem = k;
                                    currentState2.caretSub = n6;
                                    currentState2.caretChar = string.length();
                                    found = true;
                                    --n6;
                                    continue;
                                }
                                currentState2.caretItem = k;
                                currentState2.caretSub = n6;
                                int caretChar;
                                // Largest prefix that fits between the part's x and the caret's x:
                                // for "abcd" at 6 px a char with 14 px room, widths 24 and 18 are
                                // too wide and 12 fits, so caretChar is 2.
                                for (caretChar = string.length(); caretChar >= 0 && font.stringWidth(string.substring(0, caretChar)) > cursorBounds2[0] - subItem.x; --caretChar) {}
                                currentState2.caretChar = caretChar;
                            }
                        }
                        // The inner loop ends either by running out of this item's parts, moving
                        // on to the previous item, or by having placed the caret, which stops the
                        // whole search.
                        if (n6 < 0) {
                            break;
                        }
                        break Label_up;
                    }
                }
            }
            scroll = currentState2.adjustScrollToCaret();
        }
        else if (n == 6) {
            // DOWN mirrors UP, scanning forward from the caret's item and parts from first to
            // last.
            final FormNavigator currentState3 = this.currentState;
            final Font font2 = Config2.getFont(currentState3.fontSize);
            final int n8 = Config2.getFontHeight((int)currentState3.fontSize) + AppManager.getProject().lineHeight();
            final int[] cursorBounds3 = currentState3.getCursorBounds(currentState3.caretItem, currentState3.caretSub, currentState3.caretChar);
            boolean found = false;
        Label_down:
            for (int l = currentState3.caretItem; l < currentState3.header.items.size(); ++l) {
                final Element formItem3 = (Element)currentState3.header.items.get(l);
                if (formItem3.isFocusable()) {
                    int n9 = 0;
                    final int n10 = (formItem3.children == null) ? 1 : formItem3.children.length;
                    while (true) {
                        final Element subItem2;
                        // Parts are looked at while they lie within two lines below the caret, or
                        // until a fallback has been found.
                        if (n9 < n10 && ((subItem2 = FormNavigator.getPart(formItem3, n9)).y < cursorBounds3[1] + n8 * 2 || !found)) {
                            final String string2;
                            // Parts without text, or on the caret's line or above (y less than
                            // caret y plus one line), are skipped.
                            if ((string2 = subItem2.getString((short)155)) == null || subItem2.y < cursorBounds3[1] + n8) {
                                ++n9;
                                continue;
                            }
                            // A part ending left of the caret's x becomes a fallback with the
                            // caret at its end.
                            if (subItem2.x + subItem2.width < cursorBounds3[0]) {
                                currentState3.caretSub = n9;
                                currentState3.caretItem = l;
                                currentState3.caretChar = string2.length();
                                found = true;
                                ++n9;
                                continue;
                            }
                            currentState3.caretItem = l;
                            int caretChar2;
                            // Smallest prefix at least as wide as the room, rounding up where UP
                            // rounds down: for "abcd" at 6 px with 14 px room, widths 0, 6 and 12
                            // are short and 18 is not, so caretChar is 3.
                            for (caretChar2 = 0; caretChar2 < string2.length() && font2.stringWidth(string2.substring(0, caretChar2)) < cursorBounds3[0] - subItem2.x; ++caretChar2) {}
                            currentState3.caretSub = n9;
                            currentState3.caretChar = caretChar2;
                        }
                        if (n9 >= n10) {
                            break;
                        }
                        break Label_down;
                    }
                }
            }
            scroll = currentState3.adjustScrollToCaret();
        }
        // Old bounds, the scroll from adjustScrollToCaret, and 0 so the band is measured to the
        // caret rather than to a search match.
        this.highlightRange(cursorBounds, scroll, 0);
    }
    
    /**
     * Page up. Returns -1 during a history replay or at the top, 0 when scrollY is already 0
     * (focus then goes to the first item unless a search is active), else the negative distance
     * scrolled.
     */
    public final int scrollUp(final boolean b) {
        if (this.loadInProgress) {
            return -1;
        }
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            final FormNavigator currentState = this.currentState;
            int result;
            if (currentState.isAtTop(true)) {
                result = -1;
            }
            else if (currentState.scrollY == 0) {
                if (currentState.matchStartItem < 0) {
                    currentState.focusFirst();
                }
                result = 0;
            }
            else {
                final int lineHeight = Config2.getFontHeight((int)currentState.fontSize) + AppManager.getProject().lineHeight();
                final int viewportHeight = currentState.viewportHeight;
                int scrollY2;
                if ((scrollY2 = currentState.scrollY + viewportHeight - lineHeight) > 0) {
                    scrollY2 = 0;
                }
                // Outside search mode focus follows the page. With b set, the item above
                // (focusedItem) is kept unless it would still lie wholly above the new viewport.
                if (currentState.matchStartItem < 0) {
                    Element formItem = currentState.focusedItem();
                    int step = currentState.scrollStep;
                    Element formItem2 = formItem;
                    int offset = step;
                    if (b) {
                        if (formItem != null && formItem.getBounds().y + formItem.getBounds().height + scrollY2 < 0) {
                            formItem = null;
                        }
                    }
                    else {
                        // Without b, the walk goes back scrollStep items at a time while the
                        // candidate's top is below the new viewport top; formItem2 and offset stay
                        // one step behind, so focus goes to the last candidate seen below that
                        // edge.
                        while (currentState.focusIndex - offset >= 0 && formItem != null && formItem.getBounds().y > -scrollY2) {
                            offset = step;
                            formItem2 = formItem;
                            formItem = currentState.itemBefore(currentState.focusIndex - step);
                            step += currentState.scrollStep;
                        }
                    }
                    // When no candidate remains and the step lands exactly on index 0, the first
                    // item gets focus.
                    if (formItem != null) {
                        currentState.setFocus(formItem2, currentState.focusIndex - offset);
                    }
                    else if (currentState.focusIndex - offset == 0) {
                        currentState.focusFirst();
                    }
                }
                final int scrollY = currentState.scrollY;
                currentState.scrollY = scrollY2;
                currentState.clampScroll();
                // Delta after clampScroll, negative for upward movement, 0 when clamping left the
                // page where it was.
                result = (currentState.scrollY != scrollY) ? -Math.abs(currentState.scrollY - scrollY) : 0;
            }
            this.handleNavResult(result, true, focusItem);
            return result;
        }
        return -1;
    }
    
    /**
     * Page down, the counterpart of scrollUp. At the bottom, or when the page fits the viewport,
     * focus goes to the last item outside search mode and 0 is returned.
     */
    public final int scrollDownStep() {
        if (this.loadInProgress) {
            return -1;
        }
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            final FormNavigator currentState = this.currentState;
            int result;
            if (currentState.scrollY != currentState.viewportHeight - currentState.totalHeight && currentState.viewportHeight < currentState.totalHeight) {
                final int lineHeight = Config2.getFontHeight((int)currentState.fontSize) + AppManager.getProject().lineHeight();
                int n;
                if ((n = currentState.scrollY - currentState.viewportHeight + lineHeight) < currentState.viewportHeight - currentState.totalHeight) {
                    n = currentState.viewportHeight - currentState.totalHeight;
                }
                if (currentState.matchStartItem < 0) {
                    Element formItem = currentState.lastVisibleItem();
                    int n2 = 1;
                    // Starting at lastVisibleItem, the walk steps past items whose top is still
                    // above the new viewport top (-n), then focuses the first one whose top lies
                    // inside the new viewport.
                    while (formItem != null && formItem.getBounds().y <= -n) {
                        formItem = currentState.itemAfter(currentState.focusIndex + n2);
                        ++n2;
                    }
                    if (formItem != null && formItem.getBounds().y < -n + currentState.viewportHeight) {
                        currentState.setFocus(formItem, currentState.focusIndex + n2);
                    }
                }
                final int scrollY = currentState.scrollY;
                currentState.scrollY = n;
                currentState.clampScroll();
                result = (currentState.scrollY != scrollY) ? Math.abs(currentState.scrollY - scrollY) : 0;
            }
            else {
                if (currentState.matchStartItem < 0) {
                    currentState.focusLast();
                }
                result = 0;
            }
            this.handleNavResult(result, false, focusItem);
            return result;
        }
        return -1;
    }
    
    /**
     * Both jumps do nothing during a history replay and hand FormNavigator's delta to
     * handleNavResult with the focus from before the jump.
     */
    public final void scrollToTop() {
        if (this.loadInProgress) {
            return;
        }
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            this.handleNavResult(this.currentState.scrollToTop(), true, focusItem);
        }
    }
    
    public final void scrollToBottom() {
        if (this.loadInProgress) {
            return;
        }
        if (this.currentState != null) {
            final Element focusItem = this.currentState.focusItem;
            this.handleNavResult(this.currentState.scrollToBottom(), false, focusItem);
        }
    }
    
    /**
     * Ends a navigation. If the pending page never became current, history is put back: a new
     * load's entry is removed unless reloading or no earlier entry exists, and the index change of
     * goBack or goForward is reversed. jsBridge is told the upload request's URL if one exists,
     * else the URL of the entry that was current when the call began.
     */
    public final void flushState() {
        final String s = (this.currentEntry != null) ? this.currentEntry.url : null;
        if (this.currentState != null && this.currentState != this.pendingState) {
            if (this.navDirection == 0) {
                if (!this.reloading && this.hasPrevEntry()) {
                    this.removeEntry(this.currentEntry);
                }
            }
            else if (this.navDirection == 1) {
                ++this.historyIndex;
            }
            else if (this.navDirection == 2) {
                --this.historyIndex;
            }
            this.pendingState = null;
            // The entry at historyIndex is read again, since the removal or index change may point
            // elsewhere now.
            this.currentEntry = this.currentEntryValue();
        }
        this.reloading = false;
        if (this.redirectRequest != null) {
            this.jsBridge.notifyUrl(this.pageId, this.redirectRequest.url);
            this.redirectRequest = null;
            return;
        }
        this.jsBridge.notifyUrl(this.pageId, s);
    }

    /**
     * Reports the current entry's URL to jsBridge; goBack and goForward call it when a replay is
     * still running.
     */
    private void refreshBar() {
        if (this.currentEntry != null) {
            this.jsBridge.notifyUrl(this.pageId, this.currentEntry.url);
        }
    }
    
    /**
     * Stores the size, refits the current document, and passes the size on to the screen and to
     * Config2, which takes it as short values.
     */
    public final void setViewSize(final int viewWidth, final int viewHeight, final int bottomBarHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.bottomBarHeight = bottomBarHeight;
        this.updateViewport();
        AppManager.getScreen().setSize(viewWidth, viewHeight);
        Config2.setViewSize((short)viewWidth, (short)viewHeight);
    }
    
    /**
     * Fits currentState to viewHeight minus bottomBarHeight. When the viewport shrinks and the
     * focused item straddles the new bottom edge, content scrolls up by the shrink: old 300, new
     * 250, focus at y 260 with height 20 and scrollY 0 give scrollY -50.
     */
    private void updateViewport() {
        if (this.currentState != null) {
            final FormNavigator currentState = this.currentState;
            final int viewWidth = this.viewWidth;
            final int n = this.viewHeight - this.bottomBarHeight;
            if (n < currentState.viewportHeight && currentState.focusItem != null) {
                final Rect bounds = currentState.focusItem.getBounds();
                if (bounds != null && bounds.y < currentState.viewportHeight - currentState.scrollY && bounds.y + bounds.height > n - currentState.scrollY) {
                    currentState.scrollY -= currentState.viewportHeight - n;
                }
            }
            // The view width goes into marginTop, as showRequest2 also does for a new pending
            // page.
            currentState.marginTop = viewWidth;
            currentState.viewportHeight = n;
            // A scrolled page whose offset now passes the document end is pulled back to n -
            // totalHeight.
            if (currentState.scrollY < 0 && currentState.scrollY < n - currentState.totalHeight) {
                currentState.scrollY = n - currentState.totalHeight;
            }
        }
    }
    
    /**
     * Cancels this page's queued requests, makes it the current scene and repaints it.
     */
    public final void close() {
        CacheManager.getInstance().taskQueue.cancelRequest(this.pageId);
        AppManager.setCurrentScene(this);
        this.refresh();
    }
    
    /**
     * Rotates each dynamic node to its next variant. It runs only after case 901 has set
     * Config2.templatesReady, never while a search is active, and only on a committed document
     * with a page key. An exception ends the pass silently.
     */
    public final void highlightMatches() {
        if (!Config2.templatesReady) return;
        if (PageController.searchMatches != null) return;
        try {
            if (this.pendingState == this.currentState && this.pendingState != null && this.pendingState.header != null && this.pendingState.pageKey != null) {
                final Vector items = this.pendingState.header.dynamicNodes;
                for (int i = 0; i < items.size(); ++i) {
                    final TlvNode tlvNode = (TlvNode)items.elementAt(i);
                    final String string = tlvNode.getString((short)219);
                    final Vector vector;
                    // Only keys with at least two variants rotate. tlvNode2 is the variant now
                    // shown; cycleIndex then advances and wraps, so with 3 variants and index 2,
                    // variant 2 is replaced by variant 0.
                    if (this.nodeOverrides != null && this.nodeOverrides.containsKey(string) && (vector = (Vector)this.nodeOverrides.get(string)).size() != 0 && vector.size() != 1) {
                        final TlvNode tlvNode2 = (TlvNode)vector.elementAt(tlvNode.cycleIndex++);
                        if (tlvNode.cycleIndex >= vector.size()) {
                            tlvNode.cycleIndex = 0;
                        }
                        this.replaceItems(tlvNode, (TlvNode)vector.elementAt(tlvNode.cycleIndex), tlvNode2, 0);
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Empties currentState.params; onStateChanged2 case 101 removes single URLs from the same
     * table.
     */
    public final void clearSelection() {
        if (this.currentState != null) {
            this.currentState.params.clear();
        }
    }
    
    /**
     * Goes to the previous history entry, returning false when there is none. The index is
     * decremented at once; flushState or onEvent(5006) move it back if the page fails to become
     * current.
     */
    public final boolean goBack() {
        if (this.loadInProgress) {
            this.refreshBar();
        }
        final HttpRequest2 previousEntry = this.previousEntry();
        if (previousEntry == null) {
            return false;
        }
        synchronized (this.historyLock()) {
            this.activateEntry(previousEntry);
            this.navDirection = 1;
            --this.historyIndex;
        }
        return true;
    }
    
    /**
     * Switches to a history entry after saving the outgoing page's scroll and form values into the
     * current entry. A stored response body is parsed again, a stale entry is fetched fresh from
     * its location, otherwise a replay task is queued; loadInProgress stays set until commitEntry
     * or a failure reported to onEvent.
     */
    private void activateEntry(final HttpRequest2 entry) {
        if (this.currentEntry != null && this.currentState != null) {
            this.currentEntry.saveTo(this.currentState);
            if (this.currentState.header != null) {
                this.currentEntry.saveFormTo(this.currentState.header);
            }
        }
        this.currentEntry = entry;
        this.showRequest2(entry);
        if (entry.responseBody != null) {
            this.loadInProgress = true;
            // Response bodies stored by uploadPending are parsed again with the entry's type,
            // without a network request.
            this.jsBridge.postData(this.pageId, entry.responseBody, entry.type);
            return;
        }
        if (entry.stale) {
            // Stale entries, marked by removeEntriesFor, are refetched as a plain request without
            // setting loadInProgress, so applyDocument treats the result as a new load.
            final HttpRequest l = new HttpRequest(entry.location);
            this.jsBridge.fetchPage(this.pageId, l);
            return;
        }
        this.loadInProgress = true;
        if (entry != null) {
            final String requestId = MediaUtil.nextIdString();
            // Task state 2 carries page id, location, referer, method, post data and a fresh
            // request id, in that order; the id goes into pendingRequests so a failure reported to
            // onEvent can find and remove the entry.
            final StringPairKey task = new StringPairKey(this.jsBridge);
            task.state = 2;
            task.values.add(this.pageId);
            task.values.add(entry.location);
            task.values.add(entry.referer);
            task.values.add(entry.method);
            task.values.add((Object)entry.postData);
            task.values.add(requestId);
            this.jsBridge.enqueue(task);
            if (this.pendingRequests == null) {
                this.pendingRequests = new Hashtable(1);
            }
            this.pendingRequests.put(requestId, entry);
        }
    }
    
    /**
     * Goes to the next history entry. Without one, a nextUrl announced by case 801 and cached by
     * jsBridge is loaded as a new page instead, and only then is true returned.
     */
    public final boolean goForward() {
        if (this.loadInProgress) {
            this.refreshBar();
        }
        final HttpRequest2 nextEntry = this.nextEntry();
        if (nextEntry == null) {
            if (this.jsBridge.isCached(this.pageId, this.currentState.nextUrl)) {
                this.loadWithReferer(this.currentState.nextUrl, false);
                return true;
            }
            return false;
        }
        synchronized (this.historyLock()) {
            this.activateEntry(nextEntry);
            this.navDirection = 2;
            ++this.historyIndex;
        }
        return true;
    }
    
    /**
     * Releases what this page holds: its timer, its jsBridge page, its history and state, and its
     * session registration. history is null afterwards, so no history method may run after this
     * call.
     */
    public final void destroy() {
        this.stopTimer();
        this.jsBridge.removePage(this.pageId);
        if (this.history != null) {
            this.history.removeAllElements();
            this.history = null;
        }
        this.currentState.release();
        final CacheManager instance = CacheManager.getInstance();
        instance.session.unregister(this);
    }
    
    /**
     * Scrolls to an in-page target named after '#'. Items match on their string 114 or 127; "top"
     * and "bottom" apply when no item has that name, and a bare "#" goes to the top. Returns false
     * during a history replay or when nothing matched.
     */
    private boolean handleHashLink(final String s) {
        if (this.loadInProgress) {
            return false;
        }
        if (s.length() > 1) {
            final String substring = s.substring(1);
            final ByteArrayBuilder items = this.currentState.header.items;
            for (int i = 0; i < items.size(); ++i) {
                final Element formItem = (Element)items.get(i);
                final String string = formItem.getString((short)114);
                final String string2 = formItem.getString((short)127);
                if (substring.equals(string) || substring.equals(string2)) {
                    final FormNavigator currentState2 = this.currentState;
                    final ByteArrayBuilder items2 = (currentState2.header == null) ? null : currentState2.header.items;
                    int scroll;
                    if (i >= 0 && items2 != null && items2.size() != 0 && i < items2.size()) {
                        // The target's top becomes the viewport top (scrollY = -y, then clamped);
                        // scroll is positive when the view moved further down the document.
                        final int y = ((Element)items2.get(i)).getBounds().y;
                        final int scrollY = currentState2.scrollY;
                        currentState2.scrollY = -y;
                        currentState2.clampScroll();
                        scroll = scrollY - currentState2.scrollY;
                        if (currentState2.items != null) {
                            // Focus goes to the first item after lastVisibleItem whose top lies
                            // below the target's top; when the view moved up, focusIndex is reset
                            // to -1 first.
                            if (scroll < 0) {
                                currentState2.focusIndex = -1;
                            }
                            Element formItem2 = currentState2.lastVisibleItem();
                            int n3 = 1;
                            while (formItem2 != null && formItem2.getBounds().y <= y) {
                                formItem2 = currentState2.itemAfter(currentState2.focusIndex + n3);
                                ++n3;
                            }
                            if (formItem2 != null) {
                                currentState2.setFocus(formItem2, currentState2.focusIndex + n3);
                            }
                        }
                    }
                    else {
                        scroll = 0;
                    }
                    AppManager.getScreen().scrollBy(scroll);
                    return true;
                }
            }
            if (substring.equals("top")) {
                this.scrollToTop();
                return true;
            }
            if (substring.equals("bottom")) {
                this.scrollToBottom();
                return true;
            }
        }
        else if ("#".equals(s)) {
            this.scrollToTop();
            return true;
        }
        return false;
    }
    
    /**
     * The history entry and pending state are in place before the fetch, so callbacks for the new
     * page find both.
     */
    final void showRequest(final HttpRequest l) {
        this.pushRequest(l);
        this.loadRequest2(this.pageId, l);
    }
    
    /**
     * Starts a navigation in history: saves the outgoing page into its entry, appends a new entry
     * built from the request's original URL, body, Referer and method, and creates a fresh
     * pendingState for it. A null request changes nothing.
     */
    private void pushRequest(final HttpRequest l) {
        if (l != null) {
            if (this.pendingState != null && this.currentState.pageKey != this.pendingState.pageKey && !MediaUtil.bytesEqual((byte[])null, (byte[])null)) {
                this.removeEntry(this.currentEntry);
                this.currentEntry = this.currentEntryValue();
            }
            if (this.currentEntry != null && this.currentState != null) {
                this.currentEntry.saveTo(this.currentState);
                if (this.currentState.header != null) {
                    this.currentEntry.saveFormTo(this.currentState.header);
                }
            }
            final HttpRequest2 currentEntry = new HttpRequest2(l.originalUrl, l.body, l.getHeader("Referer"), l.method);
            this.pushEntry(currentEntry);
            this.currentEntry = currentEntry;
            synchronized (this.historyLock()) {
                this.showRequest2(this.currentEntry);
            }
        }
    }
    
    /**
     * Resolves and loads a link. URLs containing any pattern from Config2.cacheEnabled2 go to
     * view.sendCommand instead. With b set, the current base URL is sent as Referer.
     */
    private void loadWithReferer(final String s, final boolean b) {
        if (Config2.cacheEnabled2 != null) {
            final Enumeration elements = Config2.cacheEnabled2.elements();
            while (elements.hasMoreElements()) {
                if (s.indexOf((String)elements.nextElement()) != -1) {
                    this.view.sendCommand(s);
                    return;
                }
            }
        }
        // Cleared before buildRequest, which sets redirectRequest again for an upload; the
        // equality test below then recognises that request.
        this.reloading = false;
        this.redirectRequest = null;
        final String baseUrl = FormNavigator.getBaseUrl(this.currentState);
        final String resolved = Dispatcher.resolveUrl(s, baseUrl);
        final HttpRequest buildRequest;
        // buildRequest returns null for action codes it handles itself, and then nothing is
        // loaded.
        if ((buildRequest = this.buildRequest(resolved, 50)) != null) {
            if (!this.loading) {
                if (b) {
                    buildRequest.setHeader("Referer", baseUrl);
                }
                // clearFocus runs before leaving, so the followed link is recorded in nameIndex
                // and redrawn.
                this.clearFocus();
                // An upload (type 57) equal to redirectRequest is fetched directly, with no
                // history entry and no pending state.
                if (buildRequest.type == 57 && buildRequest.equals(this.redirectRequest)) {
                    this.jsBridge.fetchPage(this.pageId, buildRequest);
                    return;
                }
                this.showRequest(buildRequest);
                return;
            }
            // While busy, a URL the host accepts through isLoaded is recorded with
            // MediaUtil.cacheCode instead of being loaded.
            if (this.view.isLoaded(resolved)) {
                MediaUtil.cacheCode((byte)2, (byte)0, resolved);
                this.clearFocus();
            }
        }
    }
    
    /**
     * Reads the integer KmttWap_Act query parameter, only for hosts Config2 allows or URLs
     * containing one fixed path. Returns -1 otherwise, when the parameter is missing or empty, or
     * when it does not parse.
     */
    private static int parseActionCode(final String url) {
        try {
            final String query;
            if ((!Config2.isAllowedHost(Dispatcher.getHost(url)) && url.indexOf("203.0.113.182/skin") <= 0) || (query = MediaUtil.getQueryParam("KmttWap_Act", url)) == null || query.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(query);
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Builds the request for url with kind as its type, or returns null when the action code is
     * handled here. Codes 2 and 3, URLs without a code (-1), code 6 without an msid and codes
     * outside the special cases give a plain request.
     */
    private HttpRequest buildRequest(final String url, final int kind) {
        HttpRequest l;
        (l = new HttpRequest(url)).type = kind;
        final int actionCode;
        if ((actionCode = parseActionCode(url)) != 2 && actionCode != 3) {
            if (actionCode == 5) {
                // Code 5 with an image extension in the FILE_TYPE_JPEG to FILE_TYPE_BMP range
                // becomes a multipart POST upload of type 57 and priority 5, remembered in
                // redirectRequest.
                if (MediaUtil.getFileTypeByExtension(MediaUtil.extractFileName(url)) >= MediaUtil.FILE_TYPE_JPEG && MediaUtil.getFileTypeByExtension(MediaUtil.extractFileName(url)) <= MediaUtil.FILE_TYPE_BMP) {
                    l.type = 57;
                    l.method = "POST";
                    l.priority = 5;
                    l.setHeader("Content-Type", "application/multipart-formdata");
                    l.multipart = true;
                    this.redirectRequest = l;
                    final String queryParam;
                    // An id parameter that parses to a value Fonts.isValidIndex accepts turns the
                    // upload into a dialog (caption 311) and null is returned; a parse failure
                    // keeps the upload request.
                    if ((queryParam = MediaUtil.getQueryParam("id", url)) != null) {
                        try {
                            final int id;
                            if (Fonts.isValidIndex(id = Integer.parseInt(queryParam))) {
                                l = null;
                                this.view.setNumber(Menu.getCaption(311), BrowserController.uploadId);
                            }
                            return l;
                        }
                        catch (Exception ex) {
                            return l;
                        }
                    }
                    return l;
                }
                // Code 5 for any other file type opens the media dialog (caption 299) and falls
                // through to return null.
                this.view.setNumber(Menu.getCaption(299), BrowserController.mediaDialogId);
            }
            else {
                // The novel URL, while NovelForm.current exists, is posted with NovelForm.encode()
                // as its body.
                if (url.equals(Config.novelUrl) && NovelForm.current != null) {
                    l.body = NovelForm.encode();
                    l.method = "POST";
                    return l;
                }
                final String msid;
                // Code 6 with a non-empty msid reloads home once while Config2.homeReloaded is
                // unset, and returns null.
                if (actionCode != 6 || (msid = CookieManager.getInstance().getMsid()) == null || msid.length() <= 0) {
                    return l;
                }
                if (!Config2.homeReloaded) {
                    this.reloadHome();
                    Config2.homeReloaded = true;
                }
            }
            l = null;
        }
        return l;
    }
    
    public final void reloadHome() {
        this.view.pause();
    }
    
    /**
     * Loads a page chosen by the broker without pushing a history entry. It acts only when s is
     * this page's id object itself, as it is compared with ==.
     */
    public final void loadFromBroker(final String s, final String s2, final String s3) {
        if (s == this.pageId) {
            this.redirectRequest = null;
            final HttpRequest l = new HttpRequest(s2);
            if (s3 != null) {
                l.setHeader("Referer", s3);
            }
            this.loadRequest2(s, l);
        }
    }
    
    /**
     * Keeps currentState.state equal to mode whenever a state exists.
     */
    private void setMode(final int mode) {
        this.mode = mode;
        if (this.currentState != null) {
            this.currentState.state = mode;
        }
    }
    
    /**
     * Activates the focused item, choosing the action by its type. b gates the hasPendingInput
     * check before broker events, card actions and form submits; nothing happens without a focused
     * item.
     */
    public final void handleSelection(final boolean b) {
        final Element focusItem;
        if ((focusItem = this.currentState.focusItem) == null) {
            return;
        }
        // Key 200 holds a script node id, Integer.MIN_VALUE meaning none; items that have one send
        // a broker event instead of acting locally.
        final int jsNode = focusItem.getInt((short)200);
        switch (focusItem.type) {
            case 3:
            case 49: {
                if (jsNode != Integer.MIN_VALUE) {
                    this.sendBrokerEvent(jsNode, (byte)(-73), b);
                    return;
                }
                final int action;
                // Action 2 is a link: two names in key 114 trigger fixed host actions, anything
                // else follows the href in key 110.
                if ((action = focusItem.getInt((short)12)) == 2) {
                    boolean handled = false;
                    final String string = focusItem.getString((short)114);
                    if (string != null) {
                        if (string.equals("OfflineHomeMsgPreView")) {
                            this.view.setFlag("亲！消息盒子能接收家信了！", true);
                            handled = true;
                        }
                        else if (string.equals("OfflineHomeMsgSetting")) {
                            this.view.hideAll();
                            handled = true;
                        }
                    }
                    final String string2;
                    if (!handled && (string2 = focusItem.getString((short)110)) != null) {
                        this.handleLinkClick(string2, focusItem);
                    }
                    return;
                }
                final int cardId;
                // Action 93 with a card id (key 201) runs the WmlCard with that id: kind 1
                // requests its URL, kind 2 goes back when possible, kind 3 reloads. Any error ends
                // the action silently.
                if (action == 93 && (cardId = focusItem.getInt((short)201)) != Integer.MIN_VALUE) {
                    final int count = this.currentState.header.cards.size();
                    for (int i = 0; i < count; ++i) {
                        final WmlCard wmlCard = (WmlCard)this.currentState.header.cards.get(i);
                        if (cardId == wmlCard.id) {
                            if (b && this.hasPendingInput()) {
                                return;
                            }
                            try {
                                if (wmlCard.kind == 1) {
                                    final boolean sendReferer = wmlCard.sendReferer;
                                    final String url = wmlCard.url;
                                    final boolean post = wmlCard.method == 0;
                                    // The card's URL and its query are filled from
                                    // currentState.namedItems; method 0 means POST with the query
                                    // as a UTF-8 body.
                                    final String target = FormNavigator.buildQueryString(this.currentState.namedItems, url, true);
                                    final String query = FormNavigator.buildQuery(wmlCard, this.currentState.namedItems, true);
                                    String resolve = Dispatcher.resolveUrl(target, this.currentState.url);
                                    HttpRequest l;
                                    if (post) {
                                        (l = new HttpRequest(resolve)).body = MediaUtil.encodeUtf8(query);
                                        l.method = "POST";
                                    }
                                    else {
                                        String fullUrl;
                                        // For GET the query joins with '?', or, when the URL
                                        // already has one, with '&' unless it already ends in one:
                                        // "a?x=1" and "y=2" give "a?x=1&y=2".
                                        if (resolve.indexOf(63) < 0) {
                                            fullUrl = resolve + '?' + query;
                                        }
                                        else {
                                            if (resolve.charAt(resolve.length() - 1) != '&') {
                                                resolve = resolve + '&';
                                            }
                                            fullUrl = resolve + query;
                                        }
                                        (l = new HttpRequest(fullUrl)).method = "GET";
                                    }
                                    final String baseUrl = FormNavigator.getBaseUrl(this.currentState);
                                    if (sendReferer) {
                                        l.setHeader("Referer", baseUrl);
                                    }
                                    this.showRequest(l);
                                    return;
                                }
                                if (wmlCard.kind == 2) {
                                    if (this.hasPrevEntry()) {
                                        this.goBack();
                                    }
                                    return;
                                }
                                if (wmlCard.kind == 3) {
                                    this.submitPending();
                                }
                                return;
                            }
                            catch (Throwable t) {
                                return;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            case 15:
                // Type 15: a kind 3 item toggles checked. A kind 4 item is selected through its
                // payload, or by unchecking every kind 4 item in the same source whose name is
                // equal ignoring case and then checking itself.
                if (focusItem instanceof TextMessage2) {
                    final TextMessage2 textMessage2 = (TextMessage2)focusItem;
                    if (textMessage2.kind == 3) {
                        textMessage2.checked = !textMessage2.checked;
                        this.refresh();
                    }
                    else if (textMessage2.kind == 4) {
                        if (textMessage2.payload != null) {
                            textMessage2.payload.select(textMessage2);
                        }
                        else {
                            for (int size = textMessage2.source.items.size(), k = 0; k < size; ++k) {
                                final Object value = textMessage2.source.items.get(k);
                                if (value instanceof TextMessage2) {
                                    final TextMessage2 textMessage3 = (TextMessage2)value;
                                    if (textMessage3.kind == 4 && textMessage3.name != null && textMessage3.name.equalsIgnoreCase(textMessage2.name)) {
                                        textMessage3.checked = false;
                                    }
                                }
                            }
                            textMessage2.checked = true;
                        }
                    }
                    this.refresh();
                    return;
                }
                break;
            // Type 19 hands over to the host's resume.
            case 19:
                this.view.resume();
                return;
            case 21:
                // Type 21: kind 8 resets its payload and repaints; kind 7 submits its form.
                if (jsNode != Integer.MIN_VALUE) {
                    this.sendBrokerEvent(jsNode, (byte)(-73), b);
                    return;
                }
                if (focusItem instanceof TextMessage2) {
                    final TextMessage2 textMessage4 = (TextMessage2)focusItem;
                    if (textMessage4.kind == 8) {
                        textMessage4.payload.reset();
                        this.refresh();
                        break;
                    }
                    if (textMessage4.kind == 7) {
                        this.submitForm(textMessage4, b);
                    }
                    return;
                }
                break;
            case 22:
            case 23:
                // Types 22 and 23 open the choice popup.
                if (focusItem instanceof ChoiceGroup2) {
                    this.openPopup((ChoiceGroup2)focusItem);
                    return;
                }
                break;
            case 30:
                if (focusItem instanceof TextMessage2) {
                    final TextMessage2[] submitFields = this.currentState.getSubmitFields();
                    // Type 30 starts text editing unless the item is one of the two submit fields,
                    // the page key is not "13" and the host is busy.
                    if ((focusItem != submitFields[0] && focusItem != submitFields[1]) || this.currentState.pageKey.equals("13") || !this.view.isBusy()) {
                        this.close2();
                        return;
                    }
                    return;
                }
                break;
            // Type 36 sends a broker event, submits its form, or follows key 110, in that order of
            // preference.
            case 36: {
                if (jsNode != Integer.MIN_VALUE) {
                    this.sendBrokerEvent(jsNode, (byte)(-73), b);
                    return;
                }
                if (focusItem instanceof TextMessage2) {
                    this.submitForm((TextMessage2)focusItem, b);
                    return;
                }
                final String href;
                if ((href = focusItem.getString((short)110)) != null) {
                    this.handleLinkClick(href, focusItem);
                }
                return;
            }
            case 50: {
                // Type 50 heads a collapsible menu. The next item's resolved flag gives the
                // group's present state and expandMenu flips it; the header must have at least one
                // item after it.
                final ByteArrayBuilder items = focusItem.source.items;
                final int next = items.indexOf(focusItem) + 1;
                final boolean resolved = ((Element)items.get(next)).resolved;
                this.expandMenu(focusItem, null, this.currentState, resolved);
                this.refresh();
                return;
            }
            // Types 28672 and 28674 to 28680 are handed to the host's focusElement.
            case 28672:
            case 28674:
            case 28675:
            case 28676:
            case 28677:
            case 28678:
            case 28679:
            case 28680:
                this.view.focusElement(focusItem);
                break;
            default:
                break;
        }
    }
    
    /**
     * Shows or hides the key 204 items following a menu header. b is the group's present resolved
     * flag: true means hidden and the call shows them, false hides them. Later items up to
     * lastItem move by the group's height and totalHeight follows.
     */
    private void expandMenu(final Element formItem, final Element formItem2, final FormNavigator formNavigator, final boolean b) {
        final ByteArrayBuilder items = formItem.source.items;
        final int menuIndex = items.indexOf(formItem);
        final int index = menuIndex + 1;
        final int int1;
        if ((int1 = formItem.getInt((short)204)) <= 0) {
            return;
        }
        final int n = menuIndex + int1;
        // b2 records whether the last child's flag differed from b before the flip; with formItem2
        // given, it lets the shift start after formItem2 instead of right after the group.
        final boolean b2 = ((Element)items.get(n)).resolved != b;
        for (int i = index; i <= n && i < items.size(); ++i) {
            ((Element)items.get(i)).resolved = !b;
        }
        final Element lastChild = (Element)items.get(n);
        int spacing = 1;
        if (this.jsBridge.layoutMetrics != null) {
            spacing = this.jsBridge.layoutMetrics[4];
        }
        final Rect bounds = lastChild.getBounds();
        // Group height is the last child's bottom minus the header's bottom plus spacing
        // (layoutMetrics[4], else 1): header y 100 height 20, last child y 200 height 20 and
        // spacing 1 give 220 - 120 + 1 = 101.
        final int n2 = bounds.y + bounds.height - formItem.y - formItem.height + spacing;
        int n3 = n + 1;
        final int n4 = b ? n2 : (-n2);
        formNavigator.totalHeight += n4;
        int index2;
        if (b2 && formItem2 != null && (index2 = items.indexOf(formItem2)) > n3) {
            n3 = index2 + 1;
        }
        final int n5 = (formNavigator.lastItem == null) ? (items.size() - 1) : items.indexOf(formNavigator.lastItem);
        // Later items move by that amount, and their children too, except those of types 51 and
        // 36.
        for (int j = n3; j <= n5; ++j) {
            final Element formItem3 = (Element)items.get(j);
            formItem3.y += n4;
            if (formItem3.children != null && 51 != formItem3.type && 36 != formItem3.type) {
                for (int k = 0; k < formItem3.children.length; ++k) {
                    formItem3.children[k].y += n4;
                }
            }
        }
        // When showing, a header whose key 157 is 0 is scrolled to the viewport top.
        if (b && formItem.getInt((short)157) == 0) {
            formNavigator.scrollY = -formItem.y;
        }
        formNavigator.clampScroll();
        formNavigator.refresh();
    }
    
    /**
     * Follows a link from an item. The "#OnCloseAndReturnHomePage" marker only calls
     * view.setEnabled(true). For a source with pageType 1, variables in the link are first filled
     * from namedItems.
     */
    private void handleLinkClick(final String s, final Element formItem) {
        String trim = s;
        if (s.indexOf("#OnCloseAndReturnHomePage") != -1) {
            this.view.setEnabled(true);
            return;
        }
        if (formItem.source.pageType == 1) {
            trim = FormNavigator.buildQueryString(this.currentState.namedItems, new String(s).trim(), true);
        }
        if (trim.length() > 0) {
            // Fragment links stay on this page: focus is cleared, handleHashLink scrolls, and the
            // view is repainted.
            if (trim.startsWith("#")) {
                this.clearFocus();
                this.handleHashLink(trim);
                this.requestPaint();
                return;
            }
            // The protocol is judged on the link as written (s), while loading uses the filled-in
            // form (trim).
            final String resolve = Dispatcher.resolveUrl(s, FormNavigator.getBaseUrl(this.currentState));
            switch (Dispatcher.getProtocolType(resolve)) {
                case 1:
                case 5:
                case 9:
                    this.loadWithReferer(trim, true);
                    return;
                case 2: {
                    String substring = "";
                    if (MediaUtil.regionMatchesIgnoreCase(s, "wtai://wp/mc;")) {
                        substring = s.substring("wtai://wp/mc;".length());
                    }
                    else if (MediaUtil.regionMatchesIgnoreCase(s, "tel:")) {
                        substring = s.substring(4);
                    }
                    this.view.openUrl(substring);
                    return;
                }
                // Type 6: the first four characters are dropped, the number runs to '?', and body=
                // supplies a text: a resolved "abc:12?body=hi" gives number "12" and body "hi".
                case 6: {
                    String body = "";
                    final int index;
                    String number;
                    if ((index = resolve.indexOf("?")) > 0) {
                        number = resolve.substring(4, index);
                        final int bodyIndex;
                        if ((bodyIndex = resolve.indexOf("body=")) > 0) {
                            body = resolve.substring(bodyIndex + 5, resolve.length());
                        }
                    }
                    else {
                        number = resolve.substring(4);
                    }
                    this.view.renameEntry(number, body);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Opens a choice group's popup. The list is sized to the larger of the space below and above
     * the field, at most 5 rows, and scrolled so the current choice is the last visible row.
     */
    private void openPopup(final ChoiceGroup2 choiceGroup2) {
        this.setMode(102);
        final int n = this.currentState.viewportHeight - (choiceGroup2.y + choiceGroup2.height + this.currentState.scrollY);
        final int n2 = choiceGroup2.y + this.currentState.scrollY;
        final int n3 = (n > n2) ? n : n2;
        final ProgressDialog project = AppManager.getProject();
        int size = choiceGroup2.options.size();
        final int lineHeight = Config2.getFont(this.currentState.fontSize).getHeight() + project.lineHeight();
        choiceGroup2.lineHeight = lineHeight;
        // Rows shrink until lineHeight × rows + 4 fits: 8 options, 20 px rows and 130 px of space
        // give 164, 144, then 124, so 6 rows, then capped at 5.
        int i = lineHeight * size + 4;
        while (i > n3 && size > 0) {
            --size;
            i = lineHeight * size + 4;
        }
        if (size > 5) {
            size = 5;
        }
        choiceGroup2.selectedIndex = choiceGroup2.selected;
        // With selection 7 and 5 rows, topIndex is 3; small selections clamp it to 0.
        choiceGroup2.topIndex = choiceGroup2.selectedIndex - size + 1;
        if (choiceGroup2.topIndex < 0) {
            choiceGroup2.topIndex = 0;
        }
        choiceGroup2.visibleCount = (byte)size;
        this.mode = 102;
        // For multiple choice, each option's selected is reset to its defaultChecked before
        // editing starts.
        if (choiceGroup2.multiple) {
            for (int size2 = choiceGroup2.options.size(), j = 0; j < size2; ++j) {
                final Object element = choiceGroup2.options.elementAt(j);
                if (element instanceof ChoiceOption) {
                    ((ChoiceOption)element).selected = ((ChoiceOption)element).defaultChecked;
                }
            }
        }
        this.mode = 102;
        this.requestRedraw();
    }
    
    /**
     * Keys while a popup is open: UP (1) and DOWN (6) move the highlight and return true, other
     * keys return false. Without a popup the mode returns to browsing and the focused item is
     * activated.
     */
    public final boolean handleMenuKey(final int kind) {
        if (this.currentState.hasPopup()) {
            boolean b = false;
            switch (kind) {
                case 1: {
                    final ChoiceGroup2 choiceGroup3 = (ChoiceGroup2)this.currentState.focusItem;
                    final int size = choiceGroup3.options.size();
                    // Move up one; values out of range reset to 0. Landing on an OptionGroup
                    // header steps once more.
                    if (choiceGroup3.selectedIndex <= size - 1 && choiceGroup3.selectedIndex > 0) {
                        --choiceGroup3.selectedIndex;
                    }
                    else {
                        choiceGroup3.selectedIndex = 0;
                    }
                    if (choiceGroup3.options.elementAt(choiceGroup3.selectedIndex) instanceof OptionGroup) {
                        if (choiceGroup3.selectedIndex <= size - 1 && choiceGroup3.selectedIndex > 0) {
                            --choiceGroup3.selectedIndex;
                        }
                        else {
                            choiceGroup3.selectedIndex = 0;
                        }
                    }
                    // Window: on the first move (anchor < 0) the highlight is centred, clamped to
                    // the list; later the window stays unless the highlight leaves it. With 5 rows
                    // and anchor 0, highlight 5 gives topIndex 1.
                    final int n2 = (size > choiceGroup3.visibleCount) ? ((int)choiceGroup3.visibleCount) : size;
                    if (choiceGroup3.anchor < 0) {
                        choiceGroup3.topIndex = choiceGroup3.selectedIndex - n2 / 2;
                        if (choiceGroup3.topIndex < 0) {
                            choiceGroup3.topIndex = 0;
                        }
                        else if (choiceGroup3.topIndex + n2 > size) {
                            choiceGroup3.topIndex = size - n2;
                        }
                    }
                    else if (choiceGroup3.anchor > choiceGroup3.selectedIndex) {
                        choiceGroup3.topIndex = choiceGroup3.selectedIndex;
                    }
                    else if (choiceGroup3.anchor <= choiceGroup3.selectedIndex - n2) {
                        choiceGroup3.topIndex = choiceGroup3.selectedIndex - n2 + 1;
                    }
                    else {
                        choiceGroup3.topIndex = choiceGroup3.anchor;
                    }
                    choiceGroup3.anchor = choiceGroup3.topIndex;
                    b = true;
                    this.requestPaint();
                    break;
                }
                case 6: {
                    final ChoiceGroup2 choiceGroup2 = (ChoiceGroup2)this.currentState.focusItem;
                    // Move down one; values out of range go to the last option, and an OptionGroup
                    // header is stepped over once, as for UP.
                    if (choiceGroup2.selectedIndex < choiceGroup2.options.size() - 1 && choiceGroup2.selectedIndex >= 0) {
                        ++choiceGroup2.selectedIndex;
                    }
                    else {
                        choiceGroup2.selectedIndex = (byte)(choiceGroup2.options.size() - 1);
                    }
                    if (choiceGroup2.options.elementAt(choiceGroup2.selectedIndex) instanceof OptionGroup) {
                        if (choiceGroup2.selectedIndex < choiceGroup2.options.size() - 1 && choiceGroup2.selectedIndex >= 0) {
                            ++choiceGroup2.selectedIndex;
                        }
                        else {
                            choiceGroup2.selectedIndex = (byte)(choiceGroup2.options.size() - 1);
                        }
                    }
                    final int n = (choiceGroup2.options.size() > choiceGroup2.visibleCount) ? ((int)choiceGroup2.visibleCount) : choiceGroup2.options.size();
                    if (choiceGroup2.anchor < 0) {
                        choiceGroup2.topIndex = choiceGroup2.selectedIndex - n / 2;
                        if (choiceGroup2.topIndex < 0) {
                            choiceGroup2.topIndex = 0;
                        }
                        else if (choiceGroup2.topIndex + n > choiceGroup2.options.size()) {
                            choiceGroup2.topIndex = choiceGroup2.options.size() - n;
                        }
                    }
                    else if (choiceGroup2.anchor > choiceGroup2.selectedIndex) {
                        choiceGroup2.topIndex = choiceGroup2.selectedIndex;
                    }
                    else if (choiceGroup2.anchor <= choiceGroup2.selectedIndex - n) {
                        choiceGroup2.topIndex = choiceGroup2.selectedIndex - n + 1;
                    }
                    else {
                        choiceGroup2.topIndex = choiceGroup2.anchor;
                    }
                    choiceGroup2.anchor = choiceGroup2.topIndex;
                    b = true;
                    this.requestPaint();
                    break;
                }
                default:
                    break;
            }
            return b;
        }
        this.setMode(101);
        this.handleSelection(true);
        return true;
    }
    
    /**
     * True only when both submit fields hold text, Config2.loginDone is unset, and the host's
     * checkEntry accepts the pair; callers then stop instead of sending.
     */
    private boolean hasPendingInput() {
        boolean b = false;
        final TextMessage2[] submitFields;
        if ((submitFields = this.currentState.getSubmitFields())[0] != null && submitFields[0].text != null && submitFields[0].text.length() > 0 && submitFields[1] != null && submitFields[1].text != null && submitFields[1].text.length() > 0 && !Config2.loginDone) {
            b = this.view.checkEntry(submitFields[0].text, submitFields[1].text);
        }
        return b;
    }
    
    /**
     * Sends a script event for node kind to the current URL. Only form values that differ from
     * their initial state are sent, as parallel paramIds (key 199) and paramValues, with the hash
     * of the id list as body. kind Integer.MIN_VALUE sends a plain request.
     */
    private void sendBrokerEvent(final int kind, final byte b, final boolean b2) {
        if (b2 && this.hasPendingInput()) {
            return;
        }
        final HttpRequest l = new HttpRequest(this.currentState.url);
        if (kind != Integer.MIN_VALUE) {
            l.setHeader("BrokerRequestType", "BrokerJSRequest");
            l.setHeader("iJSNode", "" + kind);
            l.setHeader("cJSEvent", String.valueOf(-73));
            final Vector vector = new Vector();
            final Vector vector2 = new Vector();
            for (int i = 0; i < this.currentState.header.items.size(); ++i) {
                final Element formItem = (Element)this.currentState.header.items.get(i);
                final int int1;
                if ((formItem instanceof TextMessage2 || formItem instanceof ChoiceGroup2) && (int1 = formItem.getInt((short)199)) != Integer.MIN_VALUE) {
                    final Integer n = new Integer(int1);
                    try {
                        if (formItem instanceof TextMessage2) {
                            final TextMessage2 textMessage2 = (TextMessage2)formItem;
                            // Text fields send their UTF-8 text when it differs from key 160.
                            if (textMessage2.kind != 4 && textMessage2.kind != 3) {
                                if (!((TextMessage2)formItem).text.equals(formItem.getString((short)160))) {
                                    vector2.addElement(((TextMessage2)formItem).text.getBytes("UTF-8"));
                                    vector.addElement(n);
                                }
                            }
                            else {
                                // Check and radio items compare checked with their initial state
                                // from key 83 ("true" or "checked", any case): initially checked
                                // and now unchecked sends "0", the reverse sends "1".
                                final String string = textMessage2.getString((short)83);
                                final int n2 = (string != null && string.length() != 0) ? ((!string.equalsIgnoreCase("true") && !string.equalsIgnoreCase("checked")) ? 0 : 1) : 0;
                                if (textMessage2.checked && n2 == 0) {
                                    vector2.addElement("1".getBytes());
                                    vector.addElement(n);
                                }
                                else if (!textMessage2.checked && n2 != 0) {
                                    vector2.addElement("0".getBytes());
                                    vector.addElement(n);
                                }
                            }
                        }
                        else {
                            final ChoiceGroup2 choiceGroup2;
                            // Choice groups send the selected index as a string when it differs
                            // from initialSelected.
                            if (formItem instanceof ChoiceGroup2 && (choiceGroup2 = (ChoiceGroup2)formItem).initialSelected != choiceGroup2.selected) {
                                vector2.addElement(String.valueOf(choiceGroup2.selected).getBytes("UTF-8"));
                                vector.addElement(n);
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
            }
            l.paramIds = new int[vector.size()];
            l.paramValues = new byte[vector.size()][];
            for (int j = 0; j < vector.size(); ++j) {
                l.paramIds[j] = ((Integer)vector.elementAt(j)).intValue();
                l.paramValues[j] = (byte[])vector2.elementAt(j);
            }
            l.body = String.valueOf(vector.hashCode()).getBytes();
        }
        l.setHeader("Referer", FormNavigator.getBaseUrl(this.currentState));
        this.showRequest(l);
    }
    
    /**
     * Submits the form of a submit item. A multipart POST is built by payload.writeBody; other
     * forms get a URL-encoded query in the page charset, sent as a POST body or appended to the
     * action URL.
     */
    private void submitForm(final TextMessage2 textMessage2, final boolean b) {
        if (b && this.hasPendingInput()) {
            return;
        }
        final WmlCard payload;
        final boolean post = (payload = textMessage2.payload).method == 0;
        String queryEncoding = "";
        HttpRequest l;
        Label_request: {
            if (post && textMessage2.payload.contentType != null && textMessage2.payload.contentType.equals("multipart/form-data")) {
                final StringBuffer sb = new StringBuffer("\u8868\u5355\u63d0\u4ea4\u5931\u8d25\uff0c\u539f\u56e0\uff1a");
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final String url = payload.url;
                String resolve;
                // An empty action URL submits to the current page.
                if (url != null && url.length() != 0) {
                    resolve = Dispatcher.resolveUrl(url, this.currentState.url);
                }
                else {
                    resolve = this.currentState.url;
                }
                l = new HttpRequest(resolve);
                // writeBody results: 1 continues, 4 continues after a notice (caption 267), 2, 3
                // and 5 show an error and stop, any other value sends the bare request with no
                // body.
                switch (payload.writeBody(l, byteArrayOutputStream, textMessage2)) {
                    case 1:
                        break;
                    case 2:
                        this.view.showMessage(sb.append("文件大小超过").append(100).append("K，无法上传!").toString());
                        return;
                    case 3:
                        this.view.removeItem(sb.append("文件读取异常!").toString());
                        return;
                    case 4:
                        this.view.setFlag(Menu.getCaption(267), false);
                        break;
                    case 5:
                        this.view.removeItem(sb.append("文件打开异常，请尝试修改文件名为英文").toString());
                        return;
                    default:
                        break Label_request;
                }
                final byte[] content2 = byteArrayOutputStream.toByteArray();
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                l.method = "POST";
                // The header boundary drops its first two characters, as handleResponse does with
                // its own "--"-prefixed boundary.
                l.setHeader("Content-Type", "multipart/form-data; boundary=" + payload.boundary.substring(2));
                l.setHeader("Cache-Control", "no-cache");
                l.body = content2;
            }
            else {
                final String charset = this.currentState.charset;
                queryEncoding = textMessage2.payload.buildQuery(textMessage2, charset);
                final String url = textMessage2.payload.url;
                String content2;
                if (url != null && url.length() != 0) {
                    content2 = Dispatcher.resolveUrl(url, this.currentState.url);
                }
                else {
                    content2 = this.currentState.url;
                }
                if (post) {
                    (l = new HttpRequest(content2)).method = "POST";
                    l.body = MediaUtil.encodeUtf8(queryEncoding);
                }
                else {
                    // For GET, a fragment after the last '/' is cut off, the query appended and
                    // the fragment put back: a URL ending "/page#f" with query "a=1" ends
                    // "/page?a=1#f".
                    if (queryEncoding != null && queryEncoding.length() != 0) {
                        final int last = content2.lastIndexOf(35);
                        final int lastIndex = content2.lastIndexOf(47);
                        String fragment = "";
                        if (last > 0 && last > lastIndex) {
                            fragment = content2.substring(last);
                            content2 = content2.substring(0, last);
                        }
                        String withQuery;
                        if (content2.indexOf(63) < 0) {
                            // When the last '/' is among the first seven characters, as with a
                            // bare scheme and host, a '/' is added before the query.
                            if (lastIndex < 7) {
                                content2 += '/';
                            }
                            withQuery = content2 + '?' + queryEncoding;
                        }
                        else {
                            if (content2.charAt(content2.length() - 1) != '&') {
                                content2 += '&';
                            }
                            withQuery = content2 + queryEncoding;
                        }
                        content2 = withQuery + fragment;
                    }
                    (l = new HttpRequest(content2)).method = "GET";
                }
            }
        }
        l.setHeader("Referer", FormNavigator.getBaseUrl(this.currentState));
        // While busy, the host receives the URL and query instead of a navigation starting.
        if (this.loading) {
            this.view.isLoaded(l.url + "&" + queryEncoding);
            return;
        }
        this.showRequest(l);
    }
    
    /**
     * Takes text from the host editor into the focused text field and returns to browsing mode.
     */
    public final void onFormSubmitResult(final String text, final byte[] rawBytes) {
        if (this.currentState != null && (this.currentState.focusItem instanceof TextMessage2)) {
            final TextMessage2 textMessage2 = (TextMessage2)this.currentState.focusItem;
            textMessage2.text = text;
            textMessage2.rawBytes = rawBytes;
        }
        this.setMode(101);
        this.refresh();
    }
    
    /**
     * Starts editing the focused text field. Unless the call follows a tap (tapPending), a field
     * whose format contains 'n' in either case enters inline digit entry (mode 103) for kinds 0
     * and 1, with the cursor at the end; other kinds then do nothing. Otherwise the host editor
     * opens.
     */
    public final void close2() {
        final TextMessage2 textMessage2 = (TextMessage2)this.currentState.focusItem;
        int index = -1;
        if (textMessage2.format != null) {
            index = textMessage2.format.toLowerCase().indexOf(110);
        }
        if (index != -1 && !this.tapPending) {
            final String substring;
            // The count before 'n', with "*" meaning 1024, is parsed first; maxInputLength then
            // ends as the positive key 123 value, or 1024.
            if ((substring = textMessage2.format.substring(0, index)).equals("*")) {
                this.maxInputLength = 1024;
            }
            else {
                try {
                    this.maxInputLength = Integer.parseInt(substring);
                }
                catch (Exception ex) {
                    this.maxInputLength = 1;
                }
            }
            int maxLength;
            if ((maxLength = textMessage2.getInt((short)123)) == Integer.MIN_VALUE || maxLength <= 0) {
                maxLength = 1024;
            }
            if (maxLength > 0) {
                this.maxInputLength = maxLength;
            }
            if (textMessage2.kind == 0 || textMessage2.kind == 1) {
                textMessage2.editing = true;
                this.setMode(103);
                if (textMessage2.text == null) {
                    textMessage2.text = "";
                }
                textMessage2.cursor = textMessage2.text.length();
                this.requestPaint();
            }
            return;
        }
        this.tapPending = false;
        this.openTextEditor(textMessage2);
    }
    
    /**
     * Opens the host editor for kinds 0, 1 (password) and 12, with the maximum length from key 123
     * or 1024; kinds 10 and 11 start other host actions.
     */
    private void openTextEditor(final TextMessage2 textMessage2) {
        boolean password = false;
        String text = textMessage2.text;
        switch (textMessage2.kind) {
            case 1:
                password = true;
                // A password field on lastRow, the row setFieldValues filled, opens empty so its
                // value is not shown.
                if (this.currentState.lastRow >= 0 && this.currentState.header.items.indexOf(textMessage2) == this.currentState.lastRow) {
                    text = "";
                }
                // falls through
            case 0:
            case 12: {
                if (text == null) {
                    text = "";
                }
                int maxLength;
                if ((maxLength = textMessage2.getInt((short)123)) == Integer.MIN_VALUE || maxLength <= 0) {
                    maxLength = 1024;
                }
                this.view.addEntry("", text, password, textMessage2.format, maxLength);
                break;
            }
            case 10:
                this.view.clearAll();
                return;
            case 11:
                this.view.refreshView();
                return;
            default:
                break;
        }
    }
    
    /**
     * Describes the focused item, or null when nothing is focused.
     */
    public final ListEntry getSelectedItemInfo() {
        if (this.currentState != null && this.currentState.focusItem != null) {
            return ListEntry.of(this.currentState, this.currentState.focusItem);
        }
        return null;
    }
    
    /**
     * True for a focused TextMessage2 of kind 0, 12 or 1 whose key 12 is 48 or 83.
     */
    public final boolean isFocusItemTextual() {
        boolean b = false;
        if (this.currentState != null && this.currentState.focusItem != null) {
            switch (this.currentState.focusItem.getInt((short)12)) {
                case 48:
                case 83: {
                    final TextMessage2 textMessage2;
                    if (this.currentState.focusItem instanceof TextMessage2 && ((textMessage2 = (TextMessage2)this.currentState.focusItem).kind == 0 || textMessage2.kind == 12 || textMessage2.kind == 1)) {
                        b = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return b;
    }
    
    /**
     * The next and previous candidates are the same items scrollDownPage and scrollUpPage would
     * move focus to.
     */
    public final ListEntry nextSelectable() {
        final Element lastVisibleItem;
        if (this.currentState != null && (lastVisibleItem = this.currentState.lastVisibleItem()) != null) {
            return ListEntry.of(this.currentState, lastVisibleItem);
        }
        return null;
    }
    
    public final ListEntry previousSelectable() {
        final Element focusedItem;
        if (this.currentState != null && (focusedItem = this.currentState.focusedItem()) != null) {
            return ListEntry.of(this.currentState, focusedItem);
        }
        return null;
    }
    
    /**
     * In browsing mode this activates the focused item and returns true; other modes return false.
     */
    public final boolean handleBackKey() {
        if (this.currentState != null && this.mode == 101) {
            this.handleSelection(true);
            return true;
        }
        return false;
    }
    
    /**
     * Removes the character before the cursor: "abc" with cursor 1 becomes "bc" with cursor 0; at
     * the end the last character goes, and at 0 nothing changes.
     */
    public final void deleteChar() {
        final TextMessage2 textMessage2;
        if (this.currentState.focusItem instanceof TextMessage2 && (textMessage2 = (TextMessage2)this.currentState.focusItem).text.length() > 0) {
            if (textMessage2.cursor < textMessage2.text.length() && textMessage2.cursor > 0) {
                textMessage2.text = textMessage2.text.substring(0, textMessage2.cursor - 1) + textMessage2.text.substring(textMessage2.cursor, textMessage2.text.length());
                --textMessage2.cursor;
            }
            else if (textMessage2.cursor == textMessage2.text.length()) {
                textMessage2.text = textMessage2.text.substring(0, textMessage2.text.length() - 1);
                --textMessage2.cursor;
            }
        }
        this.requestRedraw();
    }
    
    /**
     * Leaves inline editing of the focused field without touching its text.
     */
    public final void cancelEdit() {
        if (this.currentState.focusItem instanceof TextMessage2) {
            final TextMessage2 textMessage2 = (TextMessage2)this.currentState.focusItem;
            this.setMode(101);
            textMessage2.editing = false;
            this.refresh();
            this.requestRedraw();
        }
    }
    
    /**
     * Keys during inline digit entry. Codes 48 to 57 ('0' to '9') insert a digit at the cursor up
     * to maxInputLength; LEFT and RIGHT move the cursor; UP and DOWN end editing and move focus.
     * With no text field focused, editing ends, the focused item is activated, and false is
     * returned.
     */
    public final boolean handleTextKey(final int kind, final int n) {
        if (!(this.currentState.focusItem instanceof TextMessage2)) {
            this.setMode(101);
            this.handleSelection(true);
            return false;
        }
        final TextMessage2 textMessage2 = (TextMessage2)this.currentState.focusItem;
        if (textMessage2.text == null) {
            textMessage2.text = "";
        }
        if (kind >= 48 && kind <= 57) {
            if (textMessage2.text.length() < this.maxInputLength) {
                if (textMessage2.cursor == textMessage2.text.length()) {
                    textMessage2.text = textMessage2.text + (kind - 48);
                }
                else {
                    textMessage2.text = textMessage2.text.substring(0, textMessage2.cursor) + (kind - 48) + textMessage2.text.substring(textMessage2.cursor);
                }
                ++textMessage2.cursor;
            }
            this.requestPaint();
        }
        else if (n == 2) {
            if (textMessage2.cursor > 0) {
                --textMessage2.cursor;
            }
            this.requestPaint();
        }
        else if (n == 5) {
            if (textMessage2.cursor < textMessage2.text.length()) {
                ++textMessage2.cursor;
            }
            this.requestPaint();
        }
        else if (n == 1 || n == 6) {
            this.setMode(101);
            textMessage2.editing = false;
            if (n == 1) {
                this.currentState.scrollUp();
            }
            else {
                this.currentState.scrollDown();
            }
            this.refresh();
        }
        return true;
    }
    
    /**
     * In a popup, multiple choice toggles the highlighted option; single choice puts the highlight
     * back on the committed selection and closes the popup.
     */
    public final void selectNextOption() {
        if (this.currentState.hasPopup()) {
            final ChoiceGroup2 choiceGroup2 = (ChoiceGroup2)this.currentState.focusItem;
            if (choiceGroup2.multiple) {
                if (choiceGroup2.selectedIndex >= 0) {
                    final ChoiceOption choiceOption = (ChoiceOption)choiceGroup2.options.elementAt(choiceGroup2.selectedIndex);
                    choiceOption.selected = !choiceOption.selected;
                }
            }
            else {
                choiceGroup2.selectedIndex = choiceGroup2.selected;
                this.setMode(101);
            }
            this.requestPaint();
        }
    }
    
    /**
     * Commits a popup. Multiple choice toggles the highlighted option. Single choice makes the
     * highlight the selection; a chosen option with a non-zero kind that differs from
     * initialSelected sends a broker event for that kind, otherwise its caption is loaded as a
     * link. The mode returns to browsing in every case.
     */
    public final void selectPrevOption() {
        if (this.currentState.hasPopup()) {
            final ChoiceGroup2 choiceGroup2 = (ChoiceGroup2)this.currentState.focusItem;
            if (choiceGroup2.multiple) {
                if (choiceGroup2.selectedIndex >= 0) {
                    final ChoiceOption choiceOption = (ChoiceOption)choiceGroup2.options.elementAt(choiceGroup2.selectedIndex);
                    choiceOption.selected = !choiceOption.selected;
                }
            }
            else {
                if (choiceGroup2.selectedIndex >= 0 && choiceGroup2.selectedIndex != choiceGroup2.selected) {
                    choiceGroup2.selected = choiceGroup2.selectedIndex;
                    choiceGroup2.selectedIndex = -1;
                }
                if (choiceGroup2.selected < choiceGroup2.options.size() && choiceGroup2.selected >= 0) {
                    final ChoiceOption choiceOption2 = (ChoiceOption)choiceGroup2.options.elementAt(choiceGroup2.selected);
                    if (choiceOption2.kind != 0 && choiceGroup2.selected != choiceGroup2.initialSelected) {
                        this.sendBrokerEvent(choiceOption2.kind, (byte)(-73), false);
                    }
                    else if (choiceOption2.caption != null) {
                        this.loadWithReferer(choiceOption2.caption.trim(), true);
                    }
                }
            }
        }
        this.setMode(101);
        this.refresh();
    }
    
    private void requestRedraw() {
        this.view.flushCache();
    }
    
    /**
     * Marks the whole view area for repainting.
     */
    private void requestPaint() {
        this.view.setBounds(0, 0, this.viewWidth, this.viewHeight);
    }
    
    /**
     * Text of the whole document, from item 0, part 0, char 0 to the last item's last part; it
     * needs a parsed header with at least one item.
     */
    public final String currentText() {
        if (this.currentState != null && this.currentState.header != null) {
            final FormNavigator currentState = this.currentState;
            final int last = currentState.header.items.size() - 1;
            final Element lastItem = (Element)currentState.header.items.get(last);
            final int lastSub = (lastItem.children == null) ? 0 : (lastItem.children.length - 1);
            return currentState.getText(currentState.header, 0, 0, 0, last, lastSub, -1);
        }
        return null;
    }
    
    public final boolean hasDocument() {
        if (this.currentState != null && this.currentState.header != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the page key, which showRequest2 sets from the entry's URL and applyDocument from
     * the response path.
     */
    public final String currentUrl() {
        if (this.currentState != null) {
            return this.currentState.pageKey;
        }
        return null;
    }
    
    /**
     * Returns currentState.url: the entry's location, or the response URL once applyDocument has
     * run.
     */
    public final String currentTitle() {
        if (this.currentState != null) {
            return this.currentState.url;
        }
        return null;
    }
    
    /**
     * Returns the document title that applyDocument stored.
     */
    public final String currentBaseUrl() {
        if (this.currentState != null) {
            return this.currentState.title;
        }
        return null;
    }
    
    /**
     * Text of a focused field of kind 0, 12 or 1, "" when empty; null for any other focus.
     */
    public final String currentInputText() {
        String s = null;
        final TextMessage2 textMessage2;
        if (this.currentState.focusItem instanceof TextMessage2 && ((textMessage2 = (TextMessage2)this.currentState.focusItem).kind == 0 || textMessage2.kind == 12 || textMessage2.kind == 1)) {
            if (textMessage2.text != null && textMessage2.text.length() > 0) {
                s = textMessage2.text;
            }
            else {
                s = "";
            }
        }
        return s;
    }
    
    /**
     * Only focused items whose key 12 is 2, the value handleSelection treats as a link, are
     * recorded and redrawn.
     */
    public final void clearFocus() {
        if (this.currentState != null && this.currentState.focusItem != null) {
            final Element focusItem = this.currentState.focusItem;
            if ((short)focusItem.getInt((short)12) == 2) {
                if (this.currentState.nameIndex == null) {
                    this.currentState.nameIndex = new Hashtable();
                }
                // Remembers the followed link by id (TlvNode) or page offset, and redraws it in
                // its visited look.
                this.currentState.nameIndex.put(new Integer((focusItem instanceof TlvNode) ? focusItem.id : focusItem.offset), Boolean.TRUE);
                // Moved into screen coordinates before the screen's applyRect.
                final Rect bounds = focusItem.getBounds();
                bounds.y += this.currentState.scrollY;
                AppManager.getScreen().applyRect(bounds);
                this.drawItemRects(focusItem);
            }
        }
    }
    
    /**
     * Sets loading, which makes loadWithReferer and submitForm hand URLs to the host instead of
     * navigating.
     */
    public final void setBusy(final boolean b) {
        this.loading = b;
    }
    
    /**
     * Puts editor text into the focused text field, returning setText's result. An empty text is
     * refused for the lastRow field, the one setFieldValues filled, so that value is not cleared
     * by an empty edit.
     */
    public final boolean setInputText(final String s) {
        boolean text = false;
        if (this.currentState != null && this.currentState.focusItem != null && (s.length() != 0 || this.currentState.lastRow < 0 || this.currentState.header.items.indexOf(this.currentState.focusItem) != this.currentState.lastRow)) {
            if (this.currentState.focusItem instanceof TextMessage2) {
                final TextMessage2 textMessage2 = (TextMessage2)this.currentState.focusItem;
                text = textMessage2.setText(s);
                textMessage2.cursor = s.length();
                this.refresh();
            }
            return text;
        }
        return false;
    }
    
    /**
     * Shows a page from bytes: pushes an entry for the fixed home URL literal, clears the host,
     * and queues a state 1 task with the page id and bytes for jsBridge.
     */
    public final void loadBytes(final byte[] array) {
        this.pushRequest(new HttpRequest("tencent://homepage/"));
        this.view.dispose();
        final StringPairKey task = new StringPairKey(this.jsBridge);
        task.state = 1;
        task.values.add(this.pageId);
        task.values.add((Object)array);
        this.jsBridge.enqueue(task);
    }
    
    /**
     * Rebuilds a page from saveState's record: URL, spacing, scrollY, focus index, totalHeight, a
     * count of typed field records, font size and doc type. A read error keeps the values read so
     * far and the defaults. The record becomes a new history entry, jsBridge.fetchInto receives
     * the page bytes, and commitNavigation makes the pending page current.
     */
    public final void restoreState(final byte[] array, final byte[] array2) {
        String text = "";
        int int1 = 0;
        int int2 = 0;
        int int3 = 0;
        int int5 = 0;
        byte byte1 = (byte)Config2.fontSize;
        byte byte2 = -1;
        final Hashtable<Integer, Object> hashtable = new Hashtable<Integer, Object>();
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array2);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            try {
                text = dataInputStream.readUTF();
                int1 = dataInputStream.readInt();
                int2 = dataInputStream.readInt();
                int3 = dataInputStream.readInt();
                int5 = dataInputStream.readInt();
                final int int4 = dataInputStream.readInt();
                // Record types: 3 is an index and a boolean, 2 an index and a text, 0 an index and
                // an int; other type bytes carry no data.
                for (int i = 0; i < int4; ++i) {
                    final byte byte3 = dataInputStream.readByte();
                    if (byte3 == 3) {
                        hashtable.put(new Integer(dataInputStream.readInt()), new Boolean(dataInputStream.readBoolean()));
                    }
                    else if (byte3 == 2) {
                        hashtable.put(new Integer(dataInputStream.readInt()), dataInputStream.readUTF());
                    }
                    else if (byte3 == 0) {
                        hashtable.put(new Integer(dataInputStream.readInt()), new Integer(dataInputStream.readInt()));
                    }
                }
                byte1 = dataInputStream.readByte();
                byte2 = dataInputStream.readByte();
            }
            finally {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex) {
                }
                try {
                    byteArrayInputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
        catch (Exception ex3) {}
        final HttpRequest httpRequest = new HttpRequest(text);
        final HttpRequest2 entry = new HttpRequest2(httpRequest.originalUrl, httpRequest.body, httpRequest.getHeader("Referer"), httpRequest.method);
        this.pushEntry(entry);
        this.currentEntry = entry;
        // paramValues is set only while restoreTo applies it to the pending page, then cleared.
        this.currentEntry.paramValues = hashtable;
        this.jsBridge.fetchInto(this.pageId, text, array, this);
        if (this.pendingState.header != null) {
            this.currentEntry.restoreTo(this.pendingState);
        }
        this.currentEntry.paramValues = null;
        this.pendingState.url = text;
        this.pendingState.spacing = int1;
        this.pendingState.scrollY = int2;
        this.pendingState.fontSize = byte1;
        this.pendingState.docType = byte2;
        try {
            // A focus index outside items leaves focusItem as it was, but the index is stored
            // anyway.
            this.pendingState.focusItem = (Element)this.pendingState.items.elementAt(int3);
        }
        catch (Exception ex4) {}
        this.pendingState.focusIndex = int3;
        this.pendingState.totalHeight = int5;
        this.commitNavigation();
    }
    
    /**
     * Re-posts the current entry's page data under a new history entry with an empty URL; keeping
     * it as responseBody lets activateEntry parse it again later without a request.
     */
    public final void uploadPending() {
        final byte[] data = this.currentEntry.pageInfo.data;
        this.pushRequest(new HttpRequest(""));
        this.currentEntry.responseBody = data;
        this.jsBridge.postData(this.pageId, data, this.currentState.fontSize);
    }
    
    /**
     * Fetches a request for page s as a new navigation (navDirection 0) without touching history;
     * null is ignored.
     */
    private void loadRequest2(final String s, final HttpRequest l) {
        if (l != null) {
            this.navDirection = 0;
            this.jsBridge.fetchPage(s, l);
        }
    }
    
    /**
     * Creates the pending navigator for an entry: the constructor flag is true only for the fixed
     * home URL literal, pageKey is the entry URL, url its location, and the viewport takes the
     * current view size.
     */
    private void showRequest2(final HttpRequest2 httpRequest2) {
        if (httpRequest2 != null) {
            this.pendingState = new FormNavigator("tencent://homepage/".equals(httpRequest2.url));
            this.pendingState.history = httpRequest2;
            this.pendingState.pageKey = httpRequest2.url;
            this.pendingState.url = httpRequest2.location;
            this.pendingState.marginTop = this.viewWidth;
            this.pendingState.viewportHeight = this.viewHeight - this.bottomBarHeight;
        }
    }
    
    /**
     * Finishes a history replay, only for the current entry and while the pending URL still equals
     * its location. Saved scroll and form state are restored, and the page becomes current at once
     * rather than at the next paint.
     */
    private void commitEntry(final HttpRequest2 entry) {
        if (entry != null && this.currentEntry == entry && this.pendingState != null && this.pendingState.url.equals(entry.location)) {
            entry.restoreTo(this.pendingState);
            this.pendingState.reset();
            if (this.jsBridge.isCached(this.pageId, entry.url)) {
                this.pendingState.visible = true;
            }
            this.loadInProgress = false;
            this.notifyTitle(entry);
            this.currentState = this.pendingState;
            this.updateViewport();
        }
    }
    
    /**
     * Forgets a finished replay request; the table is dropped when it becomes empty.
     */
    private void removeRequest(final String s) {
        if (this.pendingRequests != null && s != null) {
            this.pendingRequests.remove(s);
            if (this.pendingRequests.size() == 0) {
                this.pendingRequests = null;
            }
        }
    }
    
    /**
     * Handles loader notices under the history lock. Cases 801, 901, 902 and 1004 return after
     * handling; the others, unknown codes included, are forwarded to view.setItems after the lock
     * is released.
     */
    public final void onStateChange(final int n, final Vector vector) {
        synchronized (this.historyLock()) {
            switch (n) {
                case 518: {
                    // 518: loading of a location has finished. It is ignored when the location is
                    // not the current entry's or the pending page is missing or already closed;
                    // otherwise the page is marked closed and repainted. A null or empty vector
                    // throws.
                    if (vector != null && vector.size() > 0) {
                        final String location = (String)vector.elementAt(0);
                        if ((this.currentEntry != null && !this.currentEntry.location.equals(location)) || this.pendingState == null || this.pendingState.closed) {
                            break;
                        }
                        this.pendingState.closed = true;
                        if (MediaUtil.regionMatchesIgnoreCase(this.pendingState.url, Config.lastZoneUrl)) {
                            this.view.repaint2();
                        }
                        this.refresh();
                        break;
                    }
                    throw new NullPointerException("stateChange null parameter Exception!");
                }
                // A page finished loading: its title and final URL go into the history.
                case 1005:
                    this.showMessage((String)vector.elementAt(0), (String)vector.elementAt(1));
                    break;
                case 801: {
                    // 801: the loader offers a next page; goForward and hasNextEntry use nextUrl.
                    this.pendingState.nextUrl = (String)vector.elementAt(0);
                    this.pendingState.visible = true;
                    this.pendingState.dirty = true;
                    Draw.showHint((byte)20, 1);
                    this.requestRedraw();
                    return;
                }
                // Applies dynamic-node variants. A reply whose key differs from the current
                // dynamicNodes string belongs to an older document and is ignored; a channel poll's
                // reply has an empty key and refills the slots of the page shown.
                case 901: {
                    this.commitNavigation();
                    final Header form = this.pendingState.header;
                    if (!"".equals(vector.elementAt(1)) && !form.dynamicNodes.toString().equals((String)vector.elementAt(1))) {
                        return;
                    }
                    // The previous map is kept so the variant a slot shows now can still be found
                    // and removed.
                    final Hashtable shown = this.nodeOverrides;
                    this.nodeOverrides = (Hashtable)vector.elementAt(0);
                    for (int i = 0; i < form.dynamicNodes.size(); ++i) {
                        final TlvNode tlvNode = (TlvNode)form.dynamicNodes.elementAt(i);
                        final String string2 = tlvNode.getString((short)219);
                        if (this.nodeOverrides.containsKey(string2)) {
                            final Vector vector2 = (Vector)this.nodeOverrides.get(string2);
                            for (int j = 0; j < vector2.size(); ++j) {
                                final TlvNode tlvNode2 = (TlvNode)vector2.elementAt(j);
                                // Each variant's children are swapped for copies built against the
                                // pending header before any is inserted.
                                for (int k = 0; k < tlvNode2.children.length; ++k) {
                                    final Element child = tlvNode2.children[k];
                                    final TlvNode tlvNode3 = new TlvNode(this.pendingState.header, null);
                                    tlvNode3.copyFrom(child);
                                    tlvNode2.children[k] = tlvNode3;
                                }
                                // Only the first variant is shown now, in place of the one a
                                // filled slot shows. highlightMatches cycles through the rest later.
                                if (j == 0) {
                                    try {
                                        this.replaceItems(tlvNode, tlvNode2, tlvNode.children != null && shown != null && shown.containsKey(string2) ? (TlvNode)((Vector)shown.get(string2)).elementAt(tlvNode.cycleIndex) : null, 0);
                                    }
                                    catch (Exception ex) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Marks templates ready, which lets highlightMatches start rotating variants.
                    Config2.templatesReady = true;
                    return;
                }
                // 902: template reply for the page whose template index is in focusIndex. The
                // replacement comes from key "108", and its resolved flag copies that of the item
                // after the template, so a hidden section stays hidden.
                case 902: {
                    this.commitNavigation();
                    final Header form2 = this.pendingState.header;
                    final Hashtable hashtable = (Hashtable)vector.elementAt(0);
                    if (this.focusIndex != 0 && hashtable != null) {
                        final Element formItem = (Element)this.pendingState.header.items.get(this.focusIndex - 1);
                        final TlvNode tlvNode4 = (TlvNode)form2.templateNodes.elementAt(0);
                        final Element formItem2 = (Element)this.pendingState.header.items.get(this.focusIndex + 1);
                        final TlvNode tlvNode5 = (TlvNode)hashtable.get("108");
                        if (formItem2.resolved) {
                            tlvNode5.resolved = true;
                        }
                        else {
                            tlvNode5.resolved = false;
                        }
                        int int1 = 0;
                        // When the item before the template is a menu header (type 50), its item
                        // count in key 204 becomes the old count plus the new children, minus the
                        // previous replacement's children: 4 + 3 - 2 = 5. A new header node with
                        // keys 203 and 204 takes its place, position and size.
                        if (formItem.type == 50) {
                            int1 = formItem.getInt((short)204) + tlvNode5.children.length;
                            final Hashtable hashtable2 = new Hashtable();
                            hashtable2.put("203", formItem.getString((short)203));
                            if (tlvNode4.children != null && this.lastFocusNode != null) {
                                int1 -= this.lastFocusNode.children.length;
                                hashtable2.put("204", int1 + "");
                            }
                            else {
                                hashtable2.put("204", int1 + "");
                            }
                            final byte[] encode = TlvNode.encode(hashtable2);
                            final Element tlvNode6 = new TlvNode(this.pendingState.header, encode);
                            tlvNode6.x = formItem.x;
                            tlvNode6.y = formItem.y;
                            tlvNode6.width = formItem.width;
                            tlvNode6.height = formItem.height;
                            tlvNode6.length = encode.length;
                            tlvNode6.id = 0;
                            tlvNode6.type = 50;
                            this.pendingState.header.items.set(this.focusIndex - 1, tlvNode6);
                        }
                        // While the template has no children nothing is removed; after that the
                        // previous replacement's children are.
                        if (tlvNode4.children == null) {
                            this.replaceItems(tlvNode4, tlvNode5, null, int1);
                        }
                        else {
                            this.replaceItems(tlvNode4, tlvNode5, this.lastFocusNode, int1);
                        }
                        this.lastFocusNode = tlvNode5;
                    }
                    return;
                }
                // The link led to a file (url, file name, size, referer): the download dialog
                // offers it in place of a page.
                case 1004: {
                    final Hashtable headers = new Hashtable();
                    // A Referer is passed only when element 3 of the notice is present.
                    if (vector.elementAt(3) != null) {
                        headers.put("Referer", vector.elementAt(3));
                    }
                    this.replaceEntry((String)vector.elementAt(1), (String)vector.elementAt(0), (String)vector.elementAt(2), headers);
                    return;
                }
                default:
                    break;
            }
        }
        // Reached by 518, 1005 and unknown codes, outside the history lock.
        this.view.setItems(n, vector);
    }
    
    /**
     * Replaces the children of placeholder tlvNode with copies of tlvNode2's children, removing
     * first those of tlvNode3, the variant inserted before, when given. Copies go into header
     * items right after the placeholder; focusable copies also go into currentState.items, but
     * only when an old variant was removed. Later items shift by the height difference, and focus
     * keeps its list index, clamped to the list.
     */
    private void replaceItems(final TlvNode tlvNode, final TlvNode tlvNode2, final TlvNode tlvNode3, final int n) {
        final Header j = this.pendingState.header;
        if (tlvNode == null || j == null || j.items == null) {
            return;
        }
        final int indexOf = j.items.indexOf(tlvNode);
        int i = 0;
        int indexOf2 = this.currentState.items.indexOf(this.currentState.focusItem);
        int n2 = 0;
        if (tlvNode3 != null) {
            n2 = 0 - tlvNode3.height;
            final int n3 = indexOf + 1;
            for (int j2 = 0; j2 < tlvNode3.children.length; ++j2) {
                // When the old variant's key 218 is "108", its children are removed from header
                // items only, not from currentState.items.
                if (!"108".equals(tlvNode3.getString((short)218))) {
                    final Object value = j.items.get(n3);
                    if ((i = this.currentState.items.indexOf(value)) < 0) {
                        return;
                    }
                    this.currentState.items.removeElementAt(i);
                }
                j.items.remove(n3);
            }
        }
        tlvNode.children = new TlvNode[tlvNode2.children.length];
        for (int k = 0; k < tlvNode2.children.length; ++k) {
            final TlvNode tlvNode4 = new TlvNode(j);
            tlvNode4.copyFrom(tlvNode2.children[k]);
            // Copies are rebased onto the placeholder: placeholder y 400, variant y 50 and child y
            // 70 give 420. Their own children move the same way.
            tlvNode4.y = tlvNode.y + tlvNode4.y - tlvNode2.y;
            if (tlvNode3 != null && tlvNode4.isEnabled()) {
                this.currentState.items.insertElementAt(tlvNode4, i++);
            }
            if (tlvNode4.children != null) {
                for (int l = 0; l < tlvNode4.children.length; ++l) {
                    tlvNode4.children[l].y = tlvNode.y + tlvNode4.children[l].y - tlvNode2.y;
                }
            }
            if (tlvNode2.resolved) {
                tlvNode4.resolved = true;
            }
            else {
                tlvNode4.resolved = false;
            }
            tlvNode.children[k] = tlvNode4;
            j.items.insert(indexOf + k + 1, tlvNode4);
        }
        // n4 is the height difference. With tlvNode2 resolved and n non-zero, only items before
        // indexOf + n shift, n being the menu count case 902 passes; otherwise every later item
        // does. Children of type 51 items stay.
        final int n4 = n2 + tlvNode2.height;
        final int n5 = (tlvNode2.resolved && n != 0) ? (n + indexOf) : j.items.size();
        for (int n6 = indexOf + tlvNode2.children.length + 1; n6 < n5; ++n6) {
            final Element formItem = (Element)j.items.get(n6);
            formItem.y += n4;
            if (formItem.children != null && formItem.type != 51) {
                for (int n7 = 0; n7 < formItem.children.length; ++n7) {
                    formItem.children[n7].y += n4;
                }
            }
        }
        // Resolved content takes no height, so totalHeight changes only for a visible variant.
        if (!tlvNode2.resolved) {
            this.currentState.totalHeight += n4;
            this.currentState.clampScroll();
        }
        // Layout is refreshed when nothing was removed or the removed variant was a "108" one.
        if (tlvNode3 == null || "108".equals(tlvNode3.getString((short)218))) {
            this.currentState.refresh();
        }
        if (indexOf2 >= this.currentState.items.size()) {
            indexOf2 = this.currentState.items.size() - 1;
        }
        if (indexOf2 >= 0) {
            this.currentState.focusItem = (Element)this.currentState.items.elementAt(indexOf2);
        }
        this.refresh();
    }
    
    /**
     * 5006: the pending load was dropped; history is put back as in flushState, removing a new
     * page's entry or reversing a back or forward index change. Other codes carrying a replay's
     * request id end that replay and remove its entry. Every code is then forwarded to
     * view.setText.
     */
    public final void onEvent(final int n, final String s, final String s2) {
        if (n == 5006) {
            if (this.navDirection == 0) {
                this.removeEntry(this.currentEntryValue());
            }
            else if (this.navDirection == 1) {
                ++this.historyIndex;
            }
            else if (this.navDirection == 2) {
                --this.historyIndex;
            }
            this.currentEntry = this.currentEntryValue();
            this.pendingState = null;
        }
        else {
            final HttpRequest2 httpRequest2;
            if (this.pendingRequests != null && s != null && (httpRequest2 = (HttpRequest2)this.pendingRequests.get(s)) != null) {
                this.loadInProgress = false;
                this.removeEntry(httpRequest2);
                this.removeRequest(s);
            }
        }
        this.view.setText(n, s2);
    }
    
    /**
     * Handles loader results under the history lock.
     */
    public final void onStateChanged2(final int n, final String s, final Object o, final Vector vector) {
        synchronized (this.historyLock()) {
            switch (n) {
                case 101: {
                    // 101: a resource for URL o arrived. It is removed from params, and the page
                    // is repainted once if any type 36 item using it (key 148) overlaps the
                    // viewport.
                    final String url;
                    if ((url = (String)o) != null) {
                        this.currentState.params.remove(url);
                        for (int size = this.currentState.items.size(), i = 0; i < size; ++i) {
                            final Element formItem = (Element)this.currentState.items.elementAt(i);
                            if (formItem.type == 36 && url.equals(formItem.getString((short)148)) && formItem.y + formItem.height > -this.currentState.scrollY && formItem.y < -this.currentState.scrollY + this.currentState.viewportHeight) {
                                this.refresh();
                                break;
                            }
                        }
                    }
                    break;
                }
                // 104: a document was parsed for the pending page. Template nodes are requested
                // under id "1" when the font size equals the template font size, and page 1 notes
                // the first template's index for case 902. Dynamic nodes are requested under this
                // page's id; their replies come back as case 901.
                case 104: {
                    if (this.pendingState != null) {
                        final RequestInfo obj = (RequestInfo)o;
                        this.applyDocument(this.pendingState, obj, this.currentEntry, s);
                        if (this.pendingState.header.templateNodes.size() != 0) {
                            final Element formItem2 = (Element)this.pendingState.header.templateNodes.elementAt(0);
                            if (Config2.fontSize == Config2.templateFontSize) {
                                this.jsBridge.sendHotRequest("1", this.pendingState.header.templateNodes);
                            }
                            if (Integer.parseInt(this.pageId) == 1) {
                                this.focusIndex = this.pendingState.header.items.indexOf(formItem2);
                            }
                        }
                        if (this.pendingState.header.dynamicNodes.size() != 0) {
                            this.jsBridge.sendHotRequest(this.pageId, this.pendingState.header.dynamicNodes);
                        }
                    }
                    break;
                }
                // 105: an upload reply, shown only when it answers redirectRequest and is marked
                // complete. AppManager's lock is lifted while the notice is set (caption 300 when
                // the file names match, else 301) and then restored.
                case 105: {
                    try {
                        final RequestInfo result = (RequestInfo)o;
                        if (this.redirectRequest != null && this.redirectRequest.requestId.equals(result.referrer) && result.secure) {
                            final boolean locked;
                            if (locked = AppManager.isLocked()) {
                                AppManager.setLocked(false);
                            }
                            if (MediaUtil.equalsNullSafe(result.fileName, MediaUtil.extractFileName(this.redirectRequest.url))) {
                                this.view.setFlag(Menu.getCaption(300), false);
                            }
                            else {
                                this.view.setFlag(Menu.getCaption(301), false);
                            }
                            this.redirectRequest = null;
                            this.refresh();
                            AppManager.setLocked(locked);
                        }
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                case 107:
                    this.view.setList(vector);
                    break;
                default:
                    break;
            }
        }
    }

    public final void onDocumentReady2(final RequestInfo httpResult) {
        this.applyDocument(this.pendingState, httpResult, this.currentEntry, null);
    }
    
    /**
     * Fills a navigator from a parsed document and throws when the result or its item is null. A
     * history replay commits only once the result is complete; a new load records the final URL
     * and page info in the entry, lays the page out, and collapses menus whose key 202 is false.
     */
    private void applyDocument(final FormNavigator formNavigator, final RequestInfo httpResult, final HttpRequest2 httpRequest2, final String s) {
        if (httpResult != null && httpResult.item != null) {
            final String requestUrl = httpRequest2.url;
            final String url = httpResult.url;
            // When the response URL differs from the requested one, postData is dropped, so a
            // later replay, which sends the location with postData, does not post to the new
            // address.
            if (requestUrl != null && !requestUrl.equalsIgnoreCase(url)) {
                httpRequest2.postData = null;
            }
            final boolean complete = httpResult.secure;
            // The previous last item is kept for expandMenu and for the repaint test at the end.
            final Element lastItem = formNavigator.lastItem;
            if (httpResult.mode != -1) {
                formNavigator.fontSize = httpResult.mode;
            }
            formNavigator.header = httpResult.item;
            if (formNavigator.header != null && formNavigator.header.items != null && formNavigator.header.items.size() > 0) {
                formNavigator.lastItem = (Element)formNavigator.header.items.get(formNavigator.header.items.size() - 1);
            }
            else {
                formNavigator.lastItem = null;
            }
            final String documentUrl;
            if ((documentUrl = httpResult.url) != null) {
                // A different URL means a different page: focus, scroll and spacing start over.
                if (!documentUrl.equalsIgnoreCase(formNavigator.url)) {
                    formNavigator.focusIndex = -1;
                    formNavigator.focusItem = null;
                    formNavigator.scrollY = 0;
                    formNavigator.spacing = 0;
                }
                formNavigator.url = documentUrl;
            }
            formNavigator.pageKey = httpResult.path;
            formNavigator.docType = httpResult.priority;
            final String charset = httpResult.host;
            formNavigator.title = httpResult.title;
            if (charset != null) {
                formNavigator.charset = charset;
            }
            if (this.loadInProgress) {
                if (complete) {
                    this.commitEntry(httpRequest2);
                    this.removeRequest(s);
                }
            }
            else {
                httpRequest2.location = url;
                httpRequest2.stale = false;
                httpRequest2.pageInfo = httpResult.body;
                this.notifyTitle(httpRequest2);
                formNavigator.reset();
                for (int i = 0; i < formNavigator.items.size(); ++i) {
                    final Element formItem = (Element)formNavigator.items.elementAt(i);
                    if (formItem.type == 50 && !formItem.getBoolean((short)202)) {
                        this.expandMenu(formItem, lastItem, formNavigator, false);
                    }
                }
            }
            // closed records completeness, which case 518 and saveState both check.
            formNavigator.closed = complete;
            if (formNavigator.autoFocused) {
                this.view.setItems(519, (Vector)null);
            }
            // Repaints only when there was no earlier last item or that item's bottom was above
            // viewHeight.
            if (lastItem == null || lastItem.getBounds().y + lastItem.getBounds().height + formNavigator.scrollY < this.viewHeight) {
                this.refresh();
            }
            return;
        }
        throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
    }
    
    /**
     * For hosts Config2 does not allow, shows the entry's page info code and message through
     * view.setLabel, 0 and null when there is no page info.
     */
    private void notifyTitle(final HttpRequest2 httpRequest2) {
        if (!Config2.isAllowedHost(Dispatcher.getHost(httpRequest2.location))) {
            int code = 0;
            String message = null;
            if (httpRequest2.pageInfo != null) {
                code = httpRequest2.pageInfo.code;
                message = httpRequest2.pageInfo.message;
            }
            this.view.setLabel(code, message);
        }
    }
    
    /**
     * Codes 260, 261 and 262 mean press, drag and release to the pointer handlers. All three entry
     * points return false whatever the handler did.
     */
    public final boolean pointerPressed(final int n, final int n2) {
        switch (this.mode) {
            case 101:
            case 103:
                this.handlePointer(260, n, n2);
                break;
            case 102:
                this.handleMenuPointer(260, n, n2);
                break;
            default:
                break;
        }
        return false;
    }
    
    public final boolean pointerDragged(final int n, final int n2) {
        switch (this.mode) {
            case 101:
            case 103:
                this.handlePointer(261, n, n2);
                break;
            case 102:
                this.handleMenuPointer(261, n, n2);
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Redraws the band between array, the cursor bounds [x, y, height] from before a move, and
     * either the caret (n2 0) or the match end, then scrolls the screen by scroll and repaints the
     * whole view.
     */
    private void highlightRange(final int[] array, final int scroll, final int n2) {
        int[] end;
        if (n2 == 0) {
            end = this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar);
        }
        else {
            end = this.currentState.getCursorBounds(this.currentState.matchEndItem, this.currentState.matchEndSub, this.currentState.matchEndChar);
        }
        int n3;
        int n4;
        int n5;
        int n6;
        // On one line the band starts 2 px left of the leftmost x, |dx| + 4 wide and a line tall:
        // (40,100,12) and (70,100,12) give x 38, width 34, height 12. Across lines it is full
        // width from the upper y, |dy| plus one line tall.
        if (array[1] == end[1]) {
            n3 = Math.min(array[0], end[0]) - 2;
            n4 = array[1];
            n5 = Math.abs(array[0] - end[0]) + 4;
            n6 = array[2];
        }
        else {
            n3 = 0;
            n4 = Math.min(array[1], end[1]);
            n5 = this.viewWidth;
            n6 = Math.abs(array[1] - end[1]) + array[2];
        }
        if (n5 > 0 && n6 > 0) {
            final Rect rect = new Rect(n3, n4 + this.currentState.scrollY, n5, n6);
            AppManager.getScreen().applyRect(rect);
            this.view.setBounds(n3, n4 + this.currentState.scrollY, n5, n6);
        }
        if (scroll != 0) {
            AppManager.getScreen().scrollBy(scroll);
            this.needsRepaint = true;
        }
        this.requestPaint();
    }
    
    public final boolean pointerReleased(final int n, final int n2) {
        switch (this.mode) {
            case 101:
            case 103:
                this.handlePointer(262, n, n2);
                break;
            case 102:
                this.handleMenuPointer(262, n, n2);
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Pointer handling while a popup is open. A press outside cancels the popup, a press inside
     * highlights a row, a drag of a line or more scrolls the list, and a release on the
     * highlighted row without a drag commits it through selectPrevOption.
     */
    private boolean handleMenuPointer(final int n, final int n2, final int n3) {
        boolean b = false;
        if (this.currentState != null && this.currentState.focusItem != null && this.currentState.focusItem instanceof ChoiceGroup2) {
            final ChoiceGroup2 choiceGroup2 = (ChoiceGroup2)this.currentState.focusItem;
            if (260 == n) {
                final Rect popupRect = choiceGroup2.popupRect;
                // popupRect.y itself is shifted by scrollY into screen coordinates before the
                // test.
                popupRect.y += this.currentState.scrollY;
                if (!popupRect.contains(n2, n3)) {
                    choiceGroup2.selectedIndex = choiceGroup2.selected;
                    this.refresh();
                    this.setMode(101);
                    b = true;
                    this.requestRedraw();
                }
                else {
                    final int n4;
                    if ((n4 = (n3 - popupRect.y) / choiceGroup2.lineHeight) < choiceGroup2.visibleCount && choiceGroup2.topIndex + n4 < choiceGroup2.options.size()) {
                        choiceGroup2.selectedIndex = (byte)(choiceGroup2.topIndex + n4);
                        if (choiceGroup2.options.elementAt(choiceGroup2.selectedIndex) instanceof OptionGroup) {
                            choiceGroup2.selectedIndex = choiceGroup2.selected;
                            return true;
                        }
                        this.pointerY = n3;
                        this.requestPaint();
                    }
                }
            }
            else if (261 == n) {
                if (Math.abs(n3 - this.pointerY) >= choiceGroup2.lineHeight) {
                    this.dragged = true;
                    if (choiceGroup2.options.size() > choiceGroup2.visibleCount) {
                        // Dragging up brings later rows into view: rows = (pointerY - y) /
                        // lineHeight, then topIndex is clamped to the list.
                        final int n5 = (this.pointerY - n3) / choiceGroup2.lineHeight;
                        choiceGroup2.topIndex += n5;
                        if (choiceGroup2.topIndex + choiceGroup2.visibleCount > choiceGroup2.options.size()) {
                            choiceGroup2.topIndex = choiceGroup2.options.size() - choiceGroup2.visibleCount;
                        }
                        if (choiceGroup2.topIndex < 0) {
                            choiceGroup2.topIndex = 0;
                        }
                        this.pointerY = n3;
                        this.requestPaint();
                    }
                }
            }
            else if (262 == n) {
                final int y = choiceGroup2.popupRect.y;
                final int n7 = y + this.currentState.scrollY;
                if (!this.dragged && (n3 - n7) / choiceGroup2.lineHeight == choiceGroup2.selectedIndex - choiceGroup2.topIndex) {
                    this.selectPrevOption();
                }
                this.pointerY = -1;
                this.dragged = false;
            }
            return b;
        }
        return false;
    }
    
    /**
     * Pointer handling for browsing and inline editing. A press on the scrollbar jumps a page; in
     * caret mode a press moves the caret or grabs a selection end; otherwise the touched item gets
     * focus. Drags move the caret or scroll, and a release without a drag on a focused item
     * activates it.
     */
    private boolean handlePointer(final int n, final int n2, final int n3) {
        boolean b = false;
        if (260 == n) {
            this.pointerY = n3;
            this.pointerDown = true;
            if (this.scrollBarRect.contains(n2, n3)) {
                if (!this.loadInProgress) {
                    final int scrollY = this.currentState.scrollY;
                    final FormNavigator currentState = this.currentState;
                    int n5 = -this.currentState.scrollY;
                    final int n6 = this.currentState.totalHeight;
                    final Rect rect = this.scrollBarRect;
                    // Thumb height is h × h / total, at least 14, and the thumb top follows the
                    // offset. With h 300, total 1200 and offset 300 the thumb is 75 high at y 74;
                    // a press at y 20 lies above it and jumps to offset 0.
                    if (n6 > rect.height) {
                        int height;
                        if ((height = rect.height * rect.height / n6) < 14) {
                            height = 14;
                        }
                        final int n7 = rect.y + (rect.height - height) * n5 / (n6 - rect.height + 1);
                        if (n3 < n7) {
                            // Above the thumb: one viewport up, not past 0; below it: one viewport
                            // down, not past total - h.
                            if ((n5 -= rect.height) < 0) {
                                n5 = 0;
                            }
                        }
                        else if (n3 > n7 + height && (n5 += rect.height) > n6 - rect.height) {
                            n5 = n6 - rect.height;
                        }
                    }
                    currentState.scrollY = -n5;
                    if (scrollY != this.currentState.scrollY) {
                        AppManager.getScreen().scrollBy(scrollY - this.currentState.scrollY);
                        this.requestPaint();
                    }
                }
                return true;
            }
            if (this.currentState.caretItem >= 0) {
                // With no anchor yet, the caret jumps to the press point.
                if (this.currentState.anchorChar < 0) {
                    this.ignoreRelease = true;
                    this.highlightRange(this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar), this.currentState.moveCaretTo(n2, n3), 0);
                }
                else {
                    final int[] cursorBounds = this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar);
                    // With a selection, a box 31 px wide around the caret or the anchor, reaching
                    // 16 px above and below its line, grabs that end; grabbing the anchor swaps
                    // the ends so drags always move the caret.
                    final Rect caretRect = new Rect(cursorBounds[0] - 15, cursorBounds[1] + this.currentState.scrollY - 16, 31, cursorBounds[2] + 32);
                    if (caretRect.contains(n2, n3)) {
                        this.ignoreRelease = true;
                    }
                    else {
                        final int[] anchorBounds = this.currentState.getCursorBounds(this.currentState.anchorItem, this.currentState.anchorPart, this.currentState.anchorChar);
                        final Rect anchorRect = new Rect(anchorBounds[0] - 15, anchorBounds[1] + this.currentState.scrollY - 16, 31, anchorBounds[2] + 32);
                        if (anchorRect.contains(n2, n3)) {
                            this.ignoreRelease = true;
                            this.currentState.swapSelectionEnds();
                        }
                    }
                }
                return true;
            }
            if (this.currentState.matchStartItem < 0) {
                final FormNavigator currentState2 = this.currentState;
                boolean hit;
                if (currentState2.items != null && currentState2.items.size() > 0) {
                    // Hit test in document coordinates, minus spacing and scrollY; resolved items
                    // are skipped.
                    final int px = n2 - currentState2.spacing;
                    final int py = n3 - currentState2.scrollY;
                    Element found = null;
                    final Rect tmp = new Rect();
                    for (int i = 0; i < currentState2.items.size(); ++i) {
                        final Element item = (Element)currentState2.items.elementAt(i);
                        if (item.hitTest(tmp, px, py) && !item.resolved) {
                            found = item;
                            break;
                        }
                    }
                    hit = currentState2.focusItemAt(found);
                }
                else {
                    hit = false;
                }
                this.pressHeld = hit;
                if (this.pressHeld) {
                    b = true;
                    this.requestPaint();
                }
            }
        }
        else if (261 == n) {
            if (this.currentState.caretItem >= 0 && this.currentState.anchorItem < 0) {
                this.view.showAll();
            }
            if (this.ignoreRelease) {
                this.highlightRange(this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar), this.currentState.moveCaretTo(n2, n3), 0);
            }
            else if (this.pointerDown && Math.abs(n3 - this.pointerY) > 5) {
                this.dragged = true;
                if (!this.loadInProgress) {
                    final int scrollY = this.currentState.scrollY;
                    this.currentState.scrollY += n3 - this.pointerY;
                    this.currentState.clampScroll();
                    this.pointerY = n3;
                    this.needsRepaint = true;
                    this.view.setBounds(0, 0, this.viewWidth, this.viewHeight);
                    AppManager.getScreen().scrollBy(scrollY - this.currentState.scrollY);
                }
            }
        }
        else if (262 == n) {
            if (this.ignoreRelease) {
                this.ignoreRelease = false;
            }
            else if (this.currentState.caretItem < 0 && this.pressHeld && !this.dragged) {
                this.tapPending = true;
                this.handleSelection(true);
            }
            this.dragged = false;
            this.pressHeld = false;
            this.pointerDown = false;
            this.pointerY = -1;
        }
        return b;
    }
    
    /**
     * True when an entry exists before the current one.
     */
    public final boolean hasPrevEntry() {
        if (this.historyIndex > 0 && this.history.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True when a next entry exists or jsBridge holds the nextUrl announced by case 801.
     */
    public final boolean hasNextEntry() {
        final HttpRequest2 next;
        if ((next = this.nextEntry()) == null && (next != null || !this.jsBridge.isCached(this.pageId, this.currentState.nextUrl))) {
            return false;
        }
        return true;
    }
    
    public final void repaintIfCurrent() {
        if (AppManager.getCurrentScene() == this) {
            this.refresh();
        }
    }
    
    /**
     * Handles entries whose location is s, walking from the end so removals do not shift entries
     * still to visit. When AppManager's memory level is above Config.memoryLevelLimit they are
     * removed, historyIndex moving down for each one before it; otherwise they are marked stale
     * for activateEntry to refetch.
     */
    public final void removeEntriesFor(final String s) {
        int i = this.history.size();
        while (--i >= 0) {
            final HttpRequest2 httpRequest2 = (HttpRequest2)this.history.elementAt(i);
            if (httpRequest2.location.equals(s)) {
                if (AppManager.getMemoryLevel() > Config.memoryLevelLimit) {
                    this.removeEntryAt(i);
                    if (i < this.historyIndex) {
                        --this.historyIndex;
                    }
                    continue;
                }
                httpRequest2.stale = true;
            }
        }
        if (this.historyIndex < -1) {
            this.historyIndex = -1;
        }
        this.view.flushCache();
    }
    
    /**
     * Clears history only when historyIndex is valid; the view is repainted either way.
     */
    public final void clearHistory() {
        if (this.history != null && this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            this.history.removeAllElements();
            this.historyIndex = -1;
            this.currentEntry = null;
        }
        this.requestRedraw();
    }
    
    /**
     * Handles a link that led to a file: when the current entry is that URL (s2) it is removed
     * from history, the pending page is discarded, and the host gets file name, URL, size and
     * headers.
     */
    public final void replaceEntry(final String s, final String s2, final String s3, final Hashtable hashtable) {
        if (this.currentEntryValue().location.equals(s2)) {
            this.removeEntry(this.currentEntryValue());
            this.currentEntry = this.currentEntryValue();
        }
        this.pendingState = null;
        this.view.storeData(s, s2, s3, hashtable);
    }
    
    /**
     * Forwards both strings to the host's deleteEntry.
     */
    public final void showMessage(final String s, final String s2) {
        this.view.deleteEntry(s, s2);
    }
    
    /**
     * Index-based lookups; each returns null outside the list.
     */
    private HttpRequest2 previousEntry() {
        final int n;
        if ((n = this.historyIndex - 1) >= 0 && n < this.history.size()) {
            return (HttpRequest2)this.history.elementAt(n);
        }
        return null;
    }
    
    private HttpRequest2 currentEntryValue() {
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size()) {
            return (HttpRequest2)this.history.elementAt(this.historyIndex);
        }
        return null;
    }
    
    private HttpRequest2 nextEntry() {
        final int n;
        if ((n = this.historyIndex + 1) < this.history.size()) {
            return (HttpRequest2)this.history.elementAt(n);
        }
        return null;
    }
    
    /**
     * Removes an entry and decrements historyIndex. If currentState has an entry, currentEntry and
     * historyIndex are then re-synced to it, and indexOf gives -1 when that entry was the one
     * removed.
     */
    private void removeEntry(final HttpRequest2 httpRequest2) {
        if (httpRequest2 == null) {
            return;
        }
        this.history.removeElement(httpRequest2);
        --this.historyIndex;
        if (this.currentState != null && this.currentState.history != null) {
            this.currentEntry = this.currentState.history;
            this.historyIndex = this.history.indexOf(this.currentEntry);
        }
    }
    
    /**
     * Removes the entry at n only when n is in range and the element is not null.
     */
    private void removeEntryAt(final int n) {
        if (n >= 0 && n <= this.history.size() - 1) {
            if (this.history.elementAt(n) == null) {
                return;
            }
            this.history.removeElementAt(n);
        }
    }
    
    private void pushEntry(final HttpRequest2 httpRequest2) {
        // When the list is over Config.depth, the oldest entry goes first. The index moves
        // down with it, so it still points at the same entry.
        if (this.history.size() > Config.depth) {
            this.removeEntryAt(0);
            --this.historyIndex;
        }
        // Entries ahead of the current one are dropped, newest first, each location reported to
        // jsBridge: [A, B, C] at index 0 pushing D leaves [A, D] at index 1.
        while (this.historyIndex < this.history.size() - 1) {
            final int n = this.history.size() - 1;
            final HttpRequest2 dropped = (HttpRequest2)this.history.elementAt(n);
            this.jsBridge.notifyUrl(this.pageId, dropped.location);
            this.removeEntryAt(n);
        }
        final HttpRequest2 httpRequest3;
        // A push repeating the current entry's URL and post data leaves history and index
        // unchanged.
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size() && MediaUtil.equalsNullSafe((httpRequest3 = (HttpRequest2)this.history.elementAt(this.historyIndex)).url, httpRequest2.url) && MediaUtil.bytesEqual(httpRequest3.postData, httpRequest2.postData)) {
            return;
        }
        this.history.addElement(httpRequest2);
        ++this.historyIndex;
    }
    
    /**
     * Fills the two submit fields: the second becomes kind 1, the kind openTextEditor treats as a
     * password, and its index becomes lastRow; the first gets s when present. Without a second
     * field nothing changes and false is returned.
     */
    public final boolean setFieldValues(final String s, final String s2) {
        final FormNavigator currentState = this.currentState;
        final TextMessage2[] submitFields;
        boolean b;
        if ((submitFields = currentState.getSubmitFields())[1] != null) {
            submitFields[1].setText(s2);
            submitFields[1].kind = 1;
            currentState.lastRow = currentState.header.items.indexOf(submitFields[1]);
            if (submitFields[0] != null) {
                submitFields[0].setText(s);
            }
            b = true;
        }
        else {
            b = false;
        }
        if (b) {
            this.refresh();
            return true;
        }
        return false;
    }
    
    /**
     * True when focus is on either submit field.
     */
    public final boolean isCanonicalSet2() {
        if (this.currentState != null) {
            final TextMessage2[] submitFields;
            if ((submitFields = this.currentState.getSubmitFields())[0] != this.currentState.focusItem && submitFields[1] != this.currentState.focusItem) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * "" for a missing field; an existing field's text may still be null.
     */
    public final String[] fieldValues() {
        final String[] array = new String[2];
        if (this.currentState != null) {
            final TextMessage2[] submitFields = this.currentState.getSubmitFields();
            array[0] = ((submitFields[0] == null) ? "" : submitFields[0].text);
            array[1] = ((submitFields[1] == null) ? "" : submitFields[1].text);
        }
        return array;
    }
    
    /**
     * Schedules a task for this page with a delay of seconds × 1000 ms and pageId as the title
     * onEvent checks. The shared scheduler is created on first use and counted in schedulerRefs.
     */
    public final void setBusy2(final int seconds) {
        final MenuItem task;
        (task = new MenuItem(this.pageId.hashCode(), (byte)1, seconds * 1000, -2147483647, this)).description = this.currentTitle();
        task.title = this.pageId;
        synchronized (PageController.schedulerLock) {
            if (PageController.scheduler == null) {
                PageController.scheduler = new Scheduler();
                PageController.schedulerRefs = 0;
            }
            PageController.scheduler.schedule(task);
            ++PageController.schedulerRefs;
            this.busy = true;
        }
    }
    
    /**
     * Cancels this page's task if it has one; the last page to stop closes the shared scheduler.
     */
    public final void stopTimer() {
        synchronized (PageController.schedulerLock) {
            if (PageController.scheduler == null) {
                return;
            }
            if (this.busy) {
                PageController.scheduler.cancel(this.pageId);
                --PageController.schedulerRefs;
                this.busy = false;
                if (PageController.schedulerRefs <= 0) {
                    PageController.scheduler.close();
                    PageController.scheduler = null;
                    PageController.schedulerRefs = 0;
                }
            }
        }
    }
    
    /**
     * A timer for this page reloads it unless focus is in a text field, a choice list or a type 19
     * item, so ongoing input is not thrown away. A timer owned by another page stops this one.
     * A page with nothing focusable reloads too.
     */
    public final void onEvent(final int n, final MenuItem task) {
        if (task.title.equalsIgnoreCase(this.pageId)) {
            final Element focusItem = this.currentState.focusItem;
            if (focusItem == null || focusItem.type != 19 && !(focusItem instanceof TextMessage2) && focusItem.type != 22 && focusItem.type != 23) {
                this.submitPending();
            }
        }
        else {
            this.stopTimer();
        }
    }
    
    /**
     * The current entry doubles as the lock for history changes; with no entry, each call returns
     * a new Object.
     */
    private Object historyLock() {
        if (this.currentEntry == null) {
            return new Object();
        }
        return this.currentEntry;
    }
    
    /**
     * Leaves caret mode, setting anchor and caret to -1, and focuses the first on-screen item when
     * the focused one is not on screen.
     */
    public final void scrollToFocus() {
        this.currentState.anchorItem = -1;
        this.currentState.caretItem = -1;
        if (this.focusScore(this.currentState.focusItem) < 0) {
            for (int size = this.currentState.items.size(), i = 0; i < size; ++i) {
                final Element formItem = (Element)this.currentState.items.elementAt(i);
                if (this.focusScore(formItem) >= 0) {
                    this.currentState.focusItem = formItem;
                    this.currentState.focusIndex = i;
                    break;
                }
            }
        }
        this.refresh();
    }
    
    /**
     * Starts a selection by fixing the anchor at the caret.
     */
    public final void saveFocus() {
        this.currentState.anchorItem = this.currentState.caretItem;
        this.currentState.anchorPart = this.currentState.caretSub;
        this.currentState.anchorChar = this.currentState.caretChar;
    }
    
    /**
     * Enters caret mode: no anchor, caret at the start of the first visible part of the focused
     * item, else of the first document item with a visible part.
     */
    public final void restoreFocus() {
        this.currentState.anchorItem = -1;
        this.currentState.anchorPart = -1;
        this.currentState.anchorChar = -1;
        final int focusScore;
        if ((focusScore = this.focusScore(this.currentState.focusItem)) >= 0) {
            this.currentState.caretItem = this.currentState.header.items.indexOf(this.currentState.focusItem);
            this.currentState.caretSub = focusScore;
            this.currentState.caretChar = 0;
            return;
        }
        for (int i = 0; i < this.currentState.header.items.size(); ++i) {
            final int focusScore2;
            if ((focusScore2 = this.focusScore((Element)this.currentState.header.items.get(i))) >= 0) {
                this.currentState.caretItem = i;
                this.currentState.caretSub = focusScore2;
                this.currentState.caretChar = 0;
                return;
            }
        }
    }
    
    /**
     * Index of an item's first visible child, 0 for a visible item without children, -1 when the
     * item is null, neither focusable nor enabled, or nothing is visible.
     */
    private int focusScore(final Element formItem) {
        int n = -1;
        if (formItem != null && (formItem.isFocusable() || formItem.isEnabled())) {
            if (formItem.children != null) {
                for (int i = 0; i < formItem.children.length; ++i) {
                    if (this.isVisible(formItem.children[i])) {
                        return i;
                    }
                }
                return n;
            }
            if (this.isVisible(formItem)) {
                n = 0;
            }
        }
        return n;
    }
    
    /**
     * Visible means more than 5 px inside the viewport: viewport 300, scrollY -100, y 95 and
     * height 12 give a bottom of 7 > 5 and a top of -5 < 295.
     */
    private boolean isVisible(final Element formItem) {
        if (formItem.y + formItem.height + this.currentState.scrollY > 5 && formItem.y + this.currentState.scrollY < this.currentState.viewportHeight - 5) {
            return true;
        }
        return false;
    }
    
    /**
     * Selected text: the cursor is saved, the selection normalized for getText, and the cursor
     * restored.
     */
    public final String focusRectText() {
        final FormNavigator currentState = this.currentState;
        final int[] focusRect = currentState.saveCursor();
        currentState.normalizeSelection();
        final String text = currentState.getText(currentState.header, currentState.anchorItem, currentState.anchorPart, currentState.anchorChar, currentState.caretItem, currentState.caretSub, currentState.caretChar);
        currentState.restoreCursor(focusRect);
        return text;
    }
    
    /**
     * Caret bounds [x, y, height] with y moved into screen coordinates.
     */
    public final int[] focusRect() {
        final int[] cursorBounds = this.currentState.getCursorBounds(this.currentState.caretItem, this.currentState.caretSub, this.currentState.caretChar);
        cursorBounds[1] += this.currentState.scrollY;
        return cursorBounds;
    }
    
    /**
     * Posts a share. uploadMode 0 sends the image bytes as multipart form data; other modes send a
     * URL-encoded form. The request goes through showRequest and so enters history.
     */
    public final void handleResponse(final String message, final String imagePath, final byte[] imageData, final int uploadMode) {
        // Built for its address, which the broker request's network-code lookup reads.
        final HttpRequest l = new HttpRequest(uploadMode == 0 ? Config.imageShareUrl : Config.shareUrl);
        byte[] body;
        if (uploadMode == 0) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The boundary is "--" plus 24 random characters; the header carries it without the
            // dashes.
            final String boundary = "--" + MediaUtil.randomToken(24, true);
            try {
                String fileName;
                final int mimeType;
                // An unknown extension (type -1) gets ".jpg" appended, and getMimeType gives the
                // part's Content-Type.
                if ((mimeType = MediaUtil.getFileTypeByExtension(fileName = MediaUtil.extractFileName(imagePath))) == -1) {
                    fileName += ".jpg";
                }
                final String contentType = MediaUtil.getMimeType(mimeType);
                final StringBuffer sb = new StringBuffer();
                sb.append(boundary + "\r\n");
                sb.append("Content-Disposition: form-data; name=\"sbid\"");
                sb.append("\r\n\r\n");
                sb.append("qqb");
                sb.append("\r\n");
                sb.append(boundary + "\r\n");
                sb.append("Content-Disposition: form-data; name=\"stype\"");
                sb.append("\r\n\r\n");
                sb.append("3");
                sb.append("\r\n");
                sb.append(boundary + "\r\n");
                sb.append("Content-Disposition: form-data; name=\"image_file\"");
                sb.append("; filename=\"");
                sb.append(fileName);
                sb.append("\"\r\nContent-Type: ");
                sb.append(contentType);
                sb.append("\r\n\r\n");
                final byte[] head = MediaUtil.encodeUtf8(sb.toString());
                // Body: part headers, raw image bytes, then the closing boundary followed by "--".
                // An error while writing leaves the body as far as it got.
                byteArrayOutputStream.write(head, 0, head.length);
                byteArrayOutputStream.write(imageData, 0, imageData.length);
                final StringBuffer tail = new StringBuffer();
                tail.append("\r\n" + boundary + "--\r\n");
                final byte[] tailBytes = MediaUtil.encodeUtf8(tail.toString());
                byteArrayOutputStream.write(tailBytes, 0, tailBytes.length);
            }
            catch (Exception ex) {}
            body = byteArrayOutputStream.toByteArray();
            try {
                byteArrayOutputStream.close();
            }
            catch (IOException ex2) {}
            l.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2));
            l.setHeader("Cache-Control", "no-cache");
        }
        else {
            final StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("sbid=qqb&stype=");
            // stype is 0 without an image path and 1 with one. Mode 1 sends the encoded path as
            // image; other modes send the message plus the path stripped of its sid parameters as
            // msg.
            String text = message;
            if (imagePath == null) {
                stringBuffer.append('0');
            }
            else {
                stringBuffer.append('1');
                text = text + stripSession(imagePath);
            }
            if (uploadMode == 1) {
                final String encoded = Dispatcher.encodeUrl(imagePath, true);
                stringBuffer.append("&image=" + encoded);
            }
            else {
                stringBuffer.append("&msg=");
                stringBuffer.append(Dispatcher.encodeUrl(text, true));
            }
            body = MediaUtil.encodeUtf8(stringBuffer.toString());
        }
        l.body = body;
        l.method = "POST";
        this.showRequest(l);
    }
    
    /**
     * Removes each query parameter starting with "sid=": "p?a=1&sid=x&b=2" gives "p?a=1&b=2".
     * Strings without "sid=" are returned as they are.
     */
    private static String stripSession(final String s) {
        String string = s;
        if (s.indexOf("sid=") != -1) {
            final StringBuffer sb = new StringBuffer();
            final String[] array = MediaUtil.splitString(string, "?");
            sb.append(array[0]);
            sb.append("?");
            if (array.length == 2) {
                final String[] splitString2 = MediaUtil.splitString(array[1], "&");
                for (int i = 0; i < splitString2.length; ++i) {
                    if (!splitString2[i].startsWith("sid=")) {
                        if (sb.charAt(sb.length() - 1) != '?') {
                            sb.append("&");
                        }
                        sb.append(splitString2[i]);
                    }
                }
            }
            string = sb.toString();
        }
        return string;
    }
    
    /**
     * Each element is a short pair of type and count; type 1 with a positive count adds a notice,
     * shown through view.setFlag when any was added.
     */
    public final void showUnreadNotice(final Vector vector) {
        if (vector != null) {
            String s = "";
            for (int i = 0; i < vector.size(); ++i) {
                final short[] array = (short[])vector.elementAt(i);
                if (array[1] > 0) {
                    switch (array[0]) {
                        case 1: {
                            s = s + array[1] + "条新消息，刷新消息盒";
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            if (s.length() > 0) {
                this.view.setFlag(s, true);
            }
        }
    }
    
    /**
     * Refetches the pending upload request, if one exists.
     */
    public final void reloadPending() {
        if (this.redirectRequest != null) {
            this.jsBridge.fetchPage(this.pageId, this.redirectRequest);
        }
    }
    
    /**
     * Posts s to Config.fetchNewUrl with the msid, left empty when none, and fixed form fields, as
     * a new navigation.
     */
    public final void postToPublish(final String s) {
        final HttpRequest l = new HttpRequest(Config.fetchNewUrl);
        final StringBuffer sb = new StringBuffer();
        sb.append("3g_sid=");
        final String msid;
        if ((msid = CookieManager.getInstance().getMsid()) != null) {
            sb.append(msid);
        }
        sb.append("&fun=from3g&sfrom=notedit&f=xhtmlmp").append("&content=").append(Dispatcher.encodeUrl(s, true));
        l.body = MediaUtil.encodeUtf8(sb.toString());
        l.method = "POST";
        this.showRequest(l);
    }
    
    /**
     * Finds the occurrences of s in the document and shows the first. Choice groups are skipped.
     * Items with children are searched in their joined child text, others in their own text (key
     * 155); each match stores item, part and char of its start and end.
     */
    public final void searchText(final String s) {
        PageController.searchMatches = new Vector();
        try {
            final ByteArrayBuilder items = this.currentState.header.items;
            Element menuItem = null;
            String joined = "";
        Label_items:
            for (int i = 0; i < items.size(); ++i) {
                final Element item;
                if (!((item = (Element)items.get(i)) instanceof ChoiceGroup2)) {
                    final String text = item.getString((short)155);
                    int from = 0;
                    // An item with no text and a positive key 204 is a menu header; it is
                    // remembered so that a later match in a hidden item of its list can expand it.
                    if (text == null && item.getInt((short)204) > 0) {
                        menuItem = item;
                    }
                    if (item.children != null && !"108".equals(item.getString((short)218))) {
                        String concatenated = "";
                        final int length;
                        final int[] lengths = new int[length = item.children.length];
                        for (int l = 0; l < length; ++l) {
                            final String part = item.children[l].getString((short)155);
                            if (part == null) {
                                lengths[l] = 0;
                            }
                            else {
                                concatenated = concatenated + part;
                                lengths[l] = part.length();
                            }
                        }
                        joined = concatenated;
                        while (true) {
                            int indexOf;
                            // Only text equal to s in all capitals or in all lower case is found,
                            // capitals tried first. When neither remains, the next item is taken,
                            // so an item with children is never searched in its own text.
                            if ((indexOf = concatenated.indexOf(s.toUpperCase(), from)) == -1 && (indexOf = concatenated.indexOf(s.toLowerCase(), from)) == -1) {
                                continue Label_items;
                            }
                            int startSub = -1;
                            int startChar = -1;
                            final int startItem = i;
                            final int endItem = i;
                            int total = 0;
                            // Running totals of part lengths map the match to parts: lengths [5,
                            // 4] with a 4-char match at 3 start in part 0 at char 3 and end in
                            // part 1 at char 2 (7 - 5).
                            for (int k = 0; k < length; ++k) {
                                final int before = total;
                                total += lengths[k];
                                if (indexOf < total) {
                                    if (startSub == -1 && startChar == -1) {
                                        startSub = k;
                                        startChar = indexOf - before;
                                    }
                                    if (indexOf + s.length() <= total) {
                                        final int endChar = indexOf + s.length() - before;
                                        final int endSub = k;
                                        final int[] match = new int[6];
                                        match[0] = startItem;
                                        match[1] = startSub;
                                        match[2] = startChar;
                                        match[3] = endItem;
                                        match[4] = endSub;
                                        match[5] = endChar;
                                        PageController.searchMatches.addElement(match);
                                        break;
                                    }
                                }
                            }
                            from = indexOf + 1;
                        }
                    }
                    int indexOf2;
                    while (text != null && ((indexOf2 = text.indexOf(s.toLowerCase(), from)) != -1 || (indexOf2 = text.indexOf(s.toUpperCase(), from)) != -1)) {
                        final int[] match = new int[6];
                        match[0] = i;
                        match[1] = 0;
                        match[2] = indexOf2;
                        match[3] = i;
                        match[4] = 0;
                        match[5] = match[2] + s.length();
                        // If this text equals the last joined text seen, the match recorded there
                        // is replaced rather than listed twice.
                        if (text.equals(joined)) {
                            PageController.searchMatches.removeElementAt(PageController.searchMatches.size() - 1);
                        }
                        PageController.searchMatches.addElement(match);
                        from = indexOf2 + 1;
                        final ByteArrayBuilder menuItems;
                        // A match in a hidden item of the remembered menu expands that menu.
                        if (menuItem != null && menuItem.source != null && (menuItems = menuItem.source.items) != null && menuItems.indexOf(item) >= 0 && item.resolved) {
                            this.expandMenu(menuItem, null, this.currentState, true);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        this.matchIndex = 0;
        this.showMatch();
    }
    
    /**
     * Shows the match at matchIndex modulo the count and advances. With no matches the markers are
     * cleared, a notice (caption 395) is shown and the search ends.
     */
    public final void showMatch() {
        final int size;
        if ((size = PageController.searchMatches.size()) == 0) {
            this.matchIndex = -1;
            this.currentState.matchStartItem = -1;
            this.currentState.matchStartSub = -1;
            this.currentState.matchStartChar = -1;
            this.currentState.matchEndItem = -1;
            this.currentState.matchEndSub = -1;
            this.currentState.matchEndChar = -1;
            this.view.setFlag(Menu.getCaption(395), false);
            this.clearSearch();
            return;
        }
        if (this.matchIndex < 0) {
            this.matchIndex = 0;
        }
        final int[] array = (int[])PageController.searchMatches.elementAt(this.matchIndex % size);
        this.currentState.matchStartItem = array[0];
        this.currentState.matchStartSub = array[1];
        this.currentState.matchStartChar = array[2];
        this.currentState.matchEndItem = array[3];
        this.currentState.matchEndSub = array[4];
        this.currentState.matchEndChar = array[5];
        ++this.matchIndex;
        this.refresh();
        final int[] cursorBounds = this.currentState.getCursorBounds(this.currentState.matchStartItem, this.currentState.matchStartSub, this.currentState.matchStartChar);
        final FormNavigator currentState;
        final int scrollY = (currentState = this.currentState).scrollY;
        final int[] cursorBounds2 = currentState.getCursorBounds(currentState.matchEndItem, currentState.matchEndSub, currentState.matchEndChar);
        // The page scrolls when the match end is off screen. Below, its bottom moves to
        // mid-viewport: viewport 300, end y 900 and height 12 give scrollY -762. Above, its top
        // moves to mid-viewport.
        if (cursorBounds2[1] + cursorBounds2[2] + currentState.scrollY > currentState.viewportHeight) {
            currentState.scrollY = -cursorBounds2[1] - cursorBounds2[2] + currentState.viewportHeight - currentState.viewportHeight / 2;
        }
        else if (cursorBounds2[1] + currentState.scrollY < 0) {
            currentState.scrollY = -cursorBounds2[1] + currentState.viewportHeight / 2;
        }
        currentState.clampScroll();
        // highlightRange gets the start bounds, the scroll made, and 1 so the band reaches the
        // match end.
        this.highlightRange(cursorBounds, scrollY - currentState.scrollY, 1);
        Draw.showStatus(this.matchCounter(), -1L);
    }
    
    /**
     * Ends a search. If a match was shown, focus goes to its item when enabled, else to the
     * nearest enabled item, checked at o-1, o+1, o-2, o+2 and so on until one side runs out.
     */
    public final void clearSearch() {
        final int o = this.currentState.matchStartItem;
        if (ListScreen.state != 0) {
            ListScreen.state = 0;
        }
        if (o >= 0) {
            this.currentState.matchStartItem = -1;
            this.currentState.matchEndItem = -1;
            this.matchIndex = -1;
            this.refresh();
            final ByteArrayBuilder items = this.currentState.header.items;
            final Element formItem;
            if ((formItem = (Element)items.get(o)).isEnabled()) {
                this.currentState.focusItemAt(formItem);
            }
            else {
                final FormNavigator currentState = this.currentState;
                final int count = currentState.header.items.size();
                Element nearest = null;
                for (int k = 1; o + k < count && o - k >= 0 && !(nearest = (Element)currentState.header.items.get(o - k)).isEnabled() && !(nearest = (Element)currentState.header.items.get(o + k)).isEnabled(); ++k) {}
                currentState.focusItemAt(nearest);
            }
        }
        else {
            this.refresh();
        }
        PageController.searchMatches = null;
        Draw.showStatus(null, 0L);
        AppManager.getProject().setEnabled(true);
    }
    
    /**
     * showMatch has already advanced matchIndex, so the shown match is (matchIndex - 1) % size +
     * 1: size 3 with matchIndex 4 gives "1/3".
     */
    public final String matchCounter() {
        final int size = PageController.searchMatches.size();
        return new StringBuffer().append((this.matchIndex - 1) % size + 1).append("/").append(size).toString();
    }
    
    /**
     * True only while a search has at least one match.
     */
    public static boolean hasSearchMatches() {
        if (PageController.searchMatches == null || PageController.searchMatches.size() == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Page size in KB: document bytes plus the size of each distinct resource (key 148 of skip
     * items), divided by 1024 and shown as at least 1, so 500 or 1500 bytes both give "1".
     */
    public final String pageSizeKb() {
        long n = 0L;
        if (this.currentState != null && this.currentState.header != null) {
            n = this.currentState.header.data.length;
        }
        final Vector images;
        final int size = (images = this.currentState.skipItems).size();
        final Vector vector = new Vector(1);
        for (int i = 0; i < size; ++i) {
            final Element formItem;
            final String s;
            if ((s = (formItem = (Element)images.elementAt(i)).getString((short)148)) != null && s.length() > 0 && vector.indexOf(s) < 0) {
                n += AppManager.getResourceSize(s);
                vector.addElement(s);
            }
        }
        vector.removeAllElements();
        final long n2 = n / 1024L;
        return "" + ((n2 == 0L) ? 1L : n2);
    }
    
    public final byte[] pageBytes() {
        if (this.currentState != null && this.currentState.header != null) {
            return this.currentState.header.data;
        }
        return null;
    }
    
    /**
     * Serialises the page for restoreState. A pending page not yet closed is abandoned through
     * flushState, and a closed one is promoted first. Skip-item resources are queued with
     * AppManager when b is set, else remembered in visitedIds. Returns null on an I/O error.
     */
    public final byte[] saveState(final boolean b) {
        if (this.pendingState != null && !this.pendingState.closed) {
            this.flushState();
        }
        this.commitNavigation();
        final Vector images = this.currentState.skipItems;
        final int size = images.size();
        for (int i = 0; i < size; ++i) {
            final Element formItem;
            final String s;
            if ((s = (formItem = (Element)images.elementAt(i)).getString((short)148)) != null && s.length() > 0) {
                if (b) {
                    AppManager.getInstance().addPending(s);
                }
                else if (!this.visitedIds.contains(s)) {
                    this.visitedIds.addElement(s);
                }
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        try {
            out.writeUTF(this.currentState.url);
            out.writeInt(this.currentState.spacing);
            out.writeInt(this.currentState.scrollY);
            out.writeInt(this.currentState.focusIndex);
            out.writeInt(this.currentState.totalHeight);
            // saveFormTo fills paramValues of the entry, or of a throwaway one, so its size can be
            // written as the record count; it is cleared again right after.
            final HttpRequest2 httpRequest2 = (this.currentEntry != null) ? this.currentEntry : new HttpRequest2(null, null, null, null);
            httpRequest2.saveFormTo(this.currentState.header);
            out.writeInt((httpRequest2.paramValues == null) ? 0 : httpRequest2.paramValues.size());
            httpRequest2.paramValues = null;
            final int count = this.currentState.header.items.size();
            for (int i = 0; i < count; ++i) {
                final Element formItem;
                if ((formItem = (Element)this.currentState.header.items.get(i)) instanceof TextMessage2) {
                    final TextMessage2 textMessage2;
                    // Kinds 3 and 4 write a type 3 record with checked; kinds 2, 1, 0 and 12 a
                    // type 2 record with the text, "" for null; choice groups a type 0 record with
                    // the selected index.
                    if ((textMessage2 = (TextMessage2)formItem).kind == 3 || textMessage2.kind == 4) {
                        out.writeByte(3);
                        out.writeInt(i);
                        out.writeBoolean(textMessage2.checked);
                    }
                    if (textMessage2.kind == 2 || textMessage2.kind == 1 || textMessage2.kind == 0 || textMessage2.kind == 12) {
                        out.writeByte(2);
                        out.writeInt(i);
                        out.writeUTF((textMessage2.text == null) ? "" : textMessage2.text);
                    }
                }
                else if (formItem instanceof ChoiceGroup2) {
                    out.writeByte(0);
                    out.writeInt(i);
                    out.writeInt(((ChoiceGroup2)formItem).selected);
                }
            }
            // write(int) stores only the low byte of each value, matching readByte in
            // restoreState.
            out.write(this.currentState.fontSize);
            out.write(this.currentState.docType);
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
        finally {
            try {
                out.close();
            }
            catch (Exception ex2) {}
            try {
                byteArrayOutputStream.close();
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Sends a request built by the (55, string, null) constructor, with the cell id in the
     * q-cellid header, as a new navigation.
     */
    public final void reportCellId(final String s, final String string) {
        HttpRequest l;
        (l = new HttpRequest(55, string, null)).setHeader("q-cellid", s);
        this.showRequest(l);
    }
    
    /**
     * Looks for a link named "canonical" in any case and remembers its value; a document with
     * docType 1 also returns true, without a URL being stored.
     */
    public final boolean hasCanonicalLink() {
        if (this.currentState != null && this.currentState.header != null) {
            if (this.currentState.header.links != null) {
                for (int i = 0; i < this.currentState.header.links.size(); ++i) {
                    final HttpHeader httpHeader;
                    if ((httpHeader = (HttpHeader)this.currentState.header.links.elementAt(i)).name != null && httpHeader.name.equalsIgnoreCase("canonical")) {
                        this.hasCanonical = true;
                        this.canonicalUrl = httpHeader.value;
                        return true;
                    }
                }
            }
            if (this.currentState.docType == 1) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public final String canonicalLink() {
        return this.canonicalUrl;
    }
    
    public final boolean isCanonicalSet() {
        return this.hasCanonical;
    }
    
    /**
     * Adds hot entries built from vector to the current document, or to the pending one when the
     * current has no header. The last header item becomes lastItem and totalHeight grows by three
     * times its height plus 16: a 20 px item gives 76.
     */
    public final void appendItems(final Vector vector) {
        FormNavigator formNavigator;
        if ((formNavigator = this.currentState).header == null) {
            formNavigator = this.pendingState;
        }
        final Vector added = PageLoader2.getInstance().buildHotEntries(formNavigator.header, vector);
        for (int i = 0; i < added.size(); ++i) {
            formNavigator.items.addElement(added.elementAt(i));
        }
        final int last = formNavigator.header.items.size() - 1;
        formNavigator.lastItem = (Element)formNavigator.header.items.get(last);
        formNavigator.totalHeight += formNavigator.lastItem.height * 3 + 16;
        this.refresh();
    }
    
    /**
     * Hands s to the host's sendCommand, the same call loadWithReferer uses for matching URLs.
     */
    public final void showToast(final String s) {
        this.view.sendCommand(s);
    }

    static {
        // Static state starts empty: the counter at 0 so the first page gets id 1, no scheduler
        // and no search.
        PageController.idCounter = 0;
        PageController.scheduler = null;
        PageController.schedulerLock = new Object();
        PageController.searchMatches = null;
    }
}
