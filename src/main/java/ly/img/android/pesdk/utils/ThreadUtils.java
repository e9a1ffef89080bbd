/*
 * Queues runnables on the main looper; Handler.post always queues, so even a main-thread caller
 * gets the run later.
 */
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

  private ThreadUtils() {}

  /** Posts the runnable to the main looper. */
  public static void runOnMainThread(MainThreadRunnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public interface MainThreadRunnable extends Runnable {
  }
}
