/*
 * Paints a FormNavigator page onto a MIDP Graphics in one of two ways. In buffered mode it keeps a
 * static ScrollBuffer image used as a ring: only the dirty region is redrawn, and the image is
 * blitted in two slices. In direct mode it draws every visible element each frame. paint drives
 * both paths, sending elements through paintItems or paintDirectDraw to paintElement, which
 * dispatches on the element type to painters for inputs, highlighted text runs, borders and
 * bookmarks; it then layers the focus overlay, choice popup and caret on top. scrollBy and
 * applyRect only grow the dirty region, and painter is set at the start of paint, so paint must
 * run before any helper.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances keep their own size and mode flag, but buffer and both icons are static, so all
 * PageView instances share one ring buffer and the same icon images.
 */
public final class PageView implements Screen {
    /**
     * Shared ring buffer: the image is one view high, offset is the image row shown at the top of
     * the view, and dirty is the screen-space rect still to be redrawn, null when nothing is
     * pending.
     */
    private static ScrollBuffer buffer;
    /**
     * Last size given to setSize; paint clips to it and the buffer is sized from it.
     */
    private int width, height;
    /**
     * Selects the buffered path (ring buffer plus focus overlay) or paintDirectDraw; adjustY also
     * reads it to decide whether scrollY is added to element y values.
     */
    private boolean bufferEnabled = Config2.useBuffer;
    /**
     * Replaced from AppManager.getProject() at every paint and read by all drawing helpers for
     * colours, icons and widgets.
     */
    private ProgressDialog painter;
    /**
     * Loaded on first use by the label cases of paintElement and then kept for all instances.
     */
    private static Image eyeIcon = null;
    private static Image bookmarkIcon = null;

    /**
     * width and height are still zero here, so a buffer created by this call starts at zero size
     * until setSize resets it.
     */
    PageView() {
        // The buffer exists whenever bufferEnabled is set, so paint and setSize can use it.
        setBufferEnabled(bufferEnabled);
    }

    /**
     * Order matters: the cursor is saved, dirty slices are repainted into the buffer, the buffer
     * is blitted, then the focus overlay, choice popup and caret are drawn over it, and finally
     * the caller's clip and cursor are restored. A null doc or header draws nothing.
     */
    public final void paint(javax.microedition.lcdui.Graphics g, FormNavigator doc) {
        if (doc == null || doc.header == null) {
            return;
        }
        painter = unnamed.AppManager.getProject();
        // The saveCursor result goes to restoreCursor at the end, so whatever normalizeSelection
        // changes lasts only for this paint.
        int[] saved = doc.saveCursor();
        doc.normalizeSelection();
        Rect outerClip = doc.clipRect;
        // outerClip receives the caller's clip and is put back on g after painting, since clipRect
        // below can only narrow it.
        MediaUtil.readClipInto(g, outerClip);

        int clipX = 0;
        int clipY = 0;
        int cw = width;
        int ch = height;
        // Intersects the clip with the view rect at the origin; before setSize has run, width and
        // height are zero and the clip is empty, so only the caret is drawn.
        g.clipRect(clipX, clipY, cw, ch);

        // An empty intersection skips all page drawing, but the caret, the clip restore and the
        // cursor restore below still run.
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            if (bufferEnabled) {
                // Dark mode takes the painter's background; otherwise the header's background
                // colour is scaled by Config2.shadeLevel. The value is stored on the buffer for
                // its background fills.
                int bgColor = painter.darkMode ? painter.darkBackground()
                        : MediaUtil.scaleColor(doc.header.backgroundColor, Config2.shadeLevel);
                buffer.bgColor = bgColor;

                // doc.visible is a one-shot request: it is reset here and triggers a full
                // clearBuffer.
                if (doc.visible) {
                    doc.visible = false;
                    clearBuffer();
                }
                // PageController.refresh marks a change in place (a ticked box, an edited field).
                if (doc.dirty) {
                    doc.dirty = false;
                    clearBuffer();
                }

                // Without a dirty rect the previous image is blitted unchanged. The view splits at
                // height - offset: screen rows above that come from image rows offset..height-1,
                // and rows below from image rows 0..offset-1. E.g. height 100, offset 30: screen
                // rows 0..69 show image rows 30..99, and screen rows 70..99 show image rows 0..29.
                if (PageView.buffer.dirty != null) {
                    ScrollBuffer scrollBuf = buffer;
                    Graphics scrollGraphics;
                    // 缓冲区上半部分与脏区相交时才重绘
                    if (MediaUtil.rectsIntersect(scrollBuf.x, scrollBuf.y, scrollBuf.width, scrollBuf.height - scrollBuf.offset,
                            scrollBuf.dirty.x, scrollBuf.dirty.y, scrollBuf.dirty.width, scrollBuf.dirty.height)) {
                        // Resets the translation to zero, then shifts by offset so screen row y
                        // lands on image row y + offset; the clip confines drawing to the top
                        // slice.
                        scrollBuf.graphics.translate(0, -scrollBuf.graphics.getTranslateY());
                        scrollBuf.graphics.translate(0, scrollBuf.offset);
                        scrollBuf.graphics.setClip(scrollBuf.x, scrollBuf.y, scrollBuf.width, scrollBuf.height - scrollBuf.offset);
                        scrollBuf.fillBackground();
                        scrollGraphics = scrollBuf.graphics;
                    } else {
                        scrollGraphics = null;
                    }
                    if (scrollGraphics != null) {
                        scrollGraphics.setFont(Config2.getFont(doc.fontSize));
                        scrollGraphics.setColor(painter.foregroundColor());
                        // paintItems draws every element that buffer.isVisible accepts; the clip
                        // limits the actual pixels to this slice.
                        paintItems(doc, scrollGraphics);
                    }
                    scrollBuf = buffer;
                    Graphics bottomGraphics;
                    // 环形缓冲回绕后的下半部分
                    if (scrollBuf.offset != 0) {
                        // Translating by -topHeight maps screen row topHeight to image row 0, so
                        // the bottom slice fills image rows 0..offset-1.
                        int topHeight = scrollBuf.height - scrollBuf.offset;
                        if (MediaUtil.rectsIntersect(scrollBuf.x, scrollBuf.y + topHeight, scrollBuf.width, scrollBuf.offset,
                                scrollBuf.dirty.x, scrollBuf.dirty.y, scrollBuf.dirty.width, scrollBuf.dirty.height)) {
                            scrollBuf.graphics.translate(0, -scrollBuf.graphics.getTranslateY());
                            scrollBuf.graphics.translate(0, -topHeight);
                            scrollBuf.graphics.setClip(scrollBuf.x, scrollBuf.y + scrollBuf.height - scrollBuf.offset,
                                    scrollBuf.width, scrollBuf.offset);
                            scrollBuf.fillBackground();
                            bottomGraphics = scrollBuf.graphics;
                        } else {
                            bottomGraphics = null;
                        }
                    } else {
                        bottomGraphics = null;
                    }
                    if (bottomGraphics != null) {
                        bottomGraphics.setFont(Config2.getFont(doc.fontSize));
                        bottomGraphics.setColor(painter.foregroundColor());
                        paintItems(doc, bottomGraphics);
                    }
                    // Both slices are now current, so the pending region is dropped until scrollBy
                    // or applyRect sets it again.
                    PageView.buffer.dirty = null;
                }

                ScrollBuffer scrollBuf = buffer;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Drawing at y - offset puts image row
                // offset at the top of the view, and the second copy, shifted down by height,
                // fills the wrapped part below it.
                g.drawImage(scrollBuf.image, scrollBuf.x, scrollBuf.y - scrollBuf.offset, 20);
                if (scrollBuf.offset != 0) {
                    g.drawImage(scrollBuf.image, scrollBuf.x, scrollBuf.y + scrollBuf.height - scrollBuf.offset, 20);
                }

                // Items go into the buffer with focused false, so the focused element is painted
                // on g after the blit and moving focus never dirties the buffer.
                paintFocusOverlay(g, doc);
            } else {
                int bgColor = painter.darkMode ? painter.darkBackground()
                        : MediaUtil.scaleColor(doc.header.backgroundColor, Config2.shadeLevel);
                g.setColor(bgColor);
                // Direct mode keeps no image: the whole caller clip is cleared and every visible
                // element is redrawn each frame.
                g.fillRect(outerClip.x, outerClip.y, outerClip.width, outerClip.height);
                paintDirectDraw(g, doc);
            }

            // Drawn after the page layers in both modes so the popup covers the elements beneath
            // it.
            paintSoftkeyChoice(g, doc);
        }
        // Drawn outside the empty-clip check and on top of everything else.
        paintCaretAndSelection(g, doc);
        g.setClip(outerClip.x, outerClip.y, outerClip.width, outerClip.height);
        doc.restoreCursor(saved);
    }

    /**
     * Fills a buffer slice: the header border first, then each element whose bounds, shifted by
     * scrollY into screen space, fall inside the buffer. doc.viewRect serves as a scratch rect
     * overwritten for each element. An out-of-view type 36 element loses the doc.params entry that
     * paintElement stored under its attribute 148 key, so it is looked up again once it becomes
     * visible.
     */
    private void paintItems(FormNavigator doc, javax.microedition.lcdui.Graphics g) {
        Header form = doc.header;
        paintBorder(form, doc, false, g);
        ByteArrayBuilder items = form.items;
        int count = items.size();
        Rect bounds = doc.viewRect;
        for (int i = 0; i < count; i++) {
            Element element = (Element) items.get(i);
            element.fillBounds(bounds);
            boolean visible = buffer.isVisible(bounds.x, bounds.y + doc.scrollY, bounds.width, bounds.height);
            if (visible) {
                paintElement(element, g, doc, false);
            } else if (element.type == 36 && doc.params.size() > 0) {
                String src = element.getString((short) 148);
                doc.removeParam(src);
            }
        }
    }

    /**
     * Draws the page in page coordinates on a Graphics translated by scrollY, using a viewport
     * test per element instead of the buffer's test; the translation is undone at the end.
     */
    private void paintDirectDraw(javax.microedition.lcdui.Graphics g, FormNavigator doc) {
        int scrollY = doc.scrollY;
        MediaUtil.getClipRect(g);
        g.translate(0, scrollY);
        if (doc != null && doc.header != null) {
            Header form = doc.header;
            paintBorder(form, doc, false, g);
            ByteArrayBuilder items = form.items;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                Element element = (Element) items.get(i);
                Rect bounds = element.getBounds();
                // Visible band: page y from -scrollY to -scrollY + viewportHeight, and x from
                // -spacing to -spacing + marginTop. E.g. scrollY -200 and viewportHeight 300 draw
                // elements overlapping y 200..500.
                boolean visible = bounds.y < -doc.scrollY + doc.viewportHeight
                        && bounds.y + bounds.height > -doc.scrollY
                        && bounds.x < -doc.spacing + doc.marginTop
                        && bounds.x + bounds.width > -doc.spacing;
                if (visible) {
                    // Font and colour are saved and restored around each element because the
                    // element painters change both.
                    javax.microedition.lcdui.Font savedFont = g.getFont();
                    int savedColor = g.getColor();
                    g.setFont(Config2.getFont(doc.fontSize));
                    // Focus is drawn inline here only when the painter is enabled and no caret is
                    // active, the same conditions paintFocusOverlay checks in buffered mode.
                    boolean softkeyPaint = painter.isEnabled() && doc.caretItem < 0;
                    boolean focused = element == doc.focusItem && softkeyPaint;
                    paintElement(element, g, doc, focused);
                    g.setColor(savedColor);
                    g.setFont(savedFont);
                } else if (element.type == 36 && doc.params.size() > 0) {
                    String key = element.getString((short) 148);
                    doc.removeParam(key);
                }
            }
        }
        g.translate(0, -scrollY);
    }

    /**
     * Draws the option popup of a focused ChoiceGroup2 only while doc.state is 102, using the
     * document font and restoring the previous font afterwards.
     */
    private void paintSoftkeyChoice(javax.microedition.lcdui.Graphics g, FormNavigator doc) {
        if (doc.state != 102) {
            return;
        }

        javax.microedition.lcdui.Font oldFont = g.getFont();
        g.setFont(Config2.getFont(doc.fontSize));

        Element focus = doc.focusItem;
        if (focus != null && focus instanceof ChoiceGroup2) {
            int scrollY = doc.scrollY;
            g.translate(0, scrollY);

            ChoiceGroup2 choice = (ChoiceGroup2) doc.focusItem;
            int optionsHeight = choice.height;
            // belowSpace is the screen space under the choice and aboveStart is its screen top, so
            // the popup opens toward the larger side. E.g. viewportHeight 320, y 250, height 18
            // and scrollY -100 give below 152 and above 150, so it opens below.
            int belowSpace = doc.viewportHeight - ((choice.y + optionsHeight) + doc.scrollY);
            int aboveStart = choice.y + doc.scrollY;
            boolean onBottom = belowSpace > aboveStart;

            paintOptions(doc, g, choice, onBottom, choice.visibleCount);

            g.translate(0, -scrollY);
        }

        g.setFont(oldFont);
    }

    /**
     * Dispatches on element.type and skips resolved elements. The focused flag also goes to
     * adjustY as its directDraw argument: focused elements are painted by paintFocusOverlay on a
     * Graphics already translated by scrollY, so adding scrollY again would shift them twice.
     */
    private void paintElement(Element element, javax.microedition.lcdui.Graphics g, FormNavigator doc, boolean focused) {
        if (element.resolved) {
            return;
        }
        // Attribute 12 selects a variant within types 11 and 15.
        int it = element.getInt((short) 12);
        switch (element.type) {
            case 3:
            case 49:
                if (element instanceof TextMessage2) {
                    paintInput(doc, g, (TextMessage2) element, focused);
                } else {
                    // The caller's focused flag goes in as directDraw, following the adjustY
                    // convention; paintElementWithFlags derives its own focused state from
                    // isEnabled.
                    paintElementWithFlags(element, g, doc, false, focused);
                }
                break;
            case 11:
                if (it == 62) {
                    int elemY = adjustY(doc, element.y, false);
                    int oldColor = element.getInt((short) 7);
                    // The colour falls back to 0 when attribute 7 reads Integer.MIN_VALUE; the
                    // other colour reads below use the same fallback.
                    if (oldColor != Integer.MIN_VALUE) {
                        g.setColor(oldColor);
                    } else {
                        g.setColor(0);
                    }
                    String vstr = element.getString((short) 157);
                    if (vstr != null) {
                        g.drawString(vstr, element.x, elemY, 0);
                    }
                } else if (it == 91) {
                    int styleF = element.getInt((short) 157);
                    int elemY = adjustY(doc, element.y, false);
                    int elemX = element.x;
                    int elemC = element.getInt((short) 7);
                    if (elemC != Integer.MIN_VALUE) {
                        g.setColor(elemC);
                    } else {
                        g.setColor(0);
                    }
                    int realSize;
                    // The shape is a square with the shorter side, centred along the longer side.
                    // E.g. width 20 and height 12 give realSize 12, with x moved right by 4.
                    // styleF values other than 0, 1 and 2 draw nothing.
                    if (element.width > element.height) {
                        realSize = element.height;
                        elemX += (element.width - element.height) / 2;
                    } else {
                        realSize = element.width;
                        elemY += (element.height - element.width) / 2;
                    }
                    switch (styleF) {
                        case 0:
                            g.fillArc(elemX, elemY, realSize, realSize, 0, 360);
                            break;
                        case 1:
                            g.fillRect(elemX, elemY, realSize, realSize);
                            break;
                        case 2:
                            g.drawArc(elemX, elemY, realSize, realSize, 0, 360);
                            break;
                    }
                }
                break;
            case 15:
                if (element instanceof TextMessage2) {
                    paintInput(doc, g, (TextMessage2) element, focused);
                } else if (it == 43) {
                    int elemY = adjustY(doc, element.y, false);
                    int elemC = element.getInt((short) 7);
                    if (elemC != Integer.MIN_VALUE) {
                        g.setColor(elemC);
                    } else {
                        g.setColor(0);
                    }
                    // A height of 0 or 1 is drawn as a one-pixel line across the width.
                    if (element.height > 1) {
                        g.fillRect(element.x, elemY, element.width, element.height);
                    } else {
                        g.drawLine(element.x, elemY, element.x + element.width, elemY);
                    }
                } else {
                    // In plain mode neither the fill nor the border is drawn; the fill is also
                    // skipped when attribute 8 reads Integer.MIN_VALUE.
                    if (!painter.isPlain()) {
                        int elemY = adjustY(doc, element.y, focused);
                        int elemX = element.x;
                        int elemW = element.width;
                        int elemH = element.height;
                        int elemColor = element.getInt((short) 8);
                        if (elemColor != Integer.MIN_VALUE) {
                            g.setColor(MediaUtil.scaleColor(elemColor, Config2.shadeLevel));
                            g.fillRect(elemX, elemY, elemW, elemH);
                        }
                        paintBorder(element, doc, focused, g);
                    }
                }
                break;
            case 19:
                paintInput(doc, g, (TextMessage2) element, focused);
                break;
            case 21:
                if (element instanceof TextMessage2) {
                    paintInput(doc, g, (TextMessage2) element, focused);
                } else {
                    String labelText = element.getString((short) 160);
                    if (labelText == null || labelText.length() <= 0) {
                        labelText = "确认";
                    }
                    // The button starts at x + spacing and its width is clipped so it ends at
                    // marginTop - 2. E.g. marginTop 240, x + spacing 200 and width 60 give wid 38.
                    int usableWidth = doc.marginTop - 2;
                    int foc = element.x + doc.spacing;
                    int elemY = adjustY(doc, element.y, focused);
                    int wid = element.width;
                    if (foc + wid > usableWidth) {
                        wid = usableWidth - foc;
                    }
                    Draw.drawButton(focused && painter.isEnabled(), foc, elemY, wid, element.height, labelText, g);
                }
                break;
            case 22:
            case 23: {
                ChoiceGroup2 cg = (ChoiceGroup2) element;
                int usableWidth = doc.marginTop - 2;
                int foc = cg.x + doc.spacing;
                int elemY = adjustY(doc, cg.y, focused);
                int wid = cg.width;
                if (foc + wid > usableWidth) {
                    wid = usableWidth - foc;
                }
                // Type 23 is rewritten to type 22 with height 18 on its first paint, and the
                // change stays on the element.
                if (cg.type == 23) {
                    cg.height = 18;
                    cg.type = 22;
                }
                // cg.selected must index into options; with no options, or a null text on the
                // selected option, nothing is drawn.
                if (cg.options.size() > 0) {
                    ChoiceOption selOpt = (ChoiceOption) cg.options.elementAt(cg.selected);
                    if (selOpt.text != null) {
                        Draw.drawChoiceItem(selOpt.text, focused, foc, elemY, wid, cg.height, doc.fontSize, g);
                        break;
                    }
                }
                break;
            }
            case 30:
                paintInput(doc, g, (TextMessage2) element, focused);
                break;
            case 36: {
                // The image is looked up in order: element.userData, then doc.params under the
                // attribute 148 key, then PageLoader2. A found image is stored in both caches; on
                // failure attribute 72 becomes the alternative text passed to drawImageSlot.
                Image img = null;
                if (element.userData == null) {
                    img = null;
                } else {
                    img = (Image) element.userData.get();
                }
                String altText = null;
                if (img == null) {
                    String imSrc = element.getString((short) 148);
                    if (imSrc != null) {
                        img = (Image) doc.params.get(imSrc);
                        if (img == null) {
                            img = PageLoader2.getInstance().loadImage(imSrc);
                        }
                        if (img != null) {
                            doc.params.put(imSrc, img);
                            element.setUserData(img);
                        } else {
                            altText = element.getString((short) 72);
                        }
                    }
                }
                Rect clip;
                // In buffered mode the buffer's dirty rect is passed as the clip; otherwise the
                // Graphics clip is passed.
                if (bufferEnabled && PageView.buffer != null) {
                    clip = PageView.buffer.dirty;
                } else {
                    clip = MediaUtil.getClipRect(g);
                }
                int elemY = adjustY(doc, element.y, focused);
                // With a buffer, the image is already in the blitted image underneath, so the
                // focused pass only adds a two-pixel frame; without a buffer the image is drawn
                // first.
                if (focused) {
                    if (PageView.buffer == null) {
                        painter.drawImageSlot(g, img, altText, doc.fontSize, element.x, elemY, element.width, element.height, clip);
                    }
                    g.setColor(painter.shadeColor(true, false, true, focused));
                    Draw.drawFrame(element.x, elemY, element.width, element.height, g);
                    Draw.drawFrame(element.x + 1, elemY + 1, element.width - 2, element.height - 2, g);
                } else {
                    painter.drawImageSlot(g, img, altText, doc.fontSize, element.x, elemY, element.width, element.height, clip);
                }
                break;
            }
            case 50: {
                String btnText = null;
                // The button text is read once from attribute 203 and kept in userData.
                if (element.userData == null) {
                    btnText = null;
                } else {
                    btnText = (String) element.userData.get();
                }
                if (btnText == null) {
                    btnText = element.getString((short) 203);
                    element.setUserData(btnText);
                }
                // isNext is true when the following element in the source list is unresolved, and
                // false for the last element. If indexOf returns -1, next is 0 and the first
                // element is tested.
                ByteArrayBuilder items = element.source.items;
                int idx = items.indexOf(element);
                int next = idx + 1;
                boolean isNext = false;
                if (next < items.size()) {
                    Element nextEl = (Element) items.get(next);
                    isNext = !nextEl.resolved;
                }
                byte mode = (byte) element.getInt((short) 157);
                int elemY = adjustY(doc, element.y, focused);
                painter.drawButton(btnText, mode, focused, isNext, element.x, elemY, element.width, element.height, g, doc.fontSize);
                break;
            }
            case 28672:
                // Same call shape as for types 3 and 49.
                paintElementWithFlags(element, g, doc, false, focused);
                break;
            case 28673: {
                int elemY = adjustY(doc, element.y, false);
                painter.drawToggle(element.x, elemY, element.width, element.height, g);
                break;
            }
            case 28674:
            case 28679:
            case 28680: {
                int elemY = adjustY(doc, element.y, focused);
                // A focused label gets a Fonts.colors[26] background; the text is truncated to
                // width - 2 and centred vertically using the default font.
                if (focused) {
                    g.setColor(Fonts.colors[26]);
                    g.fillRect(element.x, elemY, element.width, element.height);
                }
                String label = element.getString((short) 155);
                String truncLabel = MediaUtil.truncateText(label, element.width - 2, Fonts.defaultFont(), Config2.getCharWidth());
                // The cast requires these types to be TlvNode instances; kind 3 adds the eye icon,
                // centred horizontally 11 pixels left of the element.
                if (((unnamed.TlvNode) element).kind == 3) {
                    if (eyeIcon == null) {
                        eyeIcon = MediaUtil.loadImageSafe("/eye.png");
                    }
                    g.drawImage(eyeIcon, element.x - 11, elemY + Fonts.defaultFont().getHeight() / 3, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
                }
                g.setColor(Fonts.colors[1]);
                g.drawString(truncLabel, element.x + 2, elemY + (element.height - Fonts.defaultFont().getHeight()) / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                break;
            }
            case 28675: {
                ByteArrayBuilder items = element.source.items;
                int idx = items.indexOf(element);
                int next = idx + 1;
                // sameRow is true when the next element's x is greater; it is passed as hasImg and
                // selects the icon frame.
                boolean sameRow = false;
                if (next < items.size()) {
                    Element nextEl = (Element) items.get(next);
                    sameRow = nextEl.x > element.x;
                }
                paintBookmarkWithCount(doc, element, sameRow, focused, true, g);
                break;
            }
            case 28676:
                paintBookmark(doc, element, focused, g);
                break;
            case 28677: {
                // Same clipping as the type 21 button: the field starts at x + spacing and ends no
                // later than marginTop - 2.
                int fldW = doc.marginTop - 2;
                int fldX = element.x + doc.spacing;
                int fldY = adjustY(doc, element.y, focused);
                int fldLen = element.width;
                if (fldX + fldLen > fldW) {
                    fldLen = fldW - fldX;
                }
                Draw.drawChoiceItem(element.getString((short) 155), focused, fldX, fldY, fldLen, element.height, Config2.accentColor, g);
                break;
            }
            case 28678:
                // Always uses the hasImg icon frame and shows no count.
                paintBookmarkWithCount(doc, element, true, focused, false, g);
                break;
        }
    }

    /**
     * Paints a text element, or each of its child text runs. The focused parameter becomes true
     * when the element is enabled, and directDraw carries the caller's focus and translation flag
     * (see adjustY). closed, drawable, underline and the element's index in header.items are
     * worked out once here and passed to paintTextElement for every run.
     */
    private void paintElementWithFlags(Element fe, javax.microedition.lcdui.Graphics g, FormNavigator doc, boolean focused, boolean directDraw) {
        if (fe.isEnabled() == true) {
            focused = true;
        }
        int temp = 0;
        boolean closed = false;
        boolean drawable = false;
        // closed is set when this element's key is found in variables (the visited links). The key
        // is id for a TlvNode, otherwise offset, as PageController.clearFocus stores it.
        if (doc.nameIndex != null && doc.nameIndex.size() > 0) {
            temp = fe.offset;
            if (fe instanceof TlvNode) {
                temp = fe.id;
            }
            Integer key = new Integer(temp);
            Object o = doc.nameIndex.get(key);
            if (o != null) {
                closed = true;
            }
        }

        // drawable is set only when doc.closed is on and this element is listed in
        // header.formItems.
        if (doc.closed && doc.header.formItems.size() > 0) {
            int fit = doc.header.formItems.indexOf(fe);
            if (fit != -1) {
                drawable = true;
            }
        }

        // 检查一次样式中的下划线
        boolean underline = false;
        // FLAG_BIT8 marks that style attribute 151 has been read, so the underline lookup runs
        // only while the flag is clear.
        if ((fe.flags & Element.FLAG_BIT8) != Element.FLAG_BIT8) {
            String style = fe.getString((short) 151);
            if (style != null) {
                underline = style.indexOf("underline") >= 0;
            }
            fe.flags |= Element.FLAG_BIT8;
        }

        // 获取一下元素在文档的index
        int items = doc.header.items.indexOf(fe);

        // A leaf element is drawn as a single run with run index 0.
        if (fe.children == null) {
            // FLAG_BIT4 caches "has text" and is never cleared here, so readString(155, true) is
            // only repeated until text is found.
            if ((fe.flags & Element.FLAG_BIT4) != Element.FLAG_BIT4) {
                String t = fe.readString((short) 155, true);
                if (t != null) {
                    fe.flags |= Element.FLAG_BIT4;
                }
            }
            // 显示文本节点
            if ((fe.flags & Element.FLAG_BIT4) == Element.FLAG_BIT4) {
                paintTextElement(g, doc, fe, focused, closed, directDraw, underline, drawable, items, 0);
            }
        } else {
            // A child's position is its run index, the sub-part number that search results and the
            // selection refer to.
            int childrenLen = fe.children.length;
            for (int i = 0; i < childrenLen; i++) {
                Element ce = fe.children[i];

                // 标记含有文本的子节点
                if ((ce.flags & Element.FLAG_BIT4) != Element.FLAG_BIT4) {
                    String t = ce.readString((short) 155, true);
                    if (t != null) {
                        ce.flags |= Element.FLAG_BIT4;
                    }
                }

                if ((ce.flags & Element.FLAG_BIT4) == Element.FLAG_BIT4) {
                    boolean visible;
                    // Unbuffered or translated passes test against the viewport in page
                    // coordinates; the buffered pass tests the buffer with scrollY applied, as
                    // paintItems does.
                    if (!bufferEnabled || directDraw) {
                        visible = ce.y < -doc.scrollY + doc.viewportHeight
                                && ce.y + ce.height > -doc.scrollY
                                && ce.x < -doc.spacing + doc.marginTop
                                && ce.x + ce.width > -doc.spacing;
                    } else {
                        visible = buffer.isVisible(ce.x, ce.y + doc.scrollY, ce.width, ce.height);
                    }
                    if (visible) {
                        paintTextElement(g, doc, ce, focused, closed, directDraw, underline, drawable, items, i);
                    }
                }
            }
        }
    }

    /**
     * Draws one text run in three layers: search-match backgrounds, then either the caret
     * selection or the marked match, or else plain text. items is the element's item index and i
     * is its run index; positions in searchMatches and on doc are triples of item, run and
     * character offset.
     */
    private void paintTextElement(javax.microedition.lcdui.Graphics g, FormNavigator doc, Element ce, boolean focused, boolean closed, boolean directDraw, boolean underline, boolean drawable, int items, int i) {
        String text = null;
        // The text is read from attribute 155 once and cached in userData; a null text draws
        // nothing.
        if (ce.userData == null) {
            text = null;
        } else {
            text = (String) ce.userData.get();
        }
        if (text == null) {
            text = ce.getString((short) 155);
            ce.setUserData(text);
        }
        if (text == null) {
            return;
        }

        int elemY = adjustY(doc, ce.y, directDraw);
        int elemC = ce.getInt((short) 7);
        int color = painter.resolveColor(elemC, focused, closed, drawable, painter.isEnabled(), directDraw, directDraw);
        int oldColor = 0;

        // Each entry of searchMatches is an int[6]: start item, run and char, then end item, run
        // and char. Only matches whose start item is this element's item are painted here, and the
        // match equal to doc's match range gets activeMatchColor.
        Vector sr = PageController.searchMatches;
        if (sr != null) {
            int len = sr.size();
            if (len > 0) {
                for (int iSearch = 0; iSearch < len; iSearch++) {
                    int[] result = (int[]) sr.elementAt(iSearch);
                    if (items == result[0]) {
                        if (result[0] == doc.matchStartItem && result[1] == doc.matchStartSub && result[2] == doc.matchStartChar && result[3] == doc.matchEndItem && result[4] == doc.matchEndSub && result[5] == doc.matchEndChar) {
                            oldColor = painter.activeMatchColor();
                        } else {
                            oldColor = painter.matchColor();
                        }
                        // Runs before the start run, and runs after the end run when the match
                        // ends in this item, get no highlight.
                        if (i < result[1]) {
                            continue;
                        }
                        if (items == result[3] && i > result[4]) {
                            continue;
                        }
                        int ssi = -1;
                        int sei = -1;
                        javax.microedition.lcdui.Font font = Config2.getFont(doc.fontSize);
                        // Only the start run is cut at result[2] and only the end run at
                        // result[5]; runs in between are highlighted whole. result[2] must lie
                        // within the text, since substring receives it as is. E.g. for text "hello
                        // world" with ssi 6 and sei 11, the box starts at the width of "hello "
                        // and is as wide as "world".
                        if (items == result[0] && i == result[1]) {
                            ssi = result[2];
                        }
                        if (items == result[3] && i == result[4]) {
                            sei = result[5];
                        }
                        if (ssi == -1) {
                            ssi = 0;
                        }
                        if (sei == -1) {
                            sei = text.length();
                        }
                        if (sei > text.length()) {
                            sei = text.length();
                        }
                        int offset = font.stringWidth(text.substring(0, ssi));
                        int sx = ce.x + offset;
                        int sw = font.stringWidth(text.substring(ssi, sei));
                        g.setColor(oldColor);
                        g.fillRect(sx, elemY, sw, ce.height);
                    }
                }
            }
        }

        // 查找一下是选择
        int selectionStartItem = -1;
        int selectionStartSub = -1;
        int selectionStartChar = -1;
        int selectionEndItem = -1;
        int selectionEndSub = -1;
        int selectionEndChar = -1;
        boolean isSelection = false;
        boolean isMarker = false;
        // An active caret selection, with anchor and caret both set, takes precedence over the
        // marked match range; the item index must fall between the start and end items inclusive.
        if (doc.anchorItem >= 0 && doc.caretItem >= 0 && items >= doc.anchorItem && items <= doc.caretItem) {
            selectionStartItem = doc.anchorItem;
            selectionStartSub = doc.anchorPart;
            selectionStartChar = doc.anchorChar;
            selectionEndItem = doc.caretItem;
            selectionEndSub = doc.caretSub;
            selectionEndChar = doc.caretChar;
            isSelection = true;
        } else {
            // 查找标记范围
            if (doc.matchStartItem >= 0 && doc.matchEndItem >= 0 && items >= doc.matchStartItem && items <= doc.matchEndItem) {
                selectionStartItem = doc.matchStartItem;
                selectionStartSub = doc.matchStartSub;
                selectionStartChar = doc.matchStartChar;
                selectionEndItem = doc.matchEndItem;
                selectionEndSub = doc.matchEndSub;
                selectionEndChar = doc.matchEndChar;
                isMarker = true;
            }
        }

        if (isSelection || isMarker) {
            int selectedTextColor;
            int selectionColor;
            // A selection gets a filled background and selectionTextColor text. A marked match
            // only recolours its text with linkColor; its selectionColor is the normal colour and
            // is never filled.
            if (isSelection) {
                selectedTextColor = painter.selectionTextColor();
                selectionColor = painter.selectionColor();
            } else {
                selectedTextColor = painter.linkColor();
                selectionColor = color;
            }
            // Runs of the first or last item that lie outside the range are drawn plainly; the
            // remaining runs are cut at the character offsets.
            if (items == selectionStartItem && i < selectionStartSub) {
                g.setColor(color);
                drawTextLine(g, text, ce.x, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
            } else if (items == selectionEndItem && i > selectionEndSub) {
                g.setColor(color);
                drawTextLine(g, text, ce.x, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
            } else {
                int ssi = -1;
                int sei = -1;
                javax.microedition.lcdui.Font font = Config2.getFont(doc.fontSize);
                if (items == selectionStartItem && i == selectionStartSub) {
                    ssi = selectionStartChar;
                }
                if (items == selectionEndItem && i == selectionEndSub) {
                    sei = selectionEndChar;
                }
                if (ssi == -1) {
                    ssi = 0;
                }
                if (sei == -1) {
                    sei = text.length();
                }
                // 画左边没有选择的内容
                if (ssi > 0) {
                    // The unselected left and right parts are drawn first in the normal colour,
                    // and the right part is placed at the width of the text up to sei.
                    g.setColor(color);
                    drawTextLine(g, text.substring(0, ssi), ce.x, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
                }
                // 画右边没有选择的内容
                if (sei < text.length()) {
                    int offset = font.stringWidth(text.substring(0, sei));
                    g.setColor(color);
                    drawTextLine(g, text.substring(sei, text.length()), ce.x + offset, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
                }
                // sei is clamped only here, after the right-part check, so an end offset past the
                // text simply leaves no right part.
                if (sei > text.length()) {
                    sei = text.length();
                }
                int offset = font.stringWidth(text.substring(0, ssi));
                int sx = ce.x + offset;
                int sw = font.stringWidth(text.substring(ssi, sei));
                if (isSelection) {
                    g.setColor(selectionColor);
                    g.fillRect(sx, elemY, sw, ce.height);
                }
                g.setColor(selectedTextColor);
                drawTextLine(g, text.substring(ssi, sei), sx, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
            }
        } else {
            g.setColor(color);
            drawTextLine(g, text, ce.x, elemY, ce.width, ce.height, underline, directDraw, drawable, doc.fontSize);
        }
    }

    /**
     * Turns a page y into a buffer y by adding scrollY, but only in buffered mode and when
     * directDraw is false. E.g. y 500 with scrollY -300 gives 200. Direct drawing and the focus
     * overlay translate the Graphics by scrollY instead, so they get y unchanged.
     */
    private int adjustY(FormNavigator doc, int elemY, boolean directDraw) {
        if (directDraw || !bufferEnabled) {
            return elemY;
        }
        return elemY + ((doc != null) ? doc.scrollY : 0);
    }

    /**
     * scrollY is added to the getCursorBounds positions because g is not translated here, and the
     * third value is passed on to drawCaret unchanged. With an anchor, both ends are drawn: the
     * caret end with false and the anchor end with true. Without one, the caret alone is drawn
     * with true.
     */
    private void paintCaretAndSelection(javax.microedition.lcdui.Graphics g, FormNavigator doc) {
        if (doc.caretItem >= 0) {
            int[] caret = doc.getCursorBounds(doc.caretItem, doc.caretSub, doc.caretChar);
            if (doc.anchorItem >= 0) {
                painter.drawCaret(g, caret[0], caret[1] + doc.scrollY, caret[2], false);
                int[] start = doc.getCursorBounds(doc.anchorItem, doc.anchorPart, doc.anchorChar);
                painter.drawCaret(g, start[0], start[1] + doc.scrollY, start[2], true);
            } else {
                painter.drawCaret(g, caret[0], caret[1] + doc.scrollY, caret[2], true);
            }
        }
    }

    /**
     * Buffered-mode counterpart of the inline focus drawing in paintDirectDraw. It runs only with
     * no active caret, an enabled painter and a focus item, and only when the focus item overlaps
     * the viewport. It reuses doc.viewRect as scratch, overwriting what paintItems left there.
     */
    private void paintFocusOverlay(javax.microedition.lcdui.Graphics g, FormNavigator doc) {
        boolean softkeyPaint = painter.isEnabled();
        if (doc == null || doc.caretItem >= 0 || softkeyPaint == false || doc.focusItem == null) {
            return;
        }
        Element fe = doc.focusItem;
        Rect eBounds = doc.viewRect;
        fe.fillBounds(eBounds);
        int elemY = eBounds.y;
        boolean visible = elemY < -doc.scrollY + doc.viewportHeight
                && elemY + eBounds.height > -doc.scrollY
                && eBounds.x < -doc.spacing + doc.marginTop
                && eBounds.x + eBounds.width > -doc.spacing;
        if (visible) {
            javax.microedition.lcdui.Font old_font = g.getFont();
            int old_color = g.getColor();
            g.setFont(Config2.getFont(doc.fontSize));
            int scrollY = doc.scrollY;
            // Translating g lets the element be drawn in page coordinates, and adjustY leaves y
            // alone because focused is true.
            g.translate(0, scrollY);
            paintElement(doc.focusItem, g, doc, true);
            g.translate(0, -scrollY);
            g.setColor(old_color);
            g.setFont(old_font);
        }
    }

    /**
     * Guarded because buffer is null whenever buffering is off.
     */
    private void clearBuffer() {
        if (bufferEnabled) {
            buffer.clear();
        }
    }

    /**
     * An unchanged size is ignored, so repeated calls do not reset the buffer; a real change
     * resets it to the new size at the origin.
     */
    public final void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (bufferEnabled) {
                buffer.reset(0, 0, this.width, this.height);
            }
        }
    }

    /**
     * Centres the text vertically with lineY = y + (height - textHeight) / 2, then subtracts
     * Config2.textOffset to place the glyphs. E.g. height 20 and textHeight 14 give lineY = y + 3.
     * With directDraw, the whole run box is first filled with the painter's shade colour and the
     * caller's text colour is put back. The underline spans the full width argument at lineY +
     * textHeight.
     */
    private void drawTextLine(javax.microedition.lcdui.Graphics g, String text, int x, int y, int width, int height, boolean underline, boolean directDraw, boolean windowless, byte fontSize) {
        int ascent = -Config2.textOffset(fontSize);
        byte textHeight = Config2.getFontHeight((int) fontSize);
        int lineY = y + (height - textHeight) / 2;
        int previousColor = g.getColor();
        if (directDraw) {
            int backgroundColor = painter.shadeColor(true, windowless, true, true);
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        g.setColor(previousColor);
        g.drawString(text, x, lineY + ascent, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        if (underline) {
            g.drawLine(x, lineY + textHeight, x + width - 1, lineY + textHeight);
        }
    }

    /**
     * Draws a TextMessage2 according to its kind; both g and input must be non-null. Kinds 9 and 6
     * draw nothing, as does any kind without a case. Each field starts at x + spacing, and its
     * length is clipped so it ends by marginTop - 2.
     */
    private void paintInput(FormNavigator doc, javax.microedition.lcdui.Graphics g, TextMessage2 input, boolean isFocused) {
        if (g == null || input == null) {
            throw new NullPointerException();
        }
        byte kind = input.kind;
        if (kind == 9) {
            return;
        }
        int wid = doc.marginTop - 2;
        int foc = input.x + doc.spacing;
        int elemY = adjustY(doc, input.y, isFocused);
        int fldX = foc;
        int fldY = elemY;
        int fldLen = input.width;
        if (fldX + fldLen > wid) {
            fldLen = wid - fldX;
        }
        switch (kind) {
            case 0: {
                String t = input.text;
                if (t == null) {
                    t = "";
                }
                String label4 = input.getString((short) 215);
                javax.microedition.lcdui.Font font = g.getFont();
                boolean focused = isFocused;
                Draw.drawField(t, label4, font, fldX, fldY, fldLen, input.height, input.cursor, focused, focused, false, input.editing, g);
            }
            break;
            // Each character is replaced by '*', keeping the text length so input.cursor still
            // indexes the masked text.
            case 1: {
                String t = input.text;
                if (input.text != null) {
                    StringBuffer tsb = new StringBuffer(input.text);
                    for (int i = 0; i < input.text.length(); i++) {
                        tsb.setCharAt(i, '*');
                    }
                    t = tsb.toString();
                }
                if (t == null) {
                    t = "";
                }
                String label3 = input.getString((short) 215);
                javax.microedition.lcdui.Font font = g.getFont();
                boolean focused = isFocused;
                Draw.drawField(t, label3, font, fldX, fldY, fldLen, input.height, input.cursor, focused, focused, false, input.editing, g);
            }
            break;
            case 2: {
                String t = input.text;
                if (t == null) {
                    t = "";
                }
                String label2 = "浏览...";
                // A fixed button follows the text box: btnW is the label width plus 8, and the box
                // gets fldLen - btnW - 4. E.g. fldLen 200 and a label 40 wide give btnW 48 and
                // txtW 148, with the button starting at x + spacing + 152.
                int btnW = g.getFont().stringWidth(label2) + 4 + 4;
                int txtW = fldLen - btnW - 2 - 2;
                javax.microedition.lcdui.Font font = g.getFont();
                int sx = input.x + doc.spacing;
                boolean atBottom = isFocused && painter.isEnabled();
                // The text part is always drawn unfocused with cursor 0; focus shows only on the
                // button.
                Draw.drawField(t, input.getString((short) 215), font, fldX, fldY, txtW, input.height, 0, false, false, false, input.editing, g);
                Draw.drawButton(atBottom, sx + 4 + txtW, elemY, btnW, input.height, label2, g);
                break;
            }

            case 5:
            case 7: {
                String label = input.text;
                if (label == null || label.length() <= 0) {
                    label = "确认";
                }
                Draw.drawButton(isFocused && painter.isEnabled(), fldX, fldY, fldLen, input.height, label, g);
            }
            break;
            case 6:
                break;
            case 8: {
                String label = input.text;
                if (label == null || label.length() <= 0) {
                    label = "清空";
                }
                Draw.drawButton(isFocused && painter.isEnabled(), fldX, fldY, fldLen, input.height, label, g);
            }
            break;
            case 3: {
                // Checkboxes and radios force the input to 16×16 on every paint, and the size
                // stays on the element.
                input.height = 16;
                input.width = 16;

                painter.drawCheckbox(isFocused, input.checked, fldX, fldY, g);
            }
            break;
            case 4: {
                input.height = 16;
                input.width = 16;

                ProgressDialog p = painter;
                boolean checked = input.checked;
                boolean focused = isFocused;
                boolean selected = checked;
                int x = fldX;
                int y = fldY;

                // The radio image is loaded once into painter.radioIcon; the unselected frame is
                // cut at source x 0 and the selected frame at x 16. If loading fails, nothing is
                // drawn.
                if (p.radioIcon == null) {
                    p.radioIcon = MediaUtil.loadImageSafe("/option_0.png");
                }
                if (p.radioIcon != null) {
                    if (selected) {
                        Draw.drawIcon(p.radioIcon, x, y, 16, 0, 16, 16, g);
                    } else {
                        Draw.drawIcon(p.radioIcon, x, y, 0, 0, 16, 16, g);
                    }
                    if (focused) {
                        Draw.drawFocusRect(x, y, 16, 16, g);
                    }
                }
            }
            break;
            case 10:
            case 11: {
                int borderSpacing = 4;
                // An unfocused kind 11 gets a search box drawn behind it, spanning from spacing
                // across marginTop, starting 5 pixels above the field and 8 pixels taller than the
                // input.
                if (kind == 11 && !isFocused) {
                    painter.drawSearchBox(doc.spacing, fldY - borderSpacing - 1, doc.marginTop, 8 + input.height, g);
                }
                // Kinds 11 and 10 differ only in the placeholder text; the field is 2 pixels
                // narrower and 2 pixels shorter than the input.
                if (kind == 11) {
                    String searchText = "搜索";
                    ProgressDialog progressDialog = painter;
                    int fieldHeight = input.height - 2;
                    progressDialog.drawInput(searchText, fldX, fldY, fldLen - 2, fieldHeight, isFocused && painter.isEnabled(), g, Config2.getFontHeight((int) doc.fontSize));
                } else if (kind == 10) {
                    String searchText = "输入网址";
                    ProgressDialog progressDialog = painter;
                    int fieldHeight = input.height - 2;
                    progressDialog.drawInput(searchText, fldX, fldY, fldLen - 2, fieldHeight, isFocused && painter.isEnabled(), g, Config2.getFontHeight((int) doc.fontSize));
                }
            }
            break;
            case 12: {
                String t = input.text;
                if (t == null) {
                    t = "";
                }
                // Attribute 138 gives the row count, defaulting to 1 when unset or not positive,
                // so the division below never divides by zero. extra is the spare height per row:
                // height 60, 3 rows and a 16-pixel font give 4.
                int rows = input.getInt((short) 138);
                if (rows == Integer.MIN_VALUE || rows <= 0) {
                    rows = 1;
                }
                int extra = input.height / rows - g.getFont().getHeight();
                // The text is wrapped with the document font to fldLen - 2, and the row count is
                // passed to wrapText.
                Vector lines = MediaUtil.wrapText(t, Config2.getFont(doc.fontSize), fldLen - 2, rows);
                javax.microedition.lcdui.Font font = g.getFont();
                int fieldHeight = input.height;
                input.isEnabled();
                painter.drawWrapped(lines, font, fldX, fldY, fldLen, fieldHeight, extra, g);
                if (isFocused && painter.isEnabled()) {
                    Draw.drawFocusRect(fldX, fldY, fldLen, input.height, g);
                }
            }
            break;
            case 14: {
                // A single cell: the interior is filled, a frame is drawn, then the text is
                // centred horizontally.
                g.setColor(Fonts.colors[0]);
                g.fillRect(fldX + 1, fldY + 1, input.width - 2, input.height - 2);

                g.setColor(Fonts.colors[10]);
                Draw.drawFrame(fldX, fldY, input.width, input.height, g);

                g.setColor(Fonts.colors[13]);
                String t = input.text;
                if (t == null) {
                    t = "";
                }
                if (isFocused) {
                    if (t.equals(" ")) {
                        g.drawLine(fldX + input.width / 2, fldY + 2,
                                fldX + (input.width / 2), (fldY + input.height - 2));
                    } else {
                        g.drawString(t, fldX + input.width / 2,
                                fldY, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
                        g.drawLine(fldX + input.width - 4, fldY + 2,
                                fldX + (input.width - 4), (fldY + input.height - 2));
                    }
                } else {
                    g.drawString(t, fldX + input.width / 2,
                            fldY, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
                }

                if (isFocused) {
                    Draw.drawFocusRect(fldX, fldY, input.width, input.height, g);
                }
            }
            break;
        }
    }

    /**
     * Skipped in dark mode. FLAG_BIT1 records that an element had no positive border width, so
     * later paints skip the attribute lookups; it is never cleared here. Attribute 205 gives a
     * uniform width, drawn as that many nested one-pixel frames in colour 206. Otherwise 213, 207,
     * 209 and 211 give the left, top, right and bottom strip widths, each with its colour in the
     * next attribute number.
     */
    private void paintBorder(Element elem, FormNavigator doc, boolean isFocused, javax.microedition.lcdui.Graphics g) {
        if (painter.darkMode) {
            return;
        }
        if ((elem.flags & Element.FLAG_BIT1) == Element.FLAG_BIT1) {
            return;
        }
        boolean painted = false;
        int elemC;
        int elemY = adjustY(doc, elem.y, isFocused);
        if ((elemC = elem.getInt((short) 205)) > 0) {
            painted = true;
            int color = elem.getInt((short) 206);
            g.setColor(MediaUtil.scaleColor(color, Config2.shadeLevel));
            // E.g. width 3 draws frames inset by 0, 1 and 2 pixels, each one 2 pixels smaller in
            // both dimensions.
            for (int i = 0; i < elemC; i++) {
                Draw.drawFrame(elem.x + i, elemY + i, elem.width - i * 2, elem.height - i * 2, g);
            }
        } else {
            if ((elemC = elem.getInt((short) 213)) > 0) {
                painted = true;
                g.setColor(MediaUtil.scaleColor(elem.getInt((short) 214), Config2.shadeLevel));
                g.fillRect(elem.x, elemY, elemC, elem.height);
            }
            if ((elemC = elem.getInt((short) 207)) > 0) {
                painted = true;
                g.setColor(MediaUtil.scaleColor(elem.getInt((short) 208), Config2.shadeLevel));
                g.fillRect(elem.x, elemY, elem.width, elemC);
            }
            if ((elemC = elem.getInt((short) 209)) > 0) {
                painted = true;
                g.setColor(MediaUtil.scaleColor(elem.getInt((short) 210), Config2.shadeLevel));
                g.fillRect(elem.x + elem.width - elemC, elemY, elemC, elem.height);
            }
            if ((elemC = elem.getInt((short) 211)) > 0) {
                painted = true;
                g.setColor(MediaUtil.scaleColor(elem.getInt((short) 212), Config2.shadeLevel));
                g.fillRect(elem.x, elemY + elem.height - elemC, elem.width, elemC);
            }
        }
        if (!painted) {
            elem.flags |= Element.FLAG_BIT1; // 没有边框属性
        }
    }

    /**
     * Draws a choice group's popup list below the group when shouldUpdate is true, otherwise above
     * it, and stores the popup rect in cg.popupRect. Each row is the font height plus the
     * painter's line height, the box is displayCount rows plus 4 pixels high, and its width is
     * clipped to end at marginTop - 2.
     */
    private void paintOptions(FormNavigator f, javax.microedition.lcdui.Graphics g, ChoiceGroup2 cg, boolean shouldUpdate, int displayCount) {
        if (g == null || cg == null) {
            throw new NullPointerException();
        }
        Rect bg = new Rect();
        bg.x = cg.x + f.spacing;
        bg.width = cg.width;
        short uTop = (short) (g.getFont().getHeight() + painter.lineHeight());
        if (shouldUpdate) {
            bg.y = (short) (cg.y + cg.height);
            bg.height = displayCount * uTop + 4;
        } else {
            bg.height = displayCount * uTop + 4;
            bg.y = cg.y - bg.height;
        }
        int maxWidth = f.marginTop - 2;
        if (bg.x + bg.width > maxWidth) {
            bg.width = maxWidth - bg.x;
        }
        painter.drawOptionBox(bg.x, bg.y, bg.width, bg.height, g);
        cg.popupRect = bg;
        int firstIndex = cg.topIndex;
        int groupDepth = 0;
        // 纵向居中选项内容
        int shownCount = Math.min(cg.options.size(), displayCount);
        // When there are fewer options than rows, the rows are centred vertically. E.g.
        // displayCount 5, 3 options and a row height of 20 give a box of 104 and vcenter (104 -
        // 60) / 2 = 22.
        int vcenter = (bg.height - (uTop * shownCount)) / 2;
        // Rows start at cg.topIndex and stop after displayCount rows or at the end of the list.
        for (int i = firstIndex; i < firstIndex + displayCount; i++) {
            if (i > cg.options.size() - 1) {
                break;
            }
            Object item = cg.options.elementAt(i);
            if (item instanceof ChoiceOption) {
                ChoiceOption option = (ChoiceOption) item;
                String text = MediaUtil.truncateText(option.text, bg.width - 4 - 2, g.getFont(), Config2.getFontHeight((int) f.fontSize));
                if (text != null && text.length() > 0) {
                    char[] title = text.toCharArray();
                    short uCharTop = (short) (bg.y + (uTop * (i - firstIndex)) + vcenter);
                    int xpos = bg.x + 2;
                    // groupDepth is set to a group's level when its label is reached and drops by
                    // one per option, so a level-n group indents the next n options by 10 pixels.
                    if (groupDepth > 0) {
                        xpos += 10;
                    }
                    if (cg.colored) {
                        // Coloured groups pass the option's style; plain groups draw with a width
                        // 4 pixels narrower.
                        painter.drawChoice(title, option.style, (cg.selectedIndex == i), xpos, uCharTop, bg.width - 4 - 2, uTop, painter.lineHeight(), g);
                    } else {
                        painter.drawChoicePlain(title, (cg.selectedIndex == i), xpos, uCharTop, bg.width - 4 - 2 - 4, uTop, g);
                    }
                }
                groupDepth--;
            } else if (item instanceof OptionGroup) {
                OptionGroup label = (OptionGroup) item;
                groupDepth = label.level;
                char[] title = label.name == null ? null : label.name.toCharArray();
                // A selectedIndex of 0 is moved to 1 whenever a group label falls in the visible
                // rows, and the change persists on cg.
                if (cg.selectedIndex == 0) {
                    cg.selectedIndex++;
                }
                if (title != null && title.length > 0) {
                    short uCharTop = (short) (bg.y + (uTop * (i - firstIndex)) + vcenter);
                    javax.microedition.lcdui.Font oldfont = g.getFont();
                    // Group labels use the system face in italic at the current size, unindented
                    // and never marked selected; the previous font is restored afterwards.
                    g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_ITALIC, oldfont.getSize()));
                    painter.drawChoicePlain(title, false, bg.x + 2, uCharTop, bg.width - 4 - 2 - 4, uTop, g);
                    g.setFont(oldfont);
                }
            }
        }
        // A scrollbar appears only when there are more options than rows, measured in pixels: an
        // offset of topIndex × row height out of count × row height.
        if (displayCount < cg.options.size()) {
            int totalOffset = firstIndex * uTop;
            int totalHeight = cg.options.size() * uTop;
            int scrollX = bg.x + bg.width - 1;
            int scrollY = bg.y + 1;
            int scrollHeight = bg.height - 1;

            Draw.drawScrollbar(totalOffset, totalHeight, scrollX, scrollY, scrollHeight, g);
        }
    }

    /**
     * Moves the ring buffer by yoffset pixels instead of redrawing it, so only the strip that
     * scrolls into view becomes dirty. Unbuffered mode ignores the call, and a scroll of a full
     * view or buffer height or more clears the buffer instead.
     */
    public final void scrollBy(int yoffset) {
        if (!bufferEnabled) {
            return;
        }
        if (Math.abs(yoffset) >= height) {
            clearBuffer();
        } else {
            ScrollBuffer scrollBuf = buffer;
            if (yoffset != 0) {
                if (Math.abs(yoffset) >= scrollBuf.height) {
                    scrollBuf.clear();
                    return;
                }
                // 环形缓冲：移动起始偏移，并把新露出的区域并入脏区
                scrollBuf.offset = (scrollBuf.offset + yoffset + scrollBuf.height) % scrollBuf.height;
                // The offset was advanced modulo the height, with height added first so a negative
                // yoffset stays non-negative: height 100, offset 10 and yoffset -30 give 80. A
                // positive yoffset exposes the bottom yoffset rows, starting at height - yoffset;
                // a negative one exposes the top |yoffset| rows. That strip goes into scrollRect.
                int exposedY = yoffset > 0 ? scrollBuf.height - yoffset : 0;
                scrollBuf.viewRect.set(scrollBuf.x, scrollBuf.y, scrollBuf.width, scrollBuf.height);
                scrollBuf.scrollRect.set(0, exposedY, scrollBuf.width, Math.abs(yoffset));
                scrollBuf.dirty = MediaUtil.intersectClip(scrollBuf.dirty, scrollBuf.scrollRect, scrollBuf.viewRect, scrollBuf.tempRect);
            }
        }
    }

    /**
     * The buffer is static, so enabling creates one only when none exists, sized from this
     * instance's current width and height; an existing buffer is kept as it is. Disabling drops it
     * for every PageView.
     */
    public final void setBufferEnabled(boolean enabled) {
        this.bufferEnabled = enabled;
        if (enabled) {
            if (PageView.buffer == null) {
                buffer = new ScrollBuffer();
                buffer.reset(0, 0, width, height);
            }
        } else {
            buffer = null;
        }
    }

    /**
     * In buffered mode, merges r into the dirty region, bounded by the buffer's rect, so the next
     * paint redraws it; does nothing when there is no buffer.
     */
    public final void applyRect(Rect r) {
        if (PageView.buffer != null) {
            ScrollBuffer scrollBuf = buffer;
            scrollBuf.viewRect.set(scrollBuf.x, scrollBuf.y, scrollBuf.width, scrollBuf.height);
            scrollBuf.dirty = MediaUtil.intersectClip(scrollBuf.dirty, r, scrollBuf.viewRect, scrollBuf.tempRect);
        }
    }

    public final boolean isBufferEnabled() {
        return bufferEnabled;
    }

    /**
     * Draws a bookmark row: an optional focus background, then a 14×14 icon frame cut at source x
     * 28 when hasImg is set or x 14 otherwise, then the label. With hasChild and a non-negative
     * attribute 226, the count is appended in brackets, e.g. "(5)". The label is truncated to fit,
     * with the count, in the width left after an icon space of a third of the icon image width.
     */
    private void paintBookmarkWithCount(FormNavigator doc, Element fe, boolean hasImg, boolean focused, boolean hasChild, javax.microedition.lcdui.Graphics g) {
        if (bookmarkIcon == null) {
            bookmarkIcon = MediaUtil.loadImageSafe("/bookmark.png");
        }

        int elemY = adjustY(doc, fe.y, focused);

        // 绘制焦点高亮背景
        if (focused) {
            g.setColor(Fonts.colors[26]);
            g.fillRect(fe.x, elemY, fe.width, fe.height);
        }

        if (hasImg) {
            Draw.drawIcon(bookmarkIcon, fe.x, elemY + (fe.height - bookmarkIcon.getHeight()) / 2, 28, 0, 14, 14, g);
        } else {
            Draw.drawIcon(bookmarkIcon, fe.x, elemY + (fe.height - bookmarkIcon.getHeight()) / 2, 14, 0, 14, 14, g);
        }

        int count = fe.getInt((short) 226);
        String countStr = "";
        if (count >= 0 && hasChild) {
            countStr = "(" + count + ")";
        }
        javax.microedition.lcdui.Font font = Fonts.defaultFont();
        int countWidth = font.stringWidth(countStr);

        // 截断书签文本以适应空间
        String shortText = MediaUtil.truncateText(fe.getString((short) 155),
                fe.width - bookmarkIcon.getWidth() / 3 - countWidth,
                Fonts.defaultFont(),
                Config2.getCharWidth());
        // 绘制文字
        shortText = shortText + countStr;
        g.setColor(Fonts.colors[1]);
        g.drawString(shortText, fe.x + bookmarkIcon.getWidth() / 3,
                elemY + (fe.height - Fonts.defaultFont().getHeight()) / 2,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Single-icon variant of paintBookmarkWithCount: it always uses the frame at source x 0 and
     * shows no count.
     */
    private void paintBookmark(FormNavigator doc, Element fe, boolean focused, javax.microedition.lcdui.Graphics g) {
        if (bookmarkIcon == null) {
            bookmarkIcon = MediaUtil.loadImageSafe("/bookmark.png");
        }

        int elemY = adjustY(doc, fe.y, focused);

        // 绘制焦点高亮背景
        if (focused) {
            g.setColor(Fonts.colors[26]);
            g.fillRect(fe.x, elemY, fe.width, fe.height);
        }

        Draw.drawIcon(bookmarkIcon, fe.x, elemY + (fe.height - bookmarkIcon.getHeight()) / 2, 0, 0, 14, 14, g);

        // 截断书签文本以适应空间
        String shortText = MediaUtil.truncateText(fe.getString((short) 155),
                fe.width - bookmarkIcon.getWidth() / 3,
                Fonts.defaultFont(),
                Config2.getCharWidth());
        // 绘制文字
        g.setColor(Fonts.colors[1]);
        g.drawString(shortText, fe.x + bookmarkIcon.getWidth() / 3,
                elemY + (fe.height - Fonts.defaultFont().getHeight()) / 2,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }
}
