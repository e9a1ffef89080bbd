/*
 * Runs the library end to end in Robolectric with ShadowGLES20 in place of GLES20. A FocusUILayer
 * registered on a StateHandler gets focus and transformation values, the main looper is idled so
 * the main-thread events land, and the circle it draws is printed. A 64 x 48 gradient is then
 * turned into a virtual mipmap atlas, and one 640 x 480 pass of each blur program is run. After
 * each pass the viewport and the uniform values that ShadowGLES20 holds under each name are
 * printed.
 */
package ly.img.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;

import java.util.Arrays;

import gpu.ShadowGLES20;
import ly.img.android.AppContext;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.layer.FocusUILayer;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library as an app uses it, with Robolectric as the Android host and the GPU stand-in of
 * stubs/: a focus layer follows the focus settings, and one pass of each blur program runs. It
 * prints and asserts nothing. Run it with {@code mvn -q test -Dtest=FocusBlurExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20.class)
public class FocusBlurExample {

  /**
   * Not square, so setters converting against the width give different numbers than against the
   * height.
   */
  private static final int PASS_WIDTH = 640;
  private static final int PASS_HEIGHT = 480;

  @Test
  public void run() {
    // Set first, because GlVertexShader reads its source through AppContext.get.
    AppContext.set(RuntimeEnvironment.getApplication());

    StateHandler stateHandler = new StateHandler();
    FocusUILayer layer = new FocusUILayer(RuntimeEnvironment.getApplication(), stateHandler);
    // Registered before the setters below, so each of their events reaches the layer.
    stateHandler.registerObject(layer);
    FocusSettings focusSettings = stateHandler.getStateModel(FocusSettings.class);
    // Mode and intensity arrive through the main looper, so they take effect only after the idle
    // below; position and radius apply at once.
    focusSettings.setFocusMode(FocusSettings.MODE.GAUSSIAN);
    focusSettings.setPosition(120, 80);
    focusSettings.setGradientRadius(50);
    focusSettings.setIntensity(0.75f);
    Matrix transformation = new Matrix();
    transformation.setScale(0.5f, 0.5f);
    transformation.postTranslate(10, 20);
    // Scale 0.5 then move (10, 20) maps the focus (120, 80) to (70, 60) and the radius 50 to 25,
    // the circle that gets printed.
    stateHandler.getStateModel(EditorShowState.class).setTransformation(transformation);
    // Runs the queued mode and intensity calls; without this the layer's mode is still NO_FOCUS
    // and nothing is drawn.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Focus at (120, 80), gradient radius 50, shown at scale 0.5 moved by (10, 20):");
    // View.draw reaches onDraw, and this Canvas prints the circle in place of drawing it.
    layer.draw(new Canvas() {
      @Override
      public void drawCircle(float cx, float cy, float radius, Paint paint) {
        System.out.printf("  FocusUILayer draws a circle at (%.1f, %.1f) of radius %.1f%n", cx, cy, radius);
      }
    });

    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 48; y++) {
      // 4 * 63 = 252 and 5 * 47 = 235, so every channel stays within 0..255.
      for (int x = 0; x < 64; x++) {
        bitmap.setPixel(x, y, Color.rgb(4 * x, 5 * y, 128));
      }
    }
    // 64 x 48 gives seven LODs (64 >> 6 = 1, while 64 >> 7 and 48 >> 7 are 0), ending in 2 x 1 and
    // 1 x 1 at the bottom of the column of a 96 x 48 atlas.
    GlVirtualMipMapTexture image = new GlVirtualMipMapTexture(bitmap);
    System.out.println("Passes of " + PASS_WIDTH + " x " + PASS_HEIGHT + " over a 64 x 48 image:");

    GlProgramGaussianBlur gaussian = new GlProgramGaussianBlur();
    // use comes before the setters: it builds the program and sets the pass size the converting
    // setters read.
    gaussian.use(PASS_WIDTH, PASS_HEIGHT);
    gaussian.setUniformImage(image);
    gaussian.setOffset(0, 0, 1, 1);
    // Converted against the width, as FocusBlurProgramsTest shows: 0.025 × 640 = 16.
    gaussian.setUniformBlurRadius(0.025f);
    gaussian.setUniformTexSize(64, 48);
    gaussian.setUniformDelta(1, 0);
    gaussian.draw();
    print("Gaussian: blur radius 0.025 of the width, delta (1, 0)",
        "texu_image", "lodRectu_image", "offset", "u_blurRadius", "u_texSize", "u_delta");

    GlProgramLinearBlur linear = new GlProgramLinearBlur();
    linear.use(PASS_WIDTH, PASS_HEIGHT);
    linear.setUniformImage(image);
    linear.setOffset(0, 0, 1, 1);
    // (160, 240) and (480, 120) px become (0.25, 0.5) and (0.75, 0.25) of the 640 x 480 pass.
    linear.setUniformStartPosition(160, 240);
    linear.setUniformEndPosition(480, 120);
    // 0.05 × 640 = 32.
    linear.setUniformBlurRadius(0.05f);
    linear.setUniformTexSize(64, 48);
    linear.setUniformDelta(0, 1);
    linear.draw();
    print("Linear: from (160, 240) to (480, 120) px, blur radius 0.05 of the width, delta (0, 1)",
        "u_startPosition", "u_endPosition", "u_blurRadius", "u_delta");

    GlProgramMirroredBlur mirrored = new GlProgramMirroredBlur();
    mirrored.use(PASS_WIDTH, PASS_HEIGHT);
    mirrored.setUniformImage(image);
    mirrored.setOffset(0, 0, 1, 1);
    // (0, 240) and (640, 240) px become (0, 0.5) and (1, 0.5).
    mirrored.setUniformStartPosition(0, 240);
    mirrored.setUniformEndPosition(640, 240);
    // Sizes convert against the width only: 48 / 640 = 0.075, and the gradient 96 / 640 = 0.15.
    mirrored.setUniformSize(48);
    mirrored.setUniformGradientSize(96);
    mirrored.setUniformBlurRadius(0.05f);
    mirrored.setUniformTexSize(64, 48);
    mirrored.setUniformDelta(1, 0);
    mirrored.draw();
    print("Mirrored: line (0, 240) to (640, 240) px, size 48 px, gradient 96 px, blur radius 0.05 of the width",
        "u_startPosition", "u_endPosition", "u_size", "u_gradientSize", "u_blurRadius");
  }

  private static void print(String pass, String... uniforms) {
    // The viewport is the one use set, here 0, 0, 640, 480.
    System.out.println("  " + pass + ", viewport " + Arrays.toString(ShadowGLES20.viewport()));
    for (String name : uniforms) {
      Object value = ShadowGLES20.uniform(name);
      System.out.println("    " + name + " = "
          + (value instanceof int[] ? Arrays.toString((int[]) value) : Arrays.toString((float[]) value)));
    }
  }
}
