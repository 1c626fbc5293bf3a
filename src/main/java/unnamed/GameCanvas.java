/*
 * Acts as the one full-screen canvas that turns key and pointer callbacks into queued InputEvents
 * and runs a background loop that drains them, makes repeat events for held keys and pointers, and
 * repaints. Callbacks append to the queue and call wakeRunLoop. The thread started by start2 takes
 * one event per pass, dispatches it to the current Widget, then paints whatever area addRedrawArea
 * gathered under wakeLock and waits for paint to finish. Delayed redraw requests are served by
 * timed waits on wakeLock once the queue is empty. A stack of Widgets and Displayables lets
 * showScreen push screens and popScreenIfNeeded go back.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Holds at most 10 InputEvents, guarded by eventLock; when full, queueEvent drops the oldest to
   * make room.
   */
  private Vector pendingEvents;
  private final Object eventLock;
  private boolean painted;
  private int repeatDelayMs = 60;
  private int frameCounter = 0;
  private volatile boolean running = false;
  private Object screenStackLock;
  /**
   * Entries are Widgets or Displayables, pushed by the showScreen overloads and popped by
   * popScreenIfNeeded and popScreensTo.
   */
  private Stack screenStack;
  private Widget currentScreen;
  private Rect screenBounds;
  private MIDlet midlet;
  /**
   * Candidate codes for isLeftKey; the first candidate pressed that is not an ignored key is
   * latched into leftKeyCode for the rest of the run.
   */
  private static int[] leftKeyCodes = new int[] {-6, -20, 21, -21, -1, -16, -202, 105, 57345};
  private static int[] rightKeyCodes = new int[] {-7, 22, -22, -4, -18, -203, 106, 57346};
  private static int[] menuKeyCodes = new int[] {-8};
  private static int[] fireKeyCodes = new int[] {-11};
  // -99999999 means the key code has not been detected yet
  public static int leftKeyCode = -99999999;
  public static int rightKeyCode = -99999999;
  private static int fireKeyCode = -99999999;
  private static int menuKeyCode = -99999999;
  /**
   * Guards painted; waitForPaint blocks on this lock until the first paint sets painted and
   * notifies.
   */
  private final Object paintLock;
  private static GameCanvas instance = null;
  private final Object wakeLock;
  /**
   * hasHeldKey, heldKey and holdRepeatCount describe the repeat in progress; holdRepeatCount
   * counts down idle loop passes before a repeat event fires.
   */
  private boolean hasHeldKey;
  private int holdRepeatCount;
  private int heldKey;
  private boolean longWaitPending;
  /**
   * scheduleKeyRepeat arms a key repeat only while this is true. keyReleased sets it, and
   * showScreen clears it when it brings this canvas forward, so a key still held from another
   * Displayable does not start repeating.
   */
  private boolean keyUp;
  public int lastPointerX;
  private int lastPointerY;
  /**
   * Y of the previous pointer sample; pointerReleased measures the fling distance from it.
   */
  private int dragStartY;
  private long pointerDownTime;
  private boolean pointerHeld;
  private boolean dragging;
  private boolean redrawRequested;
  private boolean topRedrawPending;
  private boolean bottomRedrawPending;
  private boolean fullRedrawPending;
  private boolean screenActive;
  private boolean repaintPending;
  private Object repaintLock;
  /**
   * The single area saved by addDirtyRect and redrawn after a 500 ms wait in run, and only while
   * screenActive is true.
   */
  private Rect dirtyRect;
  private boolean stopped;
  /**
   * Area still to paint, built up by addRedrawArea under wakeLock; run treats all four fields at
   * zero as nothing pending.
   */
  private Rect pendingRepaintRect;
  /**
   * clipRect and dirtyInput are scratch Rects reused on every addRedrawArea call.
   */
  private Rect clipRect;
  private Rect dirtyInput;

  /**
   * Private, so getInstance is the only way to build the canvas.
   */
  private GameCanvas() {
    this.pendingEvents = new Vector(10);
    this.eventLock = new Object();
    this.screenStackLock = new Object();
    this.screenStack = new Stack();
    this.painted = false;
    this.paintLock = new Object();
    this.repaintPending = true;
    this.holdRepeatCount = 6;
    this.keyUp = true;
    this.lastPointerX = -1;
    this.lastPointerY = -1;
    this.dragging = false;
    this.repaintLock = new Object();
    this.dirtyRect = new Rect();
    this.pendingRepaintRect = new Rect();
    this.clipRect = new Rect();
    this.dirtyInput = new Rect();
    this.wakeLock = new Object();
    this.hasHeldKey = false;
    this.heldKey = 0;
    this.longWaitPending = false;
    // Full-screen mode is set before reading the size, so screenBounds starts as the whole
    // display; the first paint refreshes it.
    this.setFullScreenMode(true);
    this.screenBounds = new Rect(0, 0, super.getWidth(), super.getHeight());
  }

  /**
   * Creates the shared instance on the first call and returns the same one after that.
   */
  public static GameCanvas getInstance() {
    if(instance == null) {
      instance = new GameCanvas();
    }

    return instance;
  }

  /**
   * Returns the shared instance so the call can be chained after getInstance.
   */
  public final GameCanvas setMidlet(MIDlet midlet) {
    this.midlet = midlet;
    return instance;
  }

  public final void redrawAll() {
    if(this.screenBounds != null) {
      this.addRedrawArea(this.screenBounds.x, this.screenBounds.y, this.screenBounds.width, this.screenBounds.height);
    }

  }

  /**
   * Does nothing if already running; otherwise clears stopped and starts a new thread on run. stop
   * only sets stopped, so the loop exits when it next checks that flag.
   */
  public final synchronized void start2() {
    if(this.running) {
      return;
    } else {
      this.stopped = false;
      this.running = true;
      (new Thread(this)).start();
    }
  }

  public final synchronized void stop() {
    if(!this.running) {
      return;
    } else {
      this.stopped = true;
      this.running = false;
    }
  }

  public final MIDlet getMidlet() {
    return this.midlet;
  }

  public final Display getDisplay() {
    return Display.getDisplay(this.midlet);
  }

  public final int getRepeatDelay() {
    return this.repeatDelayMs;
  }

  /**
   * Key repeat is cleared so a key held while the canvas is hidden does not keep firing.
   */
  protected final void hideNotify() {
    if(this.currentScreen != null) {
      this.currentScreen.onShow(true);
      this.resetKeyRepeat();
    }

  }

  protected final void showNotify() {
    this.resetKeyRepeat();
  }

  /** While the MIDlet is paused a held key stops repeating and delayed redraws wait. */
  public final void onPause() {
    this.resetKeyRepeat();
    this.screenActive = false;
  }

  /**
   * Makes the idle wait in run 300 ms instead of unbounded until clearLongWait, unless a held
   * key's 30 ms wait comes first.
   */
  public final void requestLongWait() {
    this.longWaitPending = true;
    this.wakeRunLoop();
  }

  /**
   * Only one area is kept, so a second call before the delayed redraw replaces the first; the
   * redraw follows the run loop's 500 ms wait.
   */
  public final void addDirtyRect(Rect rect) {
    this.dirtyRect.set(rect.x, rect.y, rect.width, rect.height);
    this.redrawRequested = true;
    this.wakeRunLoop();
  }

  public final void requestTopRedraw() {
    this.topRedrawPending = true;
    this.wakeRunLoop();
  }

  public final void requestBottomRedraw() {
    this.bottomRedrawPending = true;
    this.wakeRunLoop();
  }

  /**
   * Queues a full redraw after a 2 s wait; run serves it only when no held key, long wait, delayed
   * dirty area or bottom redraw comes first.
   */
  public final void setScreenInactive(boolean inactive) {
    this.screenActive = !inactive;
    this.fullRedrawPending = true;
    this.wakeRunLoop();
  }

  public final void clearLongWait() {
    this.longWaitPending = false;
  }

  /**
   * Arms a repeat of key after count idle passes; while keyUp is false only the held-pointer code
   * can be armed.
   */
  private void scheduleKeyRepeat(int key, int count) {
    // 50000 stands for a held pointer rather than a key
    if(this.keyUp || (key == '썐')) {
      this.hasHeldKey = true;
      this.heldKey = key;
      this.holdRepeatCount = count;
    }
  }

  public final void resetKeyRepeat() {
    this.hasHeldKey = false;
    this.heldKey = 0;
    this.holdRepeatCount = 6;
    if(!Config2.simpleInput) {
      Fonts.endKeyRepeat();
    }
  }

  /**
   * lParam carries the game action, which getGameAction reports as -1 for digit, '#' and '*' keys,
   * so run can tell direction keys apart.
   */
  protected final void keyPressed(int keyCode) {
    InputEvent event;
    (event = new InputEvent(257)).wParam = keyCode;
    event.lParam = this.getGameAction(keyCode);
    this.queueEvent(event);
  }

  protected final void keyReleased(int keyCode) {
    this.keyUp = true;
    InputEvent event;
    (event = new InputEvent(258)).wParam = keyCode;
    this.queueEvent(event);
  }

  /**
   * Any dispatched event marks the screen active again, re-enabling the delayed dirty-area redraw
   * that onPause turns off.
   */
  private void dispatchEvent(InputEvent event) {
    this.screenActive = true;
    if(this.currentScreen != null) {
      this.currentScreen.onEvent(event);
    }

  }

  /**
   * Example: with 10 events queued, a new key press removes the one at index 0 and appends itself,
   * so the queue stays at 10 and keeps the newest input.
   */
  private void queueEvent(InputEvent event) {
    synchronized(this.eventLock) {
      if(this.pendingEvents.size() < 10) {
        this.pendingEvents.addElement(event);
      } else {
        this.pendingEvents.removeElementAt(0);
        this.pendingEvents.addElement(event);
      }
    }

    this.wakeRunLoop();
  }

  /**
   * Takes events in arrival order; returns null when the queue is empty.
   */
  private InputEvent pollEvent() {
    InputEvent event = null;
    synchronized(this.eventLock) {
      if(this.pendingEvents.size() > 0) {
        event = (InputEvent)this.pendingEvents.elementAt(0);
        this.pendingEvents.removeElementAt(0);
      }

      return event;
    }
  }

  /**
   * Records the touch point and time; dragStartY starts at the press point, and pointerReleased
   * checks pointerHeld between fling events.
   */
  protected final void pointerPressed(int x, int y) {
    this.pointerHeld = true;
    InputEvent event;
    InputEvent pointerEvent = event = new InputEvent(260);
    this.lastPointerX = x;
    pointerEvent.wParam = x;
    this.lastPointerY = y;
    event.lParam = y;
    this.dragStartY = this.lastPointerY;
    this.dragging = false;
    this.queueEvent(event);
    this.pointerDownTime = System.currentTimeMillis();
  }

  protected final void pointerDragged(int x, int y) {
    // Moves under 5 pixels on both axes are ignored until a drag has begun; after that every move
    // is queued. Example: press at (100,200), move to (102,203) queues nothing, move to (102,206)
    // starts dragging and queues type 261.
    if(this.dragging || Math.abs(x - this.lastPointerX) >= 5 || Math.abs(y - this.lastPointerY) >= 5) {
      this.dragging = true;
      this.dragStartY = this.lastPointerY;
      InputEvent event;
      InputEvent pointerEvent = event = new InputEvent(261);
      this.lastPointerX = x;
      pointerEvent.wParam = x;
      this.lastPointerY = y;
      event.lParam = y;
      this.queueEvent(event);
    }
  }

  protected final void pointerReleased(int x, int y) {
    int elapsed = (int)(System.currentTimeMillis() - this.pointerDownTime);
    int scaledDelta = 100 * (y - this.dragStartY);
    // After a drag, the release first queues up to 10 type-264 events that carry Y on in the swipe
    // direction, then the type-262 release.
    if(this.dragging && (elapsed != 0) && (Math.abs(y - this.dragStartY) > 1)) {
      // Integer division: a last step of 20 pixels, 100 ms after the press, gives 2000 / 100 / 2 =
      // 10. The distance is from the previous drag sample but the time is since the press.
      int velocity = scaledDelta / elapsed / 2;
      int posY = y;
      this.pointerHeld = false;

      InputEvent event;
      for(int step = -10; step < 0; ++step) {
        (event = new InputEvent(264)).wParam = x;
        double offset;
        if(scaledDelta > 0) {
          // The added or subtracted 1 pushes each step further in the swipe direction.
          offset = (double)velocity * MediaUtil.powInt(0.97D, step) / 2.0D + 1.0D;
        } else {
          offset = (double)velocity * MediaUtil.powInt(0.97D, step) / 2.0D - 1.0D;
        }

        posY += (int)offset;
        // The check comes before lParam is set, so a step under 2 pixels ends the fling without
        // being sent.
        if(Math.abs(offset) < 2.0D) {
          break;
        }

        event.lParam = posY;
        this.queueEvent(event);
        // If pointerHeld was set meanwhile, the fling stops and no release event is queued.
        if(this.pointerHeld) {
          this.pointerHeld = false;
          return;
        }
      }
    }

    InputEvent event;
    (event = new InputEvent(262)).wParam = x;
    event.lParam = y;
    this.queueEvent(event);
  }

  /**
   * The first paint stores the real canvas size in screenBounds and wakes waitForPaint callers.
   */
  protected final void paint(Graphics graphics) {
    if(!this.painted) {
      synchronized(this.paintLock) {
        this.screenBounds.width = this.getWidth();
        this.screenBounds.height = this.getHeight();
        this.painted = true;
        this.paintLock.notifyAll();
      }
    }

    graphics.setFont(Fonts.defaultFont);
    if(this.currentScreen != null) {
      this.currentScreen.paint(graphics);
    }

    // Clearing repaintPending lets the run loop's wait after serviceRepaints end at once instead
    // of timing out at 1 s.
    synchronized(this.repaintLock) {
      this.repaintPending = false;
      this.repaintLock.notifyAll();
    }
  }

  /**
   * Shows a plain Displayable, optionally pushing it, then blocks the caller for 100 ms; an
   * interrupt only ends the sleep.
   */
  public final void showScreen(Displayable displayable, boolean push) {
    this.resetKeyRepeat();
    if(displayable != null) {
      Display.getDisplay(this.midlet).setCurrent(displayable);
      if(push) {
        synchronized(this.screenStackLock) {
          this.screenStack.push(displayable);
        }
      }

      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        ;
      }
    }

  }

  public final void showScreen(Displayable displayable) {
    this.showScreen(displayable, true);
  }

  /**
   * The alert returns to the stack top, except that a Widget on top is replaced by this canvas,
   * which draws Widgets; with an empty stack it returns to whatever is current.
   */
  public final void showAlert(Alert alert) {
    Display display = Display.getDisplay(this.midlet);
    Object top = null;

    try {
      top = this.screenStack.peek();
    } catch (EmptyStackException e) {
      ;
    }

    if(top == null) {
      top = display.getCurrent();
    } else if(top instanceof Widget) {
      top = this;
    }

    display.setCurrent(alert, (Displayable)top);
  }

  /**
   * If the stack top is already on screen, it is dropped and the entry beneath is shown again.
   * Otherwise the top is shown again. The last entry is never popped. A pushed displayable counts
   * as on screen while MicroEmulator's soft-key menu (a List the program never pushes) is current:
   * a command picked there runs before the menu gives the screen back to it.
   */
  public final void popScreenIfNeeded() {
    synchronized(this.screenStackLock) {
      if(!this.screenStack.empty()) {
        Object top = this.screenStack.peek();
        Display display = Display.getDisplay(this.midlet);
        Displayable current;
        // Nothing happens while the display has no current Displayable.
        if((current = display.getCurrent()) != null) {
          if(current.equals(this)) {
            if(top.equals(this.currentScreen)) {
              if(this.screenStack.size() > 1) {
                this.screenStack.pop();
                this.popScreensTo(this.screenStack.peek());
              }
            } else {
              this.popScreensTo(top);
            }
          } else if(top.equals(current) || current instanceof List && top instanceof Displayable && this.screenStack.search(current) == -1) {
            if(this.screenStack.size() > 1) {
              this.screenStack.pop();
              this.popScreensTo(this.screenStack.peek());
            }
          } else {
            this.popScreensTo(top);
          }
        }
      }

    }
  }

  /**
   * Pops down to and including target, then shows it again with push, so target ends on top once.
   * A target not on the stack is ignored. The lock is reentrant, so callers already holding it are
   * fine.
   */
  private void popScreensTo(Object target) {
    synchronized(this.screenStackLock) {
      if(this.screenStack.search(target) != -1) {
        Object popped;
        while(!(popped = this.screenStack.pop()).equals(target)) {
          ;
        }

        if(popped instanceof Widget) {
          this.showScreen((Widget)popped, true);
        } else {
          this.showScreen((Displayable)popped, true);
        }
      }

    }
  }

  public final Rect getScreenBounds() {
    return this.screenBounds;
  }

  /**
   * The old Widget gets onShow(false), the new one recomputes its bounds and is pushed if asked,
   * and this canvas is made current only if it is not already. The whole screen is then marked for
   * redraw.
   */
  public final void showScreen(Widget screen, boolean push) {
    this.resetKeyRepeat();
    if(screen == null) {
      return;
    }

    if(this.currentScreen != null) {
      this.currentScreen.onShow(false);
    }

    screen.updateBounds(false);
    this.currentScreen = screen;
    if(push) {
      synchronized(this.screenStackLock) {
        this.screenStack.push(this.currentScreen);
      }
    }

    Display display = Display.getDisplay(this.midlet);
    Displayable current;
    if((current = display.getCurrent()) == null || !current.equals(this)) {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.setFullScreenMode(true);
      this.keyUp = false;
    }

    this.redrawAll();
  }

  public final Widget getCurrentScreen() {
    return this.currentScreen;
  }

  /**
   * Returns -1 for digits, '#', '*' and codes the platform rejects with IllegalArgumentException,
   * so those never read as directions or fire.
   */
  public final int getGameAction(int keyCode) {
    int gameAction = -1;
    if(!isDigitOrSpecialKey(keyCode)) {
      try {
        gameAction = super.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
        ;
      }
    }

    return gameAction;
  }

  /**
   * Codes 48 to 57 are '0' to '9', 35 is '#' and 42 is '*'.
   */
  public static boolean isDigitOrSpecialKey(int keyCode) {
    return (keyCode >= Math.min(48, 57)) && (keyCode <= Math.max(48, 57)) || (keyCode == 35) || (keyCode == 42);
  }

  /**
   * Digit keys and keys mapped to UP, LEFT, RIGHT, DOWN or FIRE (game actions 1, 2, 5, 6, 8) are
   * never learned as soft keys.
   */
  private boolean isIgnoredKey(int keyCode) {
    int gameAction = this.getGameAction(keyCode);
    return isDigitOrSpecialKey(keyCode) || (gameAction == 1) || (gameAction == 6) || (gameAction == 2) || (gameAction == 5) || (gameAction == 8);
  }

  /**
   * Once learned, only that exact code matches. Before that, a pressed candidate that is not
   * ignored is latched for the whole program, since leftKeyCode is static. Example: if -6 is
   * pressed first, later calls return true only for -6.
   */
  public final boolean isLeftKey(int keyCode) {
    if(leftKeyCode != -99999999) {
      return keyCode == leftKeyCode;
    } else if(this.isIgnoredKey(keyCode)) {
      return false;
    } else {
      int index;
      if((index = MediaUtil.indexOfInt(keyCode, leftKeyCodes)) != -1) {
        leftKeyCode = leftKeyCodes[index];
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Learns and matches the same way as isLeftKey, over rightKeyCodes.
   */
  public final boolean isRightKey(int keyCode) {
    if(rightKeyCode != -99999999) {
      return keyCode == rightKeyCode;
    } else if(this.isIgnoredKey(keyCode)) {
      return false;
    } else {
      int index;
      if((index = MediaUtil.indexOfInt(keyCode, rightKeyCodes)) != -1) {
        rightKeyCode = rightKeyCodes[index];
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Same learning as isLeftKey, over fireKeyCodes.
   */
  public final boolean isFireKey(int keyCode) {
    if(fireKeyCode != -99999999) {
      return keyCode == fireKeyCode;
    } else if(this.isIgnoredKey(keyCode)) {
      return false;
    } else {
      int index;
      if((index = MediaUtil.indexOfInt(keyCode, fireKeyCodes)) != -1) {
        fireKeyCode = fireKeyCodes[index];
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Same learning as isLeftKey, over menuKeyCodes.
   */
  public final boolean isMenuKey(int keyCode) {
    if(menuKeyCode != -99999999) {
      return keyCode == menuKeyCode;
    } else if(this.isIgnoredKey(keyCode)) {
      return false;
    } else {
      int index;
      if((index = MediaUtil.indexOfInt(keyCode, menuKeyCodes)) != -1) {
        menuKeyCode = menuKeyCodes[index];
        return true;
      } else {
        return false;
      }
    }
  }

  public final void wakeRunLoop() {
    synchronized(this.wakeLock) {
      this.wakeLock.notifyAll();
    }
  }

  /**
   * Each pass handles at most one queued event or one repeat tick, then paints the pending area,
   * and waits only when the queue is empty. Any Throwable in a pass is swallowed so the loop keeps
   * going.
   */
  public final void run() {
    while(!this.stopped) {
      try {
        if(this.frameCounter++ >= Integer.MAX_VALUE) {
          this.frameCounter = 0;
        }

        InputEvent event = this.pollEvent();
        if(event != null) {
          if(257 == event.getEventType()) {
            // Repeats are armed for UP, LEFT, RIGHT, DOWN and the menu key, and, with simple input
            // off, also for the digit keys 8, 2, 4 and 6.
            if(2 != event.lParam && 5 != event.lParam && 1 != event.lParam && 6 != event.lParam && !this.isMenuKey(event.wParam)) {
              if(!Config2.simpleInput && ((56 == event.wParam) || (56 == event.wParam) || (50 == event.wParam) || (52 == event.wParam) || (54 == event.wParam))) {
                this.scheduleKeyRepeat(event.wParam, 6);
              }
            } else {
              this.scheduleKeyRepeat(event.wParam, 6);
            }
          } else if(260 == event.getEventType()) {
            // A pointer press arms the held-pointer repeat with 15 ticks instead of the 6 used for
            // keys.
            this.scheduleKeyRepeat('썐', 15);
          } else if(this.heldKey != 0) {
            this.resetKeyRepeat();
          }

          this.dispatchEvent(event);
          PageLoader2 loader;
          if(BrowserController.started && (loader = PageLoader2.getInstance()).expired) {
            PageLoader2.getInstance().resumeIfExpired();
          }
        } else if(this.hasHeldKey && this.heldKey != 0) {
          Thread.sleep(30L); // also when a pending repaint (the scroll bar's 500 ms) skips the wait below
          // Counts down first, so a repeat fires only after count ticks. The held pointer fires
          // one type-263 event with lParam 144 and resets, while a held key fires a type-257 event
          // on every later tick.
          if(this.holdRepeatCount > 0) {
            --this.holdRepeatCount;
          } else {
            InputEvent heldEvent;
            if('썐' == this.heldKey) {
              (heldEvent = new InputEvent(263)).wParam = this.heldKey;
              heldEvent.lParam = 144;
              this.resetKeyRepeat();
            } else {
              (heldEvent = new InputEvent(257)).wParam = this.heldKey;
              heldEvent.lParam = this.getGameAction(this.heldKey);
              if(!Config2.simpleInput) {
                Fonts.onKeyRepeat();
              }
            }

            this.dispatchEvent(heldEvent);
          }
        } else if(BrowserController.started) {
          PageLoader2 loader;
          (loader = PageLoader2.getInstance()).lastActivityTime = System.currentTimeMillis();
        }

        Widget screen;
        if((screen = this.currentScreen) != null) {
          screen.onDestroy();
        }

        if(this.currentScreen == null) {
          // With no Widget shown, the loop tries to restore the screen stack instead of painting.
          this.popScreenIfNeeded();
        } else {
          if(this.currentScreen != null) {
            int left, top, width, height;
            // The pending area is copied and cleared before painting, so areas added during the
            // paint are kept for the next pass; other threads add areas under the same lock.
            synchronized(this.wakeLock) {
              left = this.pendingRepaintRect.x;
              top = this.pendingRepaintRect.y;
              width = this.pendingRepaintRect.width;
              height = this.pendingRepaintRect.height;
              this.pendingRepaintRect.set(0, 0, 0, 0);
            }
            if((width > 0) && (height > 0)) {
              // repaint plus serviceRepaints paints the area now; the wait then lasts until paint
              // clears repaintPending or 1 s passes, and repaintPending is set again for the next
              // round.
              this.repaint(left, top, width, height);
              this.serviceRepaints();
              synchronized(this.repaintLock) {
                try {
                  if(this.repaintPending) {
                    this.repaintLock.wait(1000L);
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                this.repaintPending = true;
              }
            }
          } else {
            this.repaint();
          }
        }

        // Queued events are handled before any timed wait, so input is not held up by pending
        // redraws.
        if(this.pendingEvents != null && this.pendingEvents.size() != 0) {
          continue;
        }

        synchronized(this.wakeLock) {
          try {
            // Waits only when nothing is left to paint. Branches go in priority order, so one kind
            // of delayed redraw is served per pass, and a wakeRunLoop during a wait ends it early.
            if((this.pendingRepaintRect.x == 0) && (this.pendingRepaintRect.y == 0) && (this.pendingRepaintRect.width == 0) && (this.pendingRepaintRect.height == 0)) {
              if(this.hasHeldKey) {
                this.wakeLock.wait(30L);
              } else if(this.longWaitPending) {
                this.wakeLock.wait(300L);
              } else if(this.redrawRequested && this.screenActive) {
                this.redrawRequested = false;
                this.wakeLock.wait(500L);
                this.addRedrawArea(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height);
              } else if(this.bottomRedrawPending) {
                this.wakeLock.wait(500L);
                this.bottomRedrawPending = false;
                // Example: with a 320-pixel-high screen and a 20-pixel bar, the area starts at y
                // 300 and is 20 high.
                this.addRedrawArea(0, this.screenBounds.height - Draw.barHeight, this.screenBounds.width, Draw.barHeight);
              } else if(this.fullRedrawPending) {
                this.wakeLock.wait(2000L);
                this.fullRedrawPending = false;
                this.redrawAll();
              } else if(this.topRedrawPending) {
                this.wakeLock.wait(2000L);
                this.topRedrawPending = false;
                this.addRedrawArea(0, 0, this.screenBounds.width, Draw.barHeight);
              } else {
                // Blocks until some caller of wakeRunLoop notifies.
                this.wakeLock.wait();
              }
            }
          } catch (InterruptedException e) {
            ;
          }
        }
      } catch (Throwable e) {
        ;
      }
    }

  }

  /**
   * Merges the area into pendingRepaintRect through MediaUtil.intersectClip against screenBounds,
   * under wakeLock so it cannot interleave with run copying and clearing it, then wakes the loop.
   */
  public final void addRedrawArea(int x, int y, int width, int height) {
    synchronized(this.wakeLock) {
      this.dirtyInput.set(x, y, width, height);
      this.pendingRepaintRect = MediaUtil.intersectClip(this.pendingRepaintRect, this.dirtyInput, this.screenBounds, this.clipRect);
    }
    this.wakeRunLoop();
  }

  public final void addRedrawArea(Rect rect) {
    this.addRedrawArea(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Blocks until paint has run once; an interrupt ends the wait even if painted is still false.
   */
  public final void waitForPaint() {
    synchronized(this.paintLock) {
      try {
        while(!this.painted) {
          this.paintLock.wait();
        }
      } catch (InterruptedException e) {
        ;
      }

    }
  }

  /**
   * Acts only once screenBounds has a positive width and the width changes; a change in height
   * alone is not applied.
   */
  protected final void sizeChanged(int width, int height) {
    if(this.screenBounds.width > 0 && (this.screenBounds.width != width)) {
      this.screenBounds.width = width;
      this.screenBounds.height = height;
      this.currentScreen.updateBounds(true);
    }

  }
}
