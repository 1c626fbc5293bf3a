package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeypadTextField extends Widget {
    private char[] symbols = {' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':',
        ';', '/', '(', ')', '+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[',
        ']', '{', '}', '<', '>', '|', '`', '$'};
    private static int gridMargin = 4;
    private static final int cellSize = Fonts.keypadFont.getHeight() + 4;
    private int rows;
    private int columns;
    private int selected = 1;
    private Rect gridBounds = new Rect();
    private boolean dragging;
    public boolean finished;
    private Rect keypadBounds;
    private static char[][] multiTapChars = new char[][]{
        {'+', '=', '*', '#', '%', '"', '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', '|', '`', '$', '0'},
        {'.', ' ', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}};
    private static int paddingX = 3;
    private static int paddingY = 2;
    private GameCanvas keys;
    private Font font = Fonts.defaultFont();
    private int lineHeight = font.getHeight();
    private int maxLength;
    private StringBuffer text;
    private String displayText;
    public static int cursor;
    private int inputMode;
    private int caseMode;
    private int textWidth;
    private int cursorOffset;
    private Rect savedClip = new Rect();
    private boolean focused;
    private int scrollOffset;
    private static int blinkPeriod;
    private static int blinkTicks;
    private int lastKey = -1;
    private int multiTapIndex;
    private char pendingChar = '\u0000';
    private int pendingCharWidth;
    private boolean pendingEdit;
    private boolean directTyping;
    public KeypadTextField(String text, int maxLength, int inputMode) {
        this.keys = GameCanvas.getInstance();
        blinkPeriod = 300 / keys.getRepeatDelay();
        this.bounds = new Rect(keys.getScreenBounds());

        Rect topMost = this.bounds;
        this.bounds.y = 0;
        topMost.x = 0;

        this.keypadBounds = new Rect(keys.getScreenBounds());
        this.keypadBounds.x = 0;
        this.keypadBounds.y = this.keys.getScreenBounds().height / 2;
        this.onBoundsChanged();
        this.text = new StringBuffer(text);
        cursor = this.text.length();
        this.maxLength = maxLength;
        this.bounds.width = this.font.stringWidth(text) + (paddingX << 1);
        this.bounds.height = this.font.getHeight() + (paddingY << 1);
        this.inputMode = inputMode;
        this.caseMode = 1;
        this.updateDisplay();
    }

    public final void onBoundsChanged() {
        this.columns = (this.keypadBounds.width - 8) / cellSize;

        this.rows = this.symbols.length / this.columns + (this.symbols.length % this.columns > 0
                ? 1 : 0);
        gridMargin = (this.keypadBounds.width - cellSize * this.columns) / 2;

        int boundsSize = 2 * gridMargin + this.rows * cellSize + 24;
        this.keypadBounds.y = this.keypadBounds.height - boundsSize;
        this.keypadBounds.height = boundsSize;
        this.gridBounds = new Rect(this.keypadBounds.x + gridMargin,
                this.keypadBounds.y + gridMargin, this.columns * cellSize,
                (this.symbols.length + this.columns - 1) / this.columns * cellSize);
    }

    public final void setDirectTyping(boolean directTyping) {
        this.directTyping = directTyping;
    }

    public final void setBounds(int x, int y, int width) {
        this.bounds.x = x;
        this.bounds.y = y;
        this.bounds.width = width;
    }

    public final void setFont(Font font) {
        this.font = font;
        this.bounds.height = this.font.getHeight() + (paddingY << 1);
        this.lineHeight = this.font.getHeight();
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    public final int getLength() {
        return this.text.length();
    }

    public final String getText() {
        return this.text.toString();
    }

    public final int getCaseMode() {
        return this.caseMode;
    }

    public final void setText(String text) {
        this.commitPending();
        this.scrollOffset = 0;
        if (text == null) {
            text = "";
        }

        if (this.inputMode == 0) {
            try {
                if (!text.equals("")) {
                    Long.parseLong(text);
                }
            } catch (Exception e) {
                return;
            }
        }

        this.text = new StringBuffer(text);
        if (this.text.length() > this.maxLength) {
            this.text.setLength(this.maxLength);
        }

        cursor = this.text.length();
        this.updateDisplay();
    }

    public final void insertText(String text, int position) {
        String source = text;
        int newlineIndex = text.indexOf("\n");
        String filtered = "";
        if (newlineIndex != -1) {
            for (int i = 0; i < source.length(); ++i) {
                if (source.charAt(i) != '\n') {
                    filtered = filtered + source.charAt(i);
                }
            }
        } else {
            filtered = source;
        }

        int length = filtered.length();
        if (length + this.text.length() > this.maxLength) {
            filtered = filtered.substring(0, this.maxLength - this.text.length());
            length = this.maxLength - this.text.length();
        }

        this.text.insert(position, filtered);
        cursor += length;
        this.updateDisplay();
    }

    private void updateDisplay() {
        if (this.inputMode != 2) {
            this.displayText = this.text.toString();
        } else {
            this.displayText = "";

            int maxCursor;
            for (maxCursor = 0; maxCursor < cursor; ++maxCursor) {
                this.displayText += '*';
            }

            maxCursor = cursor;
            if (this.pendingChar > 0) {
                this.displayText += this.pendingChar;
                maxCursor++;
            }

            for (int i = maxCursor; i < this.text.length(); ++i) {
                this.displayText += '*';
            }
        }

        this.textWidth = this.font.stringWidth(this.displayText);
        if (this.pendingChar > 0) {
            this.pendingCharWidth = this.font.charWidth(this.pendingChar);
        }

        if (cursor < this.text.length() + 1) {
            this.cursorOffset = this.font.stringWidth(this.displayText.substring(0, cursor));
        }
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (!this.focused) {
            this.commitPending();
            this.updateDisplay();
            this.finished = false;
        }
    }

    public final boolean isFocused() {
        return this.focused;
    }

    public final void paint(boolean highlighted, Graphics g) {
        if (this.pendingEdit && ++blinkTicks >= blinkPeriod) {
            this.commitPending();
            this.updateDisplay();
        }

        if (highlighted) {
            Draw.fillBox(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, g);
            g.setColor(Fonts.colors[1]);
        } else {
            Draw.drawBox(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, Fonts.colors[1],
                    Fonts.colors[0], g);
            g.setColor(Fonts.colors[1]);
        }

        this.savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setClip(this.bounds.x + 3, this.bounds.y, this.bounds.width - 6, this.bounds.height);
        if (this.textWidth < this.bounds.width - 6) {
            Fonts.drawText(this.displayText, this.bounds.x + 3, this.bounds.y
                    + (this.bounds.height - this.lineHeight) / 2, 20, g);
            if (this.pendingEdit && this.focused) {
                g.setColor(Fonts.colors[1]);
                g.fillRect(this.bounds.x + 3 + this.cursorOffset, this.bounds.y
                        + (this.bounds.height - this.lineHeight) / 2, this.pendingCharWidth, this.lineHeight);
                g.setColor(Fonts.colors[0]);
                Fonts.drawChar(this.pendingChar, this.bounds.x + 3 + this.cursorOffset,
                        this.bounds.y + (this.bounds.height - this.lineHeight) / 2, 20, g);
            }
        } else {
            int xOffset = this.bounds.x + this.bounds.width - 3 - (this.textWidth - this.cursorOffset);
            if (xOffset + this.scrollOffset < this.bounds.x + 3) {
                this.scrollOffset += this.font.charWidth(this.text.charAt(cursor));
            } else if (xOffset + this.scrollOffset > this.bounds.x + this.bounds.width - 3) {
                this.scrollOffset -= this.font.charWidth(this.text.charAt(cursor - 1));
            }

            if (this.bounds.width - 3 + this.scrollOffset - this.textWidth > 0) {
                this.scrollOffset = this.textWidth - this.bounds.width + 6;
            }

            Fonts.drawText(this.displayText, this.bounds.x + this.bounds.width - 3 + this.scrollOffset,
                    this.bounds.y + (this.bounds.height - this.lineHeight) / 2, 24, g);
            if (this.pendingEdit && this.focused) {
                g.setColor(Fonts.colors[1]);
                g.fillRect(this.bounds.x + this.bounds.width - 3 - (this.textWidth - this.cursorOffset)
                        + this.scrollOffset, this.bounds.y + (this.bounds.height - this.lineHeight) / 2,
                        this.pendingCharWidth, this.lineHeight);
                g.setColor(Fonts.colors[0]);
                Fonts.drawChar(this.pendingChar, this.bounds.x + this.bounds.width - 3
                        - (this.textWidth - this.cursorOffset) + this.scrollOffset, this.bounds.y
                        + (this.bounds.height - this.lineHeight) / 2, 20, g);
            }
        }

        MediaUtil.applyClip(this.savedClip, g);
        if (this.focused && highlighted && !this.pendingEdit) {
            g.setColor(Fonts.colors[1]);
            if (this.textWidth < this.bounds.width - 6) {
                g.drawLine(this.bounds.x + 3 + this.cursorOffset, this.bounds.y
                        + (this.bounds.height - this.lineHeight) / 2 + 1, this.bounds.x + 3 + this.cursorOffset,
                        this.bounds.y + (this.bounds.height + this.lineHeight) / 2 - 1);
            } else {
                g.drawLine(this.bounds.x + this.bounds.width - 3 - (this.textWidth - this.cursorOffset)
                        + this.scrollOffset, this.bounds.y + (this.bounds.height - this.lineHeight) / 2 + 1,
                        this.bounds.x + this.bounds.width - 3 - (this.textWidth - this.cursorOffset) + this.scrollOffset,
                        this.bounds.y + (this.bounds.height + this.lineHeight) / 2 - 1);
            }

        }
    }

    public final void backspace() {
        this.commitPending();
        if (cursor > 0) {
            this.text.deleteCharAt(cursor - 1);
            --cursor;
            this.updateDisplay();
        }

    }

    private void moveLeft() {
        if (this.pendingEdit) {
            this.commitPending();
            --cursor;
        }

        if (cursor > 0) {
            --cursor;
            this.updateDisplay();
        }

    }

    private void moveRight() {
        if (this.pendingEdit) {
            this.commitPending();
            --cursor;
        }

        if (cursor < this.text.length()) {
            ++cursor;
            this.updateDisplay();
        }

    }

    // The pending character sits at the cursor; committing moves the cursor past it.
    private void commitPending() {
        if (this.pendingEdit) {
            this.pendingEdit = false;
            blinkTicks = 0;
            this.pendingChar = 0;
            this.lastKey = -1;
            this.multiTapIndex = 0;
            ++cursor;
        }

    }

    private boolean handleKey(int keyCode) {
        int gameAction = this.keys.getGameAction(keyCode);

        if (keyCode > 0 && keyCode < 128) {
            if (this.text.length() < this.maxLength) {
                this.commitPending();
                this.pendingChar = (char) keyCode;
                this.text.insert(cursor++, this.pendingChar);
                this.updateDisplay();
            }
        } else if (!this.keys.isMenuKey(keyCode) && !this.keys.isRightKey(keyCode)) {
            if (gameAction == 2) {
                this.moveLeft();
            } else if (gameAction == 5) {
                this.moveRight();
            } else {
                if (this.keys.isLeftKey(keyCode)) {
                    return false;
                }

                if (gameAction == 8) {
                    return false;
                }

                if (gameAction == 1 || gameAction == 6) {
                    return false;
                }
            }
        } else {
            this.backspace();
        }

        return true;
    }

    public final boolean handleKeyPress(int keyCode) {
        if (!this.focused) {
            return false;
        }

        if (this.directTyping) {
            return this.handleKey(keyCode);
        }

        int gameaction = this.keys.getGameAction(keyCode);
        if (keyCode == 35) {
            if (this.inputMode != 0) {
                this.caseMode = (this.caseMode + 1) % 3;
            }
        } else {
            if (keyCode == 42) {
                if (this.inputMode != 0 && this.text.length() < this.maxLength) {
                    this.commitPending();
                    this.updateDisplay();
                    this.finished = true;
                }

                return true;
            }

            if (keyCode >= 48 && keyCode <= 57) {
                blinkTicks = 0;
                if (this.caseMode == 0) {
                    if (this.text.length() < this.maxLength) {
                        this.commitPending();
                        this.pendingEdit = true;
                        this.pendingChar = (char) keyCode;
                        this.text.insert(cursor, this.pendingChar);
                        this.updateDisplay();
                    }
                } else if (this.caseMode == 1 || this.caseMode == 2) {
                    if (this.text.length() < this.maxLength) {
                        if (this.pendingEdit && this.lastKey == keyCode) {
                            this.multiTapIndex = (this.multiTapIndex + 1) % multiTapChars[keyCode - 48].length;
                            this.pendingChar = multiTapChars[keyCode - 48][this.multiTapIndex];
                            if (this.caseMode == 2) {
                                this.pendingChar = Character.toUpperCase(this.pendingChar);
                            }

                            this.text.setCharAt(cursor, this.pendingChar);
                            this.updateDisplay();
                        } else if (!this.pendingEdit) {
                            this.pendingEdit = true;
                            this.lastKey = keyCode;
                            this.pendingChar = multiTapChars[keyCode - 48][this.multiTapIndex];
                            if (this.caseMode == 2) {
                                this.pendingChar = Character.toUpperCase(this.pendingChar);
                            }

                            this.text.insert(cursor, this.pendingChar);
                            this.updateDisplay();
                        } else {
                            this.commitPending();
                            this.pendingEdit = true;
                            this.lastKey = keyCode;
                            this.pendingChar = multiTapChars[keyCode - 48][this.multiTapIndex];
                            if (this.caseMode == 2) {
                                this.pendingChar = Character.toUpperCase(this.pendingChar);
                            }

                            this.text.insert(cursor, this.pendingChar);
                            this.updateDisplay();
                        }
                    } else if (this.pendingEdit && this.lastKey == keyCode) {
                        this.multiTapIndex = (this.multiTapIndex + 1) % multiTapChars[keyCode - 48].length;
                        this.pendingChar = multiTapChars[keyCode - 48][this.multiTapIndex];
                        if (this.caseMode == 2) {
                            this.pendingChar = Character.toUpperCase(this.pendingChar);
                        }

                        this.text.setCharAt(cursor, this.pendingChar);
                        this.updateDisplay();
                    } else {
                        this.commitPending();
                        this.updateDisplay();
                    }
                }
            } else if (!this.keys.isMenuKey(keyCode) && !this.keys.isRightKey(keyCode)) {
                if (gameaction == 2) {
                    this.moveLeft();
                } else if (gameaction == 5) {
                    this.moveRight();
                } else {
                    if (this.keys.isLeftKey(keyCode)) {
                        return false;
                    }

                    if (gameaction == 8) {
                        return false;
                    }

                    if (gameaction == 1 || gameaction == 6) {
                        return false;
                    }

                    if (keyCode > 0 && keyCode < 128) {
                        this.directTyping = true;
                        Config2.setTextEntry(true);
                        ActiveScreen screen = ActiveScreen.getCurrent();
                        if (screen != null) {
                            screen.applySettings();
                        }

                        return this.handleKey(keyCode);
                    }
                }
            } else {
                this.backspace();
            }
        }

        return true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void insertSymbol() {
        if (this.text.length() >= this.maxLength) {
            return;
        }
        this.text.insert(cursor, this.symbols[this.selected]);
        ++cursor;
        this.updateDisplay();
    }

    protected final void paint(Graphics graphics) {
    }

    public final void handlePointer(InputEvent event) {
        if (!this.gridBounds.contains(event.wParam, event.lParam)) {
            return;
        }

        if (260 == event.getEventType()) {
            int row = (event.lParam - this.gridBounds.y) / cellSize;
            int col = (event.wParam - this.gridBounds.x) / cellSize;
            int index = row * this.columns + col;
            if (index < this.symbols.length) {
                this.selected = index;
            }
        } else if (261 == event.getEventType()) {
            this.dragging = true;
        } else if (262 == event.getEventType()) {
            if (!this.dragging) {
                int row = (event.lParam - this.gridBounds.y) / cellSize;
                int col = (event.wParam - this.gridBounds.x) / cellSize;
                int index = row * this.columns + col;
                if (index == this.selected) {
                    this.finished = false;
                    this.insertSymbol();
                    this.repaint();
                }
            }

            this.dragging = false;
        }

    }

    public final void handleAction(int keyCode) {
        int action = this.keys.getGameAction(keyCode);
        if (action == 1) {
            if (this.selected >= this.columns) {
                this.selected -= this.columns;
            }
        } else if (action == 6) {
            if (this.selected + this.columns < this.symbols.length) {
                this.selected += this.columns;
            }
        } else if (action == 2) {
            this.selected = (this.selected + this.symbols.length - 1) % this.symbols.length;
        } else if (action == 5) {
            this.selected = (this.selected + 1) % this.symbols.length;
        } else if (action == 8) {
            this.finished = false;
            this.insertSymbol();
            this.repaint();
        }

    }

    private void repaint() {
        this.flushCache();
    }

    public final void paintKeypad(Graphics graphics) {
        graphics.setFont(Fonts.keypadFont);
        Draw.drawBox(this.keypadBounds.x, this.keypadBounds.y, this.keypadBounds.width,
                this.keypadBounds.height + 2, 0, 4079166, graphics);
        graphics.setColor(14281687);

        int i;
        for (i = 0; i < this.symbols.length; ++i) {
            Fonts.drawChar(this.symbols[i], this.keypadBounds.x + gridMargin + i % this.columns
                    * cellSize + cellSize / 2, this.keypadBounds.y + gridMargin + i / this.columns
                    * cellSize, 17, graphics);
        }

        Draw.drawBox(this.keypadBounds.x + gridMargin + this.selected % this.columns * cellSize,
                this.keypadBounds.y + gridMargin + this.selected / this.columns * cellSize,
                cellSize, cellSize, 94413, 94413, graphics);
        graphics.setColor(14281687);
        Fonts.drawChar(this.symbols[this.selected], this.keypadBounds.x + gridMargin
                + this.selected % this.columns * cellSize + cellSize / 2, this.keypadBounds.y
                + gridMargin + this.selected / this.columns * cellSize, 17, graphics);
    }
}
