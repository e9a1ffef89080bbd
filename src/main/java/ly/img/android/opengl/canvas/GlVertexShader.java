/*
 * Reads a whole raw resource as UTF-8 text into source for GlProgram to compile, reaching the
 * resources through AppContext.get.
 */
package ly.img.android.opengl.canvas;

import java.util.Scanner;

import ly.img.android.AppContext;

/** A vertex shader whose source is the text of a raw resource. */
public class GlVertexShader {

  final String source;

  public GlVertexShader(int rawResourceId) {
    Scanner scanner = new Scanner(AppContext.get().getResources().openRawResource(rawResourceId), "UTF-8");
    // The \A delimiter matches only at the start of input, so next returns the entire stream.
    source = scanner.useDelimiter("\\A").next();
    scanner.close();
  }
}
