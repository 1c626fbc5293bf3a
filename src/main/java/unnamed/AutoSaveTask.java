package unnamed;

final class AutoSaveTask implements Runnable {
   private final SplashScreen splash;

   AutoSaveTask(SplashScreen splash) {
      this.splash = splash;
   }

   public final void run() {
      // Ticks every 500 ms until loading is cleared; an interrupt only cuts one sleep short, and
      // the redraw still follows.
      while(this.splash.loading) {
         try {
            SplashScreen screen = this.splash;
            screen.dotPhase++;
            Thread.sleep(500L);
         } catch (InterruptedException ignored) {
         }

         GameCanvas.getInstance().redrawAll();
      }

   }
}
