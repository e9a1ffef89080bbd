/*
 * Keeps one static Context. get returns the last one set, or null before any set, so set must run
 * before any GlVertexShader is made.
 */
package ly.img.android;

import android.content.Context;

/**
 * Holds the application's Context, set once by the app, for the parts of the library that read
 * resources without being handed a Context.
 */
public final class AppContext {

  private static Context context;

  private AppContext() {}

  public static void set(Context applicationContext) {
    context = applicationContext;
  }

  public static Context get() {
    return context;
  }
}
