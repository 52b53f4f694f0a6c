/**
 * Runs a background loop that wakes about every 250 ms and never exits; start stores the canvas
 * and launches it. When more than 1500 ms passed since the previous pass, paused is false and
 * GameController.sceneId is nonzero, it calls hideNotify then showNotify on the canvas.
 */
public final class RefreshTimer implements Runnable {
   private static MainCanvas canvas = null;
   private static boolean paused;
   private long lastTick;

   RefreshTimer() {
      paused = false;
   }

   public static final void start(MainCanvas target) {
      canvas = target;
      (new Thread(new RefreshTimer())).start();
   }

   public final void run() {
      lastTick = System.currentTimeMillis();

      while (true) {
         long curTime = System.currentTimeMillis();

         if (!paused && curTime - lastTick > 1500L && GameController.sceneId != 0) {
            canvas.hideNotify();
            canvas.showNotify();
         }

         lastTick = curTime;
         Thread.yield();

         try {
            Thread.sleep(250L);
         } catch (Exception ignored) {
         }
      }
   }
}
