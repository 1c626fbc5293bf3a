/*
 * Draws a full-screen splash: either a logo image or fallback text, with a status line whose dots
 * animate and, in mode 1, soft-key labels. The first paintBody does all the setup in one pass
 * (timing, captions, logo and background colour) and starts an AutoSaveTask thread; later paints
 * only choose and draw the status text. Timeouts use a private clock started by the first
 * canShowTip call. onShow holds its caller until the minimum display time has passed, and commands
 * 103 and 104 from the soft keys close the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup and progress screen. Mode 0 shows the logo and text from Config2. Modes 1 and 2 switch
 * HttpTransport off while shown (which starts the network probe), report its result and switch
 * it on again when they end.
 */
public final class SplashScreen extends BaseScreen {
   /**
    * 0, 1 or 2, set by the caller; nothing here changes it.
    */
   int mode;
   /**
    * The controller's screenSet, switched inactive and active together with HttpTransport.
    */
   private HttpTransport menu;
   /**
    * The number of trailing dots is dotPhase % 4; nothing in this class advances it.
    */
   int dotPhase;
   /**
    * 120000 ms: two minutes after the clock starts, canShowTip reports a timeout.
    */
   private long timeoutMillis = 120000L;
   private long startTime;
   private String statusText = "";
   private boolean started;
   private boolean waiting;
   private BrowserController host2;
   private Image logoImage;
   /**
    * Fill colour for the whole screen; the default holds unless a logo decodes.
    */
   private int backgroundColor = 11366;
   /**
    * Set only by mode 0's setup. It stays 0 in modes 1 and 2, so onShow never waits for them.
    */
   private int minDisplayMillis;
   /**
    * Time of the first paint; 0 until then.
    */
   private long shownAt;
   boolean loading;

   public SplashScreen(BrowserController controller, int mode) {
      super(controller.midlet);
      this.mode = mode;
      this.host2 = controller;
      this.menu = controller.screenSet;
   }

   // Starts the clock on the first call and reports true once the timeout has passed.
   private boolean canShowTip() {
      // Being private, this does not replace BaseScreen's canShowTip; calls made inside the base
      // class still use that one.
      long now = System.currentTimeMillis();
      // A startTime below 1 means the clock has not started, and the call that starts it always
      // returns false.
      if(this.startTime < 1L) {
         this.startTime = now;
      } else if(this.startTime + this.timeoutMillis < now) {
         return true;
      }

      return false;
   }

   protected final void paintBody(Graphics graphics) {
      // Setup runs only once, on the first paint, because started is set straight away.
      if(!this.started) {
         if(this.shownAt == 0L) {
            this.shownAt = System.currentTimeMillis();
         }

         SplashScreen splash = this;
         splash.started = true;
         if(splash.mode != 0) {
            HttpTransport.setAllowed(false);
            splash.menu.setActive(false);
         }

         if(1 == splash.mode) {
            splash.statusText = Menu.getCaption(182);
         } else if(2 == splash.mode) {
            splash.statusText = Menu.getCaption(201);
         } else {
            splash.statusText = Menu.getCaption(188);
            // imageData is read before releaseSplash and used after it.
            Config2.loadSplash();
            byte[] imageData = Config2.splashData;
            if(Config2.splashConfig != null) {
               splash.minDisplayMillis = Config2.splashConfig.durationSeconds;
               // Seconds to milliseconds: a duration of 3 gives 3000.
               splash.minDisplayMillis *= 1000;
            } else {
               splash.minDisplayMillis = 2000;
            }

            Config2.releaseSplash();
            if(imageData != null) {
               try {
                  splash.logoImage = Image.createImage(imageData, 0, imageData.length);
                  int[] pixel = new int[2];
                  // Reads the single pixel at (0, 0) into pixel[0].
                  splash.logoImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                  // the image's top-left pixel becomes the background colour
                  splash.backgroundColor = pixel[0];
               } catch (Exception e) {
                  // A logo that fails to decode falls back to the text layout.
                  splash.logoImage = null;
               }
            }
         }

         // loading stays true until onShow is called with stillLoading false.
         splash.loading = true;
         (new Thread(new AutoSaveTask(splash))).start();
      }

      SplashScreen screen;
      String text = (screen = this).statusText;
      // In modes 1 and 2, a blocked transport, or else an unavailable one or a timeout, replaces
      // the status with a result caption and sets waiting. Otherwise the dots animate: dotPhase 6
      // shows two dots, and any multiple of 4 shows none.
      if(screen.mode != 0 && HttpTransport.isBlocked()) {
         text = Menu.getCaption(183);
         screen.waiting = true;
      } else if(screen.mode != 0 && (!HttpTransport.isAvailable() || screen.canShowTip())) {
         text = Menu.getCaption(184);
         screen.waiting = true;
      } else {
         switch(screen.dotPhase % 4) {
         case 1:
            text = (new StringBuffer()).append(screen.statusText).append(".").toString();
            break;
         case 2:
            text = (new StringBuffer()).append(screen.statusText).append("..").toString();
            break;
         case 3:
            text = (new StringBuffer()).append(screen.statusText).append("...").toString();
         }
      }

      String label = text;
      int width = this.host.getScreenBounds().width;
      int height = this.host.getScreenBounds().height;
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(this.host.getScreenBounds().x, this.host.getScreenBounds().y, width, height);
      if(this.logoImage != null) {
         // Anchor 3 is HCENTER | VCENTER, which centres the logo on the screen and draws no text
         // over it. Modes 1 and 2 never load a logo, so they always take the text branch below,
         // which holds the status line and the end of mode 2.
         graphics.drawImage(this.logoImage, this.bounds.width / 2, this.bounds.height / 2, 3);
      } else {
         // Offset that centres the title and version lines as a pair: height 320 with font heights
         // 20 and 16 gives 142.
         int top = (height - Fonts.bigFont.getHeight() - Fonts.titleFont.getHeight()) / 2;
         graphics.setColor(16777215);
         graphics.setFont(Fonts.titleFont);
         String caption;
         graphics.drawString(caption = "\u624b\u673aQQ\u6d4f\u89c8\u5668", (width - Fonts.titleFont.stringWidth(caption)) / 2, top, 20);
         graphics.setColor(3577558);
         graphics.setFont(Fonts.bigFont);
         graphics.drawString(caption = "Mini3.0", (width - Fonts.bigFont.stringWidth(caption)) / 2, top + Fonts.titleFont.getHeight(), 20);
         graphics.setFont(Fonts.textFont);
         graphics.setColor(16777215);
         // centred on the text without dots so it does not shift while they animate
         graphics.drawString(label, (width - Fonts.textFont.stringWidth(this.statusText)) / 2, height - Fonts.smallFont.getHeight() * 2 - 14 - Fonts.textFont.getHeight(), 20);
         graphics.setColor(1657215);
         graphics.setFont(Fonts.smallFont);
         // Two small lines stacked 8 px above the bottom two font-heights. Anchor 20 is TOP |
         // LEFT, with x computed to centre each string.
         graphics.drawString("Copyright(C) 1998-2012 Example Soft.", (width - Fonts.smallFont.stringWidth("Copyright(C) 1998-2012 Example Soft.")) / 2, height - Fonts.smallFont.getHeight() * 2 - 8, 20);
         graphics.drawString(caption = "All Rights Reserved.", (width - Fonts.smallFont.stringWidth(caption)) / 2, height - Fonts.smallFont.getHeight() * 2 - 8 + Fonts.smallFont.getHeight(), 20);
         // Runs on any paint in mode 2 once waiting is set, after the result text is drawn; the
         // 500 ms sleep blocks the painting thread.
         if(2 == this.mode && this.waiting) {
            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
               ;
            }

            // The first run ends here: later starts skip the network initialisation screen.
            RecordStoreDb.getDb3Store().putInt(65539, 1);
            HttpTransport.setAllowed(true);
            this.menu.setActive(true);
            // wakeUp is called last, after the transport and the screen set are switched on again.
            this.host2.wakeUp();
         }

      }
   }

   /**
    * 103 and 104 are the ids of the soft keys built in updateSoftKeys. Any other command is
    * ignored, so the base commands 87 to 91 do nothing here.
    */
   public final void onCommand(int command, int argument) {
      switch(command) {
      case 103:
      case 104:
         // The check is over: the transport switched off by the first paint is switched on again.
         HttpTransport.setAllowed(true);
         this.menu.setActive(true);
         ((Widget)this).host.popScreenIfNeeded();
         ((Widget)this).host.redrawAll();
      default:
      }
   }

   /**
    * Blocks the caller for whatever remains of minDisplayMillis since the first paint: 2000 ms
    * with 500 ms already shown sleeps 1500 ms. Before any paint shownAt is 0, so remaining is
    * negative and nothing waits.
    */
   public final void onShow(boolean stillLoading) {
      long remaining;
      if((remaining = (long)this.minDisplayMillis + this.shownAt - System.currentTimeMillis()) > 0L && System.currentTimeMillis() - this.shownAt <= (long)this.minDisplayMillis) {
         try {
            Thread.sleep(remaining);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      if(!stillLoading) {
         this.loading = false;
      }

   }

   /**
    * Outside mode 1 there are no soft keys. In mode 1 a check still in progress (not blocked,
    * available, not timed out) offers command 104 on the right, and any result offers 103 on the
    * left.
    */
   protected final void updateSoftKeys() {
      if(1 != this.mode) {
         this.leftSoftKey = this.rightSoftKey = null;
      } else if(!HttpTransport.isBlocked() && HttpTransport.isAvailable() && !this.canShowTip()) {
         this.leftSoftKey = null;
         this.rightSoftKey = new BookMarkItem(Menu.getCaption(2), 104, this, 0);
      } else {
         this.leftSoftKey = new BookMarkItem(Menu.getCaption(0), 103, this, 0);
         this.rightSoftKey = null;
      }
   }

   /**
    * Draws only the labels, with no bar background and no dialog placement. padding centres the
    * small font in the bar, so bar 30 and font 14 give 8. Left is drawn at x 2 with TOP | LEFT,
    * right at width - 2 with TOP | RIGHT (anchor 24), and empty labels are skipped.
    */
   public final void paintSoftKeys(Graphics graphics) {
      graphics.setFont(Fonts.smallFont);
      graphics.setColor(16777215);
      int barTop = this.bounds.y + this.bounds.height - Draw.barHeight;
      int padding = (Draw.barHeight - Fonts.smallFont.getHeight()) / 2;
      BookMarkItem left;
      String leftName = this.leftSoftKey == null?null:(left = this.leftSoftKey).name;
      BookMarkItem right;
      String rightName = this.rightSoftKey == null?null:(right = this.rightSoftKey).name;
      if(leftName != null && leftName.length() > 0) {
         Fonts.drawText(leftName, 2, barTop + padding, 20, graphics);
      }

      if(rightName != null && rightName.length() > 0) {
         Fonts.drawText(rightName, this.bounds.width - 2, barTop + padding, 24, graphics);
      }

   }

   /**
    * Key and pointer input is ignored; soft keys still work because BaseScreen.onEvent handles
    * them before these hooks.
    */
   protected final void onKeyAction(InputEvent event) {
   }

   protected final void onPointerAction(InputEvent event) {
   }

   /**
    * Nothing in this class reaches it, because onCommand here does not pass 87 on to the base.
    */
   protected final void onBack() {
   }
}
