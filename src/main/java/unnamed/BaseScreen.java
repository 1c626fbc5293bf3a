/*
 * Base for full-screen views that stacks a body, a soft-key bar along the bottom and pop-ups (a
 * dialog, a top menu, a sub-menu and a ticker) on top of it. Input goes through the final onEvent:
 * soft keys first, then the topmost pop-up, and only then the subclass's key, pointer or state
 * hooks. Painting calls updateSoftKeys, then either repaints only the menu the clip falls in, or
 * draws body, bar and pop-ups in that order. Pop-ups are dropped when found invisible, while
 * painting or while handling events. onCommand handles commands 87 to 91, which go back or act on
 * the two menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Widget implements Updatable {
   public Menu topMenu;
   public Menu subMenu;
   public OverlayMenu dialog;
   /**
    * Set by a press (type 260) inside the soft-key bar. While it is set, types 261 and 262 are
    * consumed here, and 262 clears it, so the rest of that gesture never reaches the subclass.
    */
   private boolean pointerHeld;
   public BookMarkItem leftSoftKey;
   public BookMarkItem rightSoftKey;
   public boolean clearBackground;
   /**
    * Clip rectangles refilled on each paint, by paintSoftKeys and paintFocused respectively.
    */
   private Rect contentClip = new Rect();
   private Rect dialogClip = new Rect();
   public Alert2 ticker;

   public BaseScreen(GameCanvas canvas) {
      super(canvas);
   }

   /**
    * A key or pointer press first closes a pop-up note (a release does not). Dispatch then goes to
    * soft keys, then the top layer, then the subclass. Every event is reported as handled.
    */
   public final boolean onEvent(InputEvent event) {
      if(this.dialog != null && (event.getEventType() == 257 || event.getEventType() == 260)) {
         this.dialog.onInput();
      }

      // Soft keys win over any open pop-up, and a pop-up swallows every remaining event before the
      // subclass sees it.
      if(this.handleSpecialEvent(event)) {
         return true;
      } else if(this.handleTopLayer(event)) {
         return true;
      } else {
         switch(event.getEventType()) {
         case 257:
         case 258:
            this.onKeyAction(event);
            break;
         case 260:
         case 261:
         case 262:
         case 264:
            this.onPointerAction(event);
            break;
         // Type 263 hands lParam to onStateChanged; all other types are ignored.
         case 263:
            this.onStateChanged(event.lParam);
         default:
            return true;
         }

         return true;
      }
   }

   protected abstract void onKeyAction(InputEvent event);

   protected abstract void onPointerAction(InputEvent event);

   protected abstract void paintBody(Graphics graphics);

   /**
    * updateSoftKeys runs first so the bar shows current labels. If paintFocused finds that the
    * clip needs only a menu redrawn, nothing else is drawn.
    */
   public void paint(Graphics graphics) {
      this.updateSoftKeys();
      if(!this.paintFocused(graphics)) {
         this.paintBody(graphics);
         this.paintSoftKeys(graphics);
         this.paintOverlays(graphics);
      }
   }

   public void paintSoftKeys(Graphics graphics) {
      BookMarkItem left;
      String leftName = this.leftSoftKey != null && this.leftSoftKey.visible?(left = this.leftSoftKey).name:null;
      BookMarkItem right;
      String rightName = this.rightSoftKey != null && this.rightSoftKey.visible?(right = this.rightSoftKey).name:null;
      Rect clip = this.contentClip;
      MediaUtil.readClipInto(graphics, clip);
      // The bar is the bottom Draw.barHeight pixels, and it is redrawn only when the current clip
      // overlaps that strip.
      if(MediaUtil.rectsIntersect(clip.x, clip.y, clip.width, clip.height, 0, this.bounds.height - Draw.barHeight, this.bounds.width, Draw.barHeight)) {
         Draw.drawSoftKeyBar(super.host.getScreenBounds(), leftName, rightName, graphics, this.canShowTip());
      }

      if(this.dialog != null) {
         // Anchors the dialog just above the bar: screen height 320, bar 30 and dialog height 100
         // give y = 190. paint calls this before paintOverlays draws the dialog.
         this.dialog.setPosition(0, super.host.getScreenBounds().height - Draw.barHeight - this.dialog.bounds.height);
      }

   }

   public boolean handleSpecialEvent(InputEvent event) {
      boolean handled = false;
      // A key press on either soft key is consumed even when that soft key is absent or hidden.
      if(257 == event.getEventType()) {
         if(super.host.isLeftKey(event.wParam)) {
            if(this.leftSoftKey != null && this.leftSoftKey.visible) {
               this.leftSoftKey.owner.onCommand(this.leftSoftKey.index, -1);
            }

            handled = true;
         } else if(super.host.isRightKey(event.wParam)) {
            if(this.rightSoftKey != null && this.rightSoftKey.visible) {
               this.rightSoftKey.owner.onCommand(this.rightSoftKey.index, -1);
            }

            handled = true;
         }
      } else if(260 == event.getEventType() && event.lParam >= this.bounds.y + this.bounds.height - Draw.barHeight) {
         // A tap in the bar splits its width into quarters. With width 240, x below 60 is the left
         // key, x above 180 the right key, and x between them becomes a synthetic key press. An x
         // of exactly 60 or 180 does nothing but is still consumed.
         int quarter = this.bounds.width / 4;
         if(event.wParam < quarter && this.leftSoftKey != null && this.leftSoftKey.visible) {
            this.leftSoftKey.owner.onCommand(this.leftSoftKey.index, -1);
         } else if(event.wParam > this.bounds.width - quarter && this.rightSoftKey != null && this.rightSoftKey.visible) {
            this.rightSoftKey.owner.onCommand(this.rightSoftKey.index, -1);
         } else if(event.wParam < quarter * 3 && event.wParam > quarter && this.canShowTip()) {
            // a tap in the middle of the bar is turned into a key press
            InputEvent keyEvent = new InputEvent(257);
            // quarter << 1 is the midpoint, so the left half of the middle area sends the char for
            // key 20 and the right half the char for key 19; with width 240, x 100 picks key 20.
            char key = event.wParam < quarter << 1?Fonts.getKeyChar(20):Fonts.getKeyChar(19);
            keyEvent.wParam = key;
            keyEvent.lParam = super.host.getGameAction(key);
            this.onKeyAction(keyEvent);
         }

         handled = true;
         this.pointerHeld = true;
      } else if(261 == event.getEventType() && this.pointerHeld) {
         handled = true;
      } else if(262 == event.getEventType() && this.pointerHeld) {
         handled = true;
         this.pointerHeld = false;
      }

      return handled;
   }

   /**
    * Later layers draw over earlier ones: dialog, then top menu, sub-menu and ticker.
    */
   public void paintOverlays(Graphics graphics) {
      if(this.dialog != null) {
         this.dialog.paint(graphics);
         // A dialog that hid itself during this paint is dropped and is not drawn again.
         if(!this.dialog.visible) {
            this.dialog = null;
         }
      }

      if(this.topMenu != null) {
         if(this.clearBackground) {
            // Shades the whole screen above the bar behind the top menu.
            Draw.shade(graphics, 0, 0, super.host.getScreenBounds().width, super.host.getScreenBounds().height - Draw.barHeight);
         }

         this.topMenu.setPosition(0, super.host.getScreenBounds().height - Draw.barHeight - this.topMenu.getHeight2());
         this.topMenu.paint(graphics);
      }

      if(this.subMenu != null) {
         this.subMenu.paint(graphics);
      }

      if(this.ticker != null) {
         // The ticker is advanced on each paint and drawn against the bar's top edge.
         this.ticker.update(false);
         this.ticker.paint(super.host.getScreenBounds().height - Draw.barHeight, graphics);
      }

   }

   /**
    * hitTest gets the current clip. When it matches the sub-menu (checked first) or the top menu,
    * only that menu is repainted, and true tells paint to skip the rest.
    */
   public boolean paintFocused(Graphics graphics) {
      MediaUtil.readClipInto(graphics, this.dialogClip);
      if(this.subMenu != null && this.subMenu.hitTest(this.dialogClip)) {
         this.subMenu.paint(graphics);
         return true;
      } else if(this.topMenu != null && this.topMenu.hitTest(this.dialogClip)) {
         this.topMenu.paint(graphics);
         return true;
      } else {
         return false;
      }
   }

   protected abstract void onBack();

   /**
    * Only the topmost pop-up gets the event, in the order ticker, top menu, sub-menu, and any
    * pop-up that is present consumes it. A menu that has become invisible is dropped and the
    * screen redrawn.
    */
   public boolean handleTopLayer(InputEvent event) {
      if(this.ticker != null) {
         this.ticker.handleEvent(event);
         return true;
      } else if(this.topMenu != null) {
         this.topMenu.handleEvent(event);
         if(!this.topMenu.getVisible()) {
            this.topMenu = null;
            super.host.redrawAll();
         }

         return true;
      } else if(this.subMenu != null) {
         this.subMenu.handleEvent(event);
         // subMenu is checked again because it may already be null at this point; onCommand 90 and
         // 91 clear it.
         if(this.subMenu != null && !this.subMenu.getVisible()) {
            this.subMenu = null;
            super.host.redrawAll();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * 87 goes back, 88 hides the top menu chain, 89 and 90 activate the current item of the top
    * menu or the sub-menu, and 91 closes the sub-menu. Commands 88 to 90 need their menu to be
    * non-null. Only these five commands trigger a redraw.
    */
   public void onCommand(int command, int argument) {
      boolean handled = true;
      switch(command) {
      case 87:
         this.onBack();
         break;
      case 88:
         this.topMenu.hideChain();
         if(!this.topMenu.getVisible()) {
            this.topMenu = null;
         }
         break;
      case 89:
         this.topMenu.activateCurrent();
         if(!this.topMenu.getVisible()) {
            this.topMenu = null;
         }
         break;
      case 90:
         this.subMenu.activateCurrent();
         // Unlike the top menu, the sub-menu is dropped after activation whether or not it is
         // still visible.
         this.subMenu = null;
         break;
      case 91:
         this.subMenu = null;
         break;
      default:
         handled = false;
      }

      if(handled) {
         super.host.redrawAll();
      }

   }

   protected abstract void updateSoftKeys();

   protected void onStateChanged(int state) {
   }

   public final void showPopup(String message, boolean flag) {
      // Replaces any existing dialog. The new one is drawn on the next paint, placed just above
      // the bar.
      this.dialog = new OverlayMenu((byte)0, message, (String)null, (String)null, flag);
      super.host.redrawAll();
   }

   private boolean canShowTip() {
      // True only when all of these hold: no pop-up of this screen is open; the current screen is
      // not a UrlSearchScreen or an InputScreen; it is not a ListScreen whose dialog2 has
      // finished; it is not an ActiveScreen in mode 0, 1, 3, 6, 7, 8, 12 or 13; and lastPointerX
      // is not -1. The result gates the tap in the middle of the bar and is passed to
      // Draw.drawSoftKeyBar.
      return super.host.getCurrentScreen() instanceof UrlSearchScreen?false:(this.ticker != null?false:(this.subMenu != null?false:(this.topMenu != null?false:(super.host.getCurrentScreen() instanceof InputScreen?false:(super.host.getCurrentScreen() instanceof ListScreen && ((ListScreen)super.host.getCurrentScreen()).dialog2 != null && ((ListScreen)super.host.getCurrentScreen()).dialog2.isFinished()?false:(super.host.getCurrentScreen() instanceof ActiveScreen && (((ActiveScreen)super.host.getCurrentScreen()).mode == 0 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 3 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 1 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 6 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 13 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 7 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 12 || ((ActiveScreen)super.host.getCurrentScreen()).mode == 8)?false:(GameCanvas.getInstance().lastPointerX != -1)))))));
   }

}
