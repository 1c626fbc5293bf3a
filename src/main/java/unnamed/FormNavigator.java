/*
 * Tracks focus, scroll offset, caret and text selection over a page's list of elements, and builds
 * form submission strings from named fields. reset() copies the header's enabled elements into
 * items through refresh(), indexes named text and choice fields for page type 1, and picks an
 * initial focus. scrollDown() and scrollUp() then move focus between neighbouring items by
 * comparing their bounds, and shift scrollY, which clampScroll() keeps between viewportHeight -
 * totalHeight and 0. The caret and selection methods work on header.items directly, using
 * (element, part, character) triples where parts are an element's children. buildQueryString() and
 * buildQuery() resolve $name references against a name-to-field table such as namedItems.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class FormNavigator {
    /**
     * Enabled elements of the header, in header order; focusIndex and focusItem refer into this
     * list, not into header.items.
     */
    public Vector items = new Vector();
    public Hashtable nameIndex = null;
    private Vector cachedItems = new Vector();
    /**
     * Field name to TextMessage2 or ChoiceGroup2; reset() builds it only for page type 1, and
     * getSubmitFields() reads it when resolving a password variable.
     */
    public Hashtable namedItems = null;
    /**
     * -1 means no focus; reset() replaces -1 with the first item whose type is not 36.
     */
    public int focusIndex = -1;
    public int marginTop;
    public int viewportHeight;
    public int totalHeight;
    public int spacing;
    /**
     * Zero or negative offset added to content y coordinates when drawing; clampScroll() keeps it
     * in range.
     */
    public int scrollY;
    public String charset = "UTF-8";
    public HttpRequest2 history;
    public boolean visible = true;
    boolean dirty;
    public String nextUrl;
    public String pageKey;
    public String url;
    public String title;
    boolean closed = false;
    private TextMessage2[] submitFields;
    public Hashtable params = new Hashtable(1);
    public int state = 101;
    public Header header;
    public Element focusItem;
    public Element lastItem;
    public int lastRow = -1;
    public byte fontSize;
    // Selection anchor: element index, part index, character index.
    public int anchorItem = -1;
    public int anchorPart = -1;
    public int anchorChar = -1;
    // Caret: element index, part index, character index.
    public int caretItem = -1;
    public int caretSub = -1;
    public int caretChar = -1;
    // Find-in-page match being shown: start and end element index, part index, character index.
    public int matchStartItem = -1;
    public int matchStartSub = -1;
    public int matchStartChar = -1;
    public int matchEndItem = -1;
    public int matchEndSub = -1;
    public int matchEndChar = -1;
    /**
     * While this is 0 or more, scrollDown() and scrollUp() leave focus alone and only scroll by a
     * line.
     */
    public int editingIndex = -1;
    public int markX = -1;
    public int markY = -1;
    public int pointerX = -1;
    public int pointerY = -1;
    public int pointerIndex = -1;
    public boolean autoFocused = false;
    /**
     * reset() adds each header element of type 36 here once; nothing in this class removes them.
     */
    public Vector skipItems = new Vector(5);
    public Rect clipRect;
    public Rect viewRect;
    /**
     * saveCursor() returns this same array on every call, so a caller keeping a saved cursor must
     * copy it before saving again.
     */
    private int[] selectionBuffer;
    public byte docType;
    /**
     * Scratch rectangles refilled by fillBounds() during scrolling, so bounds are not allocated on
     * every key press.
     */
    Rect focusBounds;
    Rect nextBounds;
    private Rect currentBounds;
    private Rect firstBounds;
    /**
     * itemBefore() sets this back to 1 on each call.
     */
    int scrollStep;

    public FormNavigator(boolean large) {
        // Picks the large or normal font size once; every line height in this class is derived
        // from it.
        new String();
        clipRect = new Rect();
        viewRect = new Rect();
        selectionBuffer = new int[6];
        docType = -1;
        focusBounds = new Rect();
        nextBounds = new Rect();
        currentBounds = new Rect();
        firstBounds = new Rect();
        scrollStep = 1;
        byte size;
        if (large) {
            size = Config2.FONT_LARGE;
        } else {
            size = Config2.FONT_NORMAL;
        }
        fontSize = size;
    }

    /**
     * Header must be set before this runs, since header.items is read without a check. Clears the
     * old lists, takes totalHeight from the header, rebuilds items, then picks focus.
     */
    public final void reset() {
        if (cachedItems != null) {
            cachedItems.removeAllElements();
        }
        if (items != null) {
            items.removeAllElements();
        }
        if (namedItems != null) {
            namedItems.clear();
        }
        if (header != null) {
            totalHeight = header.contentHeight;
        }
        refresh();
        int count = header.items.size();
        for (int index = 0; index < count; index++) {
            Element element;
            // contains() keeps the same element from being added twice when reset() runs again on
            // the same header.
            if ((element = (Element) header.items.get(index)).type == 36 && !skipItems.contains(element)) {
                skipItems.addElement(element);
            }
        }
        // Only for page type 1 are named fields indexed; on other pages namedItems stays cleared
        // or null.
        if (header.pageType == 1) {
            namedItems = new Hashtable();
            int count2 = header.items.size();
            for (int index = 0; index < count2; index++) {
                Element element;
                if ((element = (Element) header.items.get(index)) instanceof TextMessage2
                        && ((TextMessage2) element).name != null) {
                    namedItems.put(((TextMessage2) element).name, element);
                } else if (element instanceof ChoiceGroup2 && ((ChoiceGroup2) element).name != null) {
                    namedItems.put(((ChoiceGroup2) element).name, element);
                }
            }
        }
        // Only fills in a focus when refresh() did not auto-focus one; falls back to index 0 when
        // every item has type 36.
        if (items != null && items.size() > 0 && focusIndex == -1) {
            focusIndex = 0;
            for (int index = 0; index < items.size(); index++) {
                if (((Element) items.elementAt(index)).type != 36) {
                    focusIndex = index;
                    break;
                }
            }
        }
        // focusIndex can be left over from an earlier list, so it is checked against the new size
        // before focusItem is taken.
        if (focusIndex >= 0 && focusIndex < items.size()) {
            focusItem = (Element) items.elementAt(focusIndex);
        }
    }

    /**
     * Rebuilds items from the header's enabled elements, in order, reusing the list when it
     * exists.
     */
    public final void refresh() {
        autoFocused = false;
        if (items != null) {
            items.removeAllElements();
        } else {
            items = new Vector();
        }
        if (header != null && header.items != null) {
            int count = header.items.size();
            for (int index = 0; index < count; index++) {
                Element element;
                if ((element = (Element) header.items.get(index)).isEnabled()) {
                    items.addElement(element);
                    // Auto-focus an element once, then mark it so it is not focused again.
                    if ((element.flags & Element.FLAG_BIT32) != Element.FLAG_BIT32 && element.getInt((short) 216) == 1) {
                        focusIndex = items.indexOf(element);
                        autoFocused = true;
                        element.flags |= Element.FLAG_BIT32;
                    } else {
                        element.flags |= Element.FLAG_BIT32;
                    }
                }
            }
        }
    }

    public final boolean hasPopup() {
        if (focusItem == null) {
            return false;
        }
        return focusItem instanceof ChoiceGroup2;
    }

    /**
     * Returns the item right after the focused one, or null when nothing is focused or the focus
     * is the last item.
     */
    public final Element lastVisibleItem() {
        Element next = null;
        if (focusItem != null) {
            next = itemAfter(focusIndex);
        }
        return next;
    }

    /**
     * Returns items[index + 1], or null at the end; with 3 items, index 1 gives item 2 and index 2
     * gives null.
     */
    Element itemAfter(int index) {
        if (items != null && items.size() != 0) {
            Element element;
            if (index >= items.size() - 1) {
                element = null;
            } else {
                element = (Element) items.elementAt(index + 1);
            }
            return element;
        }
        return null;
    }

    /**
     * Moves focus to the nearest item below and scrolls as needed; returns the pixels scrolled
     * down, 0 when nothing moved, or the result of scrollToTop() when page scrolling wraps at the
     * end.
     */
    public final int scrollDown() {
        int oldScroll = this.scrollY;
        Element next = null;
        if (editingIndex < 0) {
            next = lastVisibleItem();
        }
        int step = 1;
        // One scroll line is the font height plus the project's line spacing; page-scroll mode
        // uses the default font height plus 6.
        int lineHeight = Config2.getFontHeight((int) fontSize) + AppManager.getProject().lineHeight();
        if (Config2.pageScroll) {
            lineHeight = Fonts.getDefaultFont().getHeight() + 6;
        }
        // No next item (last item focused, or editing): scroll one line without moving focus.
        if (next == null) {
            if (Config2.pageScroll) {
                return scrollToTop();
            }
            this.scrollY -= lineHeight;
            clampScroll();
            return Math.abs(this.scrollY - oldScroll);
        }
        focusItem.fillBounds(focusBounds);
        next.fillBounds(nextBounds);
        if (nextBounds == null) {
            return 0;
        }
        // step counts how far past focusIndex the search has gone; itemAfter(index + step) is the
        // next element to test.
        int index = this.focusIndex;
        // Skip elements that start above the bottom of the focused one.
        while (nextBounds.y < focusBounds.y + focusBounds.height - 1) {
            next = itemAfter(index + step);
            step++;
            if (next == null) {
                this.scrollY -= lineHeight;
                clampScroll();
                return Math.abs(this.scrollY - oldScroll);
            }
            next.fillBounds(nextBounds);
            if (nextBounds == null) {
                break;
            }
        }
        // Moves focus only when the found element's top is already inside the viewport; otherwise
        // it just scrolls two lines so the element comes closer.
        if (nextBounds.y + this.scrollY <= viewportHeight) {
            int bottom = nextBounds.y + nextBounds.height;
            int top = nextBounds.y;
            int rowHeight;
            // Row tolerance is capped at one line, so a tall element does not pull the following
            // rows into its row.
            if ((rowHeight = nextBounds.height) > lineHeight) {
                rowHeight = lineHeight;
            }
            int focusX = focusBounds.x;
            int distance;
            if ((distance = nextBounds.x - focusX) < 0) {
                distance = -distance;
            }
            // On the same row, pick the element horizontally closest to the current focus.
            Element candidate;
            // Keeps walking while the next element is still on the same row and strictly closer in
            // x; with focus x 50 and row elements at x 0, 40 and 120, distances 50, 10, 70 pick
            // the one at 40.
            do {
                candidate = next;
                next = itemAfter(index + step);
                step++;
                if (next == null) {
                    break;
                }
                next.fillBounds(nextBounds);
                if (nextBounds == null) {
                    break;
                }
                int newDistance;
                if ((newDistance = nextBounds.x - focusX) < 0) {
                    newDistance = -newDistance;
                }
                if (distance <= newDistance) {
                    break;
                }
                distance = newDistance;
            } while (nextBounds.y + nextBounds.height - bottom < rowHeight || top + rowHeight > nextBounds.y);
            // After the move nextBounds holds the element examined last, and focusBounds still the
            // previously focused one; either one nearing the viewport bottom scrolls a line.
            focusItemAt(candidate);
            if (nextBounds != null && nextBounds.y + nextBounds.height + this.scrollY >= viewportHeight) {
                this.scrollY -= lineHeight;
            } else if (focusBounds.y + focusBounds.height + this.scrollY >= viewportHeight - lineHeight) {
                this.scrollY -= lineHeight;
            }
        } else {
            this.scrollY -= lineHeight << 1;
        }
        clampScroll();
        if (this.scrollY != oldScroll) {
            return Math.abs(this.scrollY - oldScroll);
        }
        return 0;
    }

    /**
     * True when the view is at the top and focus cannot move further up; with checkOverlap, a
     * focused element sharing a row with the first item (the first one's bottom lies past its top
     * plus 1) also counts. Page-scroll mode always answers false.
     */
    boolean isAtTop(boolean checkOverlap) {
        if (Config2.pageScroll) {
            return false;
        }
        if (items != null && items.size() > 0) {
            if (focusItem != null) {
                focusItem.fillBounds(currentBounds);
            }
            Element first;
            if ((first = (Element) items.elementAt(0)) != null) {
                first.fillBounds(firstBounds);
            }
            if ((focusItem == null || focusItem == first || checkOverlap && firstBounds != null && currentBounds != null
                    && firstBounds.y + firstBounds.height > currentBounds.y + 1) && scrollY == 0) {
                return true;
            }
        } else if (totalHeight == 0 || scrollY == 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of scrollDown(): moves focus to the nearest item above and returns -1 when already at
     * the top, a negative pixel count when scrolled up, or 0.
     */
    public final int scrollUp() {
        if (isAtTop(true)) {
            return -1;
        }
        int lineHeight = Config2.getFontHeight((int) fontSize) + AppManager.getProject().lineHeight();
        if (Config2.pageScroll) {
            lineHeight = Fonts.getDefaultFont().getHeight() + 6;
        }
        int oldScroll = this.scrollY;
        Element previous = null;
        if (editingIndex < 0) {
            previous = focusedItem();
        }
        // focusedItem() went through itemBefore(), which reset scrollStep to 1, so the search
        // steps back one element at a time.
        int step = this.scrollStep;
        // No previous item: page-scroll mode wraps to the bottom; otherwise scroll up one line
        // unless scrollY is already 0.
        if (previous == null) {
            if (Config2.pageScroll) {
                return scrollToBottom();
            }
            if (this.scrollY < 0) {
                this.scrollY += lineHeight;
                clampScroll();
                return -Math.abs(this.scrollY - oldScroll);
            }
        } else {
            focusItem.fillBounds(focusBounds);
            previous.fillBounds(nextBounds);
            int index = this.focusIndex;
            // Skip elements that end below the top of the focused one.
            while (nextBounds.y + nextBounds.height > focusBounds.y + 1) {
                previous = itemBefore(index - step);
                step += this.scrollStep;
                if (previous == null) {
                    if (this.scrollY < 0) {
                        this.scrollY += lineHeight;
                        clampScroll();
                        return -Math.abs(this.scrollY - oldScroll);
                    }
                    return 0;
                }
                previous.fillBounds(nextBounds);
            }
            // The found element must reach below the viewport top to take focus; otherwise the
            // view moves up two lines first.
            if (nextBounds.y + nextBounds.height + this.scrollY > 0) {
                int bottom = nextBounds.y + nextBounds.height;
                int rowHeight;
                if ((rowHeight = nextBounds.height) > lineHeight) {
                    rowHeight = lineHeight;
                }
                int focusX = focusBounds.x;
                int distance;
                if ((distance = nextBounds.x - focusX) < 0) {
                    distance = -distance;
                }
                // On the same row, pick the element horizontally closest to the current focus.
                Element candidate;
                do {
                    candidate = previous;
                    previous = itemBefore(index - step);
                    step += this.scrollStep;
                    if (previous == null) {
                        break;
                    }
                    previous.fillBounds(nextBounds);
                    int newDistance;
                    if ((newDistance = nextBounds.x - focusX) < 0) {
                        newDistance = -newDistance;
                    }
                    if (distance <= newDistance) {
                        break;
                    }
                    distance = newDistance;
                } while (bottom - nextBounds.y - nextBounds.height < rowHeight);
                focusItemAt(candidate);
                // scrollY < 0 is checked because the view cannot move above the content top.
                if (nextBounds != null && nextBounds.y + this.scrollY < 0 && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                } else if (focusBounds.y + this.scrollY < lineHeight && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                }
            } else {
                this.scrollY += lineHeight << 1;
            }
            clampScroll();
            if (this.scrollY != oldScroll) {
                return -Math.abs(this.scrollY - oldScroll);
            }
        }
        return 0;
    }

    /**
     * Focuses the first item and jumps to scrollY 0; from scrollY -120 it returns -120, and -1
     * when already at the top.
     */
    public final int scrollToTop() {
        if (isAtTop(true)) {
            return -1;
        }
        focusFirst();
        if (this.scrollY != 0) {
            int oldScroll = this.scrollY;
            this.scrollY = 0;
            if (this.scrollY != oldScroll) {
                return -Math.abs(this.scrollY - oldScroll);
            }
        }
        return 0;
    }

    /**
     * Focuses the last item and aligns the content bottom with the viewport bottom; with viewport
     * 300 and content 800, scrollY becomes -500. Content shorter than the viewport only changes
     * focus and returns 0.
     */
    public final int scrollToBottom() {
        focusLast();
        if (this.scrollY != viewportHeight - totalHeight && viewportHeight <= totalHeight) {
            int oldScroll = this.scrollY;
            this.scrollY = viewportHeight - totalHeight;
            clampScroll();
            if (this.scrollY != oldScroll) {
                return Math.abs(this.scrollY - oldScroll);
            }
        }
        return 0;
    }

    /**
     * Returns items[index - 1], or null when index is 0 or less; index 3 gives item 2.
     */
    Element itemBefore(int index) {
        scrollStep = 1;
        if (items != null && items.size() != 0) {
            Element element;
            if (index <= 0) {
                element = null;
            } else {
                element = (Element) items.elementAt(index - 1);
            }
            return element;
        }
        return null;
    }

    /**
     * Ignores a null item or negative index; it does not check that the index matches the item's
     * place in items.
     */
    public final void setFocus(Element item, int index) {
        if (item != null && index >= 0) {
            this.focusItem = item;
            this.focusIndex = index;
        }
    }

    void focusFirst() {
        if (items != null && items.size() != 0) {
            setFocus((Element) items.firstElement(), 0);
        }
    }

    void focusLast() {
        if (items != null && items.size() != 0) {
            setFocus((Element) items.lastElement(), items.size() - 1);
        }
    }

    /**
     * Returns the item just before the focused one, or null when nothing is focused or the focus
     * is first.
     */
    public final Element focusedItem() {
        Element previous = null;
        if (focusItem != null) {
            previous = itemBefore(focusIndex);
        }
        return previous;
    }

    /**
     * Focus changes only when the item is in items; otherwise it returns false and focus stays as
     * it was.
     */
    public final boolean focusItemAt(Element item) {
        Vector list = this.items;
        int index = -1;
        if (item != null && list != null) {
            index = list.indexOf(item);
        }
        if (item != null && index >= 0) {
            this.focusItem = item;
            focusIndex = this.items.indexOf(item);
            return true;
        }
        return false;
    }

    /**
     * Prefers the page url, then pageKey, then a built-in default, so the result is never null.
     */
    public static String getBaseUrl(FormNavigator formNavigator) {
        String s = null;
        if (formNavigator != null) {
            if (formNavigator.url != null) {
                s = formNavigator.url;
            } else if (formNavigator.pageKey != null) {
                s = formNavigator.pageKey;
            }
        }
        if (s == null) {
            s = "http://home.example/";
        }
        return s;
    }

    /**
     * Drops the lists and named fields; a later reset() still works because refresh() recreates
     * items.
     */
    public final void release() {
        if (cachedItems != null) {
            cachedItems.removeAllElements();
            cachedItems = null;
        }
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        if (namedItems != null) {
            namedItems.clear();
            namedItems = null;
        }
        this.closed = false;
        this.dirty = false;
    }

    // Index 0 holds the user name field, index 1 the password field.
    public final TextMessage2[] getSubmitFields() {
        // Computed once and cached, so later header changes do not update the result.
        if (submitFields != null) {
            return submitFields;
        }
        submitFields = new TextMessage2[2];
        if (this.header != null && this.header.items != null) {
            int count = this.header.items.size();
            for (int index = 0; index < count; index++) {
                Element element;
                if ((element = (Element) this.header.items.get(index)) instanceof TextMessage2) {
                    TextMessage2 field = (TextMessage2) element;
                    boolean isPassword;
                    // Kind 1 text fields are passwords outright; kind 0 fields count when their
                    // name or value 114 looks like a password name.
                    if (field.kind == 1) {
                        isPassword = true;
                    } else if (field.kind == 0) {
                        if (isPasswordName(field.name)) {
                            isPassword = true;
                        } else {
                            isPassword = isPasswordName(field.getString((short) 114));
                        }
                    } else {
                        isPassword = false;
                    }
                    if (isPassword) {
                        submitFields[1] = field;
                        break;
                    }
                } else {
                    String[] variable;
                    String variableName;
                    Element target;
                    TextMessage2 field;
                    // Otherwise a post field (value 12 equal to 99) with a password-like name
                    // whose value is a variable naming a kind 0 or 1 text field in namedItems;
                    // namedItems must already be built by reset().
                    if (element.getInt((short) 12) == 99 && isPasswordName(element.getString((short) 127))
                            && (variableName = (variable = parseVariable(element.getString((short) 160))) == null ? null : variable[0]) != null
                            && (target = (Element) namedItems.get(variableName)) instanceof TextMessage2
                            && ((field = (TextMessage2) target).kind == 1 || field.kind == 0)) {
                        submitFields[1] = field;
                        break;
                    }
                }
            }
            // The user name field is the nearest kind 0 text field before the password field in
            // header order.
            if (submitFields[1] != null) {
                int passwordIndex = this.header.items.indexOf(submitFields[1]);
                for (int index = passwordIndex - 1; index >= 0; index--) {
                    Element element;
                    TextMessage2 field;
                    if ((element = (Element) this.header.items.get(index)) instanceof TextMessage2
                            && (field = (TextMessage2) element).kind == 0) {
                        submitFields[0] = field;
                        break;
                    }
                }
            }
        }
        return submitFields;
    }

    /**
     * Case-insensitive: names ending in password, pwd or passwd, or equal to pass or p, match;
     * "UserPwd" matches, "passes" does not.
     */
    private static boolean isPasswordName(final String s) {
        if (s == null) return false;
        String lower = s.toLowerCase();
        if (lower.endsWith("password")) return true;
        if (lower.endsWith("pwd")) return true;
        if (lower.endsWith("passwd")) return true;
        if (lower.equals("pass")) return true;
        if (lower.equals("p")) return true;
        return false;
    }

    /**
     * Null names are skipped, so remove() never receives null.
     */
    public final void removeParam(String s) {
        if (s != null) {
            params.remove(s);
        }
    }

    public final int[] saveCursor() {
        // Full cursor state: anchor + caret item/sub/char.
        selectionBuffer[0] = anchorItem;
        selectionBuffer[1] = anchorPart;
        selectionBuffer[2] = anchorChar;
        selectionBuffer[3] = caretItem;
        selectionBuffer[4] = caretSub;
        selectionBuffer[5] = caretChar;
        return selectionBuffer;
    }

    /**
     * Array must hold at least six entries in saveCursor()'s order.
     */
    public final void restoreCursor(int[] array) {
        anchorItem = array[0];
        anchorPart = array[1];
        anchorChar = array[2];
        caretItem = array[3];
        caretSub = array[4];
        caretChar = array[5];
    }

    public final int adjustScrollToCaret() {
        int oldScroll = this.scrollY;
        int lineHeight = Config2.getFontHeight((int) fontSize) + AppManager.getProject().lineHeight();
        int[] position;
        if ((position = getCursorBounds(caretItem, caretSub, caretChar))[1] + position[2] + this.scrollY + lineHeight > viewportHeight) {
            this.scrollY = -position[1] - position[2] + viewportHeight - lineHeight;
        } else if (position[1] - lineHeight + this.scrollY < 0) {
            this.scrollY = -position[1] + lineHeight;
        }
        clampScroll();
        return oldScroll - this.scrollY;
    }

    /**
     * Text is value 155 of the element itself when it has no children, in which case part is
     * ignored.
     */
    public static String getPartText(Element element, int part) {
        if (element.children == null) {
            return element.getString((short) 155);
        }
        return element.children[part].getString((short) 155);
    }

    /**
     * An element without children acts as its own single part 0.
     */
    static Element getPart(Element element, int part) {
        if (element.children == null) {
            return element;
        }
        return element.children[part];
    }

    /**
     * Steps the caret one character left, moving to the end of the previous part and then of the
     * previous focusable element in header.items; at the very start nothing moves but the scroll
     * is still adjusted.
     */
    public final int moveCaretLeft() {
        if (caretChar > 0) {
            caretChar--;
        } else {
            if (caretSub == 0) {
                ByteArrayBuilder elements = header.items;
                for (int index = caretItem - 1; index >= 0; index--) {
                    Element element;
                    if ((element = (Element) elements.get(index)).isFocusable()) {
                        caretItem = index;
                        // Lands after the last character of the element's last part.
                        caretSub = element.children == null ? 0 : element.children.length - 1;
                        String text = getPartText(element, caretSub);
                        caretChar = text != null ? text.length() : 0;
                        return adjustScrollToCaret();
                    }
                }
                return adjustScrollToCaret();
            }
            caretSub--;
            String text;
            if ((text = getPartText((Element) header.items.get(caretItem), caretSub)) == null) {
                // A part without text is passed over by repeating the step with caretChar still at
                // 0.
                moveCaretLeft();
            } else {
                caretChar = text.length();
            }
        }
        return adjustScrollToCaret();
    }

    // Returns {x, y, height} of the caret at the given element, part and character.
    public final int[] getCursorBounds(int item, int part, int charIndex) {
        Element element = (Element) header.items.get(item);
        Font font = Config2.getFont(fontSize);
        int x = element.x;
        int y = element.y;
        int height = element.height;
        if (element.isFocusable()) {
            if (element.children == null) {
                String text = element.getString((short) 155);
                x += font.stringWidth(text != null ? text.substring(0, charIndex) : "");
            } else {
                Element child = element.children[part];
                String text = getPartText(element, part);
                x = child.x;
                if (text != null) {
                    x += font.stringWidth(text.substring(0, charIndex));
                }
                y = child.y;
                height = child.height;
            }
        }
        return new int[]{x, y, height};
    }

    /**
     * Places the caret at a viewport point and returns the scroll made on the way (negative up,
     * positive down); on a miss the caret stays put.
     */
    public final int moveCaretTo(int x, int y) {
        int scrolled = 0;
        int lineHeight = Config2.getFontHeight((int) fontSize) + AppManager.getProject().lineHeight();
        Font font = Config2.getFont(fontSize);
        int oldScroll = this.scrollY;
        // Scroll when the point is near the top or bottom edge.
        if (y < lineHeight * 2) {
            this.scrollY += lineHeight;
            clampScroll();
            scrolled = -Math.abs(this.scrollY - oldScroll);
        } else if (y > viewportHeight - lineHeight * 2) {
            this.scrollY -= lineHeight;
            clampScroll();
            scrolled = Math.abs(this.scrollY - oldScroll);
        }
        int lastIndex = header.items.size() - 1;
        // Only y is shifted into content coordinates after the scroll; x is used as given.
        int contentY = y - this.scrollY;
        int[] hit = {-1, -1, -1};
        for (int index = 0; index <= lastIndex; index++) {
            Element element;
            if ((element = (Element) header.items.get(index)).isFocusable()) {
                int partCount = element.children == null ? 1 : element.children.length;
                int part = 0;
                while (part < partCount) {
                    Element child;
                    String text;
                    if ((text = (child = getPart(element, part)).getString((short) 155)) == null
                            || !child.getBounds().contains(x, contentY)) {
                        part++;
                        continue;
                    }
                    hit[0] = index;
                    hit[1] = part;
                    int charIndex;
                    // Picks the first index whose prefix is at least as wide as the offset into
                    // the part; for "abc" at 6 px a letter and offset 11, widths 0, 6, 12 give
                    // index 2, before 'c'.
                    for (charIndex = 0; charIndex < text.length() && font.stringWidth(text.substring(0, charIndex)) < x - child.x; charIndex++) {}
                    hit[2] = charIndex;
                    break;
                }
                if (part < partCount) {
                    break;
                }
            }
        }
        if (hit[0] >= 0 && hit[1] >= 0) {
            caretItem = hit[0];
            caretSub = hit[1];
            caretChar = hit[2];
        }
        return scrolled;
    }

    /**
     * Collects text from (startItem, startPart, startChar) up to but not including (endItem,
     * endPart, endChar), across focusable elements; "hello world" from char 3 to 7 gives "lo w".
     */
    String getText(Header page, int startItem, int startPart, int startChar, int endItem, int endPart, int endChar) {
        StringBuffer buffer = new StringBuffer();
        int lineHeight = Config2.getFontHeight((int) fontSize) + AppManager.getProject().lineHeight();
        // Starting near Integer.MAX_VALUE keeps the first element from getting a newline while
        // lastY + lineHeight cannot overflow.
        int lastY = Integer.MAX_VALUE - lineHeight;
        for (int index = startItem; index <= endItem; index++) {
            Element element;
            if ((element = (Element) page.items.get(index)).isFocusable()) {
                // A newline goes in when an element starts at least one line below the previous
                // element's last part.
                if (element.y >= lastY + lineHeight) {
                    buffer.append('\n');
                }
                lastY = element.children == null ? element.y : element.children[element.children.length - 1].y;
                int partCount = element.children == null ? 1 : element.children.length;
                for (int part = 0; part < partCount; part++) {
                    if (index != startItem || part >= startPart) {
                        if (index == endItem && part > endPart) {
                            break;
                        }
                        int from = -1;
                        int to = -1;
                        if (index == startItem && part == startPart) {
                            from = startChar;
                        }
                        if (index == endItem && part == endPart) {
                            to = endChar;
                        }
                        String text;
                        if ((text = getPartText(element, part)) != null) {
                            if (from < 0 && to < 0) {
                                buffer.append(text);
                            } else {
                                if (from < 0) {
                                    from = 0;
                                }
                                if (to < 0) {
                                    to = text.length();
                                }
                                buffer.append(text.substring(from, to));
                            }
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Orders the ends by element, then part, then character, so the anchor comes first.
     */
    public final void normalizeSelection() {
        if (caretItem < anchorItem || (caretItem == anchorItem && caretSub < anchorPart)
                || (caretItem == anchorItem && caretSub == anchorPart && caretChar < anchorChar)) {
            swapSelectionEnds();
        }
    }

    public final void swapSelectionEnds() {
        final int item = this.anchorItem;
        final int character = this.anchorChar;
        final int part = this.anchorPart;
        this.anchorItem = this.caretItem;
        this.anchorPart = this.caretSub;
        this.anchorChar = this.caretChar;
        this.caretItem = item;
        this.caretChar = character;
        this.caretSub = part;
    }

    // Replaces $name and $(name) references with the escaped values of the named elements.
    public static String buildQueryString(Hashtable hashtable, String s, boolean b) {
        // A '$' is looked for only past the first character; without one the text is returned
        // unchanged, and null or empty input gives "".
        String result = s;
        if (s != null && result.length() != 0) {
            Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                boolean parenthesized = false;
                // Whether references use $(name) or $name is decided per key from whether "$("
                // appears anywhere.
                if (result.indexOf("$(") > 0) {
                    result.indexOf("$(");
                    parenthesized = true;
                } else {
                    if (result.indexOf("$") <= 0) {
                        return result;
                    }
                    result.indexOf("$");
                }
                if (name.length() > 0) {
                    int end = -1;
                    while (true) {
                        int start;
                        if (parenthesized) {
                            // For $(name), end is the index of the closing ')', so the text after
                            // it resumes past that bracket.
                            if ((start = result.indexOf(new StringBuffer().append("$(").append(name).toString(), end)) > 0) {
                                end = result.indexOf(41, start);
                            }
                        } else if ((start = result.indexOf(new StringBuffer().append("$").append(name).toString(), end)) > 0) {
                            // For $name, end is the name's last character; "a=$x&b" with name x
                            // gives start 2, end 3, before "a=" and after "&b".
                            end = start + name.length();
                        }
                        if (start <= 0 || end <= 0) {
                            break;
                        }
                        String before = result.substring(0, start);
                        String after = result.substring(end + 1);
                        String value = "";
                        Element element;
                        // Text fields give their URL-encoded text; choice groups give the encoded
                        // selected option value or their value 160 when nothing is selected.
                        if ((element = (Element) hashtable.get(name)) instanceof TextMessage2) {
                            if ((value = ((TextMessage2) element).text) == null) {
                                value = "";
                            }
                            if (value.length() != 0) {
                                value = Dispatcher.encodeUrl(value, true);
                            }
                        } else if (element instanceof ChoiceGroup2) {
                            ChoiceGroup2 choice;
                            if ((choice = (ChoiceGroup2) element).selected >= 0) {
                                value = new StringBuffer().append(value)
                                        .append(Dispatcher.encodeUrl(((ChoiceOption) choice.options.elementAt(choice.selected)).value, true))
                                        .toString();
                            } else {
                                value = new StringBuffer().append(value).append(Dispatcher.encodeUrl(choice.getString((short) 160), true)).toString();
                            }
                        }
                        result = new StringBuffer().append(before).append(value).append(after).toString();
                    }
                }
            }
            return result;
        }
        return "";
    }

    // Builds a name=value&... query string from the card's post fields.
    public static String buildQuery(WmlCard wmlCard, Hashtable hashtable, boolean b) {
        StringBuffer buffer = new StringBuffer();
        int size = wmlCard.members.size();
        for (int index = 0; index < size; index++) {
            Element element;
            if ((element = (Element) wmlCard.members.elementAt(index)).getInt((short) 12) == 99) {
                String value;
                String[] variable;
                // A variable value is replaced by the named field's content; a literal value is
                // kept as it is.
                if ((variable = parseVariable(value = element.getString((short) 160))) != null) {
                    String name = variable[0];
                    String mode = variable[1];
                    String resolved = null;
                    Object target;
                    if ((target = hashtable.get(name)) instanceof TextMessage2) {
                        TextMessage2 field;
                        if ((field = (TextMessage2) target).text != null) {
                            resolved = field.text;
                        }
                    } else if (target instanceof ChoiceGroup2) {
                        ChoiceGroup2 choice;
                        // Multi-select values are joined with ';' and the trailing ';' dropped; a
                        // lone ";" is kept because the trim needs a length above 1.
                        if ((choice = (ChoiceGroup2) target).multiple) {
                            resolved = "";
                            int optionCount = choice.options.size();
                            for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                                Object option;
                                ChoiceOption choiceOption;
                                if ((option = choice.options.elementAt(optionIndex)) instanceof ChoiceOption
                                        && (choiceOption = (ChoiceOption) option).selected) {
                                    String optionValue = WmlCard.getOptionValue(choiceOption);
                                    resolved = new StringBuffer().append(resolved).append(optionValue).append(";").toString();
                                }
                            }
                            if (resolved.length() > 1) {
                                resolved = resolved.substring(0, resolved.length() - 1);
                            }
                        } else if (choice.selected >= 0) {
                            resolved = ((ChoiceOption) choice.options.elementAt(choice.selected)).value;
                        } else {
                            resolved = choice.getString((short) 160);
                        }
                    }
                    // escape mode URL-encodes the resolved value and unesc mode decodes it; noesc
                    // leaves it.
                    if (resolved == null) {
                        resolved = "";
                    } else if ("escape".equals(mode)) {
                        resolved = Dispatcher.encodeUrl(resolved, true);
                    } else if ("unesc".equals(mode)) {
                        resolved = Dispatcher.decodeText(resolved, true);
                    }
                    value = resolved;
                }
                if (value == null) {
                    value = "";
                }
                // Every value, resolved or literal, is URL-encoded once more here before it is
                // appended.
                String encoded = Dispatcher.encodeUrl(value, true);
                buffer.append(element.getString((short) 127)).append('=').append(encoded).append('&');
            }
        }
        String query;
        if ((query = buffer.toString()).length() > 0 && query.charAt(query.length() - 1) == '&') {
            query = query.substring(0, query.length() - 1);
        } else if (query.length() >= 5 && query.substring(query.length() - 5, query.length()).compareTo("&amp;") == 0) {
            query = query.substring(0, query.length() - 5);
        }
        return query;
    }

    // Parses "$name", "$(name)" or "$(name:mode)" into {name, mode}; mode defaults to "noesc".
    private static String[] parseVariable(String s) {
        String[] array = null;
        if (s != null && s.length() > 0 && s.charAt(0) == '$') {
            // 40, 41 and 58 are the character codes of '(', ')' and ':'.
            int open = s.indexOf(40, 1);
            String mode = "noesc";
            String name;
            if (open >= 0) {
                int nameStart = open + 1;
                int close = s.lastIndexOf(41);
                int colon;
                if ((colon = s.indexOf(58, nameStart)) >= 0) {
                    name = s.substring(nameStart, colon);
                    mode = s.substring(colon + 1, close);
                } else {
                    name = s.substring(nameStart, close);
                }
            } else {
                name = s.substring(1);
            }
            (array = new String[2])[0] = name;
            array[1] = mode;
        }
        return array;
    }

    /**
     * When content is shorter than the viewport the lower bound is positive and the second check
     * wins; viewport 300 and content 200 set scrollY to 100, then to 0.
     */
    public final void clampScroll() {
        // Do not scroll the content bottom above the viewport bottom.
        if (scrollY < viewportHeight - totalHeight) {
            scrollY = viewportHeight - totalHeight;
        }
        // Never scroll past the top of the content.
        if (scrollY > 0) {
            scrollY = 0;
        }
    }
}
