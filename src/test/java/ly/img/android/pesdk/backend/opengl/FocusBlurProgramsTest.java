/*
 * Runs one pass of each focus blur program against ShadowGLES20, twice. Each setter's upload is
 * checked by reading the uniform back by name. Each uniform name must be looked up once per pass,
 * with onHandlesInvalid between the passes. Other tests check that the processed shaders compile
 * with glslangValidator, and the atlas bytes and LOD rects of GlVirtualMipMapTexture.
 */
package ly.img.android.pesdk.backend.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gpu.ShadowGLES20;
import ly.img.android.AppContext;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A blur pass of each focus program, read back through the GPU stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20.class)
public class FocusBlurProgramsTest {

  /** Not square, so that a conversion against the wrong side shows. */
  private static final int WIDTH = 400;
  private static final int HEIGHT = 200;

  /**
   * Every name asked for through the overridden getUniform, across both passes, so lookups can be
   * counted.
   */
  private final List<String> lookups = new ArrayList<>();
  private GlVirtualMipMapTexture image;

  @Before
  public void setUp() {
    AppContext.set(RuntimeEnvironment.getApplication());
    // 6 x 4 gives three LODs, with rects (0, 0, 6, 4), (6, 0, 3, 2) and (6, 2, 1, 1) in a 9 x 4
    // atlas, as assertImageAndLookups checks.
    image = new GlVirtualMipMapTexture(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
  }

  /**
   * Passes the location through unchanged; it only records the name.
   */
  private int lookUp(String name, int location) {
    lookups.add(name);
    return location;
  }

  private static void assertUniform(String name, float... expected) {
    assertArrayEquals(name, expected, (float[]) ShadowGLES20.uniform(name), 1e-6f);
  }

  /**
   * times is the pass number: each name is asked for once in pass 1, however many setters use it,
   * and once more after onHandlesInvalid, so the running total equals the pass.
   */
  private void assertImageAndLookups(int times, String... names) {
    // The sampler points at texture unit 0.
    assertArrayEquals(new int[] {0}, (int[]) ShadowGLES20.uniform("texu_image"));
    assertArrayEquals(new int[] {0, 0, 6, 4, 6, 0, 3, 2, 6, 2, 1, 1}, (int[]) ShadowGLES20.uniform("lodRectu_image"));
    assertArrayEquals(new int[] {0, 0, WIDTH, HEIGHT}, ShadowGLES20.viewport());
    for (String name : names) {
      assertEquals(name, times, Collections.frequency(lookups, name));
    }
  }

  @Test
  public void gaussianBlurPassUploadsEachSetter() {
    // Overriding getUniform is how the test sees each lookup the setters make.
    GlProgramGaussianBlur program = new GlProgramGaussianBlur() {
      @Override
      public int getUniform(String name) {
        return lookUp(name, super.getUniform(name));
      }
    };
    // The second pass repeats everything after onHandlesInvalid, to show the setters look their
    // uniforms up again.
    for (int pass = 1; pass <= 2; pass++) {
      program.use(WIDTH, HEIGHT);
      program.setUniformImage(image);
      // offset has no conversion: both overloads upload the four floats as given.
      program.setOffset(0.1f, 0.2f, 0.5f, 0.6f);
      assertUniform("offset", 0.1f, 0.2f, 0.5f, 0.6f);
      program.setOffset(new float[] {0.3f, 0.4f, 0.7f, 0.8f});
      assertUniform("offset", 0.3f, 0.4f, 0.7f, 0.8f);
      program.setUniformBlurRadius(0.05f);
      // setUniformBlurRadius converts against the width (0.05 × 400 = 20); the RawData setter
      // uploads 7 unchanged.
      assertUniform("u_blurRadius", 20);
      program.setUniformBlurRadiusRawData(7);
      assertUniform("u_blurRadius", 7);
      program.setUniformTexSize(6, 4);
      // The texture size is never converted; both overloads upload it as given.
      assertUniform("u_texSize", 6, 4);
      program.setUniformTexSize(new float[] {3, 2});
      assertUniform("u_texSize", 3, 2);
      program.setUniformDelta(1, 0);
      assertUniform("u_delta", 1, 0);
      program.setUniformDelta(new float[] {0, 1});
      assertUniform("u_delta", 0, 1);
      program.draw();
      assertImageAndLookups(pass, "u_image", "texu_image", "lodRectu_image", "offset", "u_blurRadius",
          "u_texSize", "u_delta");
      program.onHandlesInvalid();
    }
  }

  @Test
  public void linearBlurPassUploadsEachSetter() {
    GlProgramLinearBlur program = new GlProgramLinearBlur() {
      @Override
      public int getUniform(String name) {
        return lookUp(name, super.getUniform(name));
      }
    };
    for (int pass = 1; pass <= 2; pass++) {
      program.use(WIDTH, HEIGHT);
      program.setUniformImage(image);
      program.setUniformStartPosition(100, 100);
      // (100, 100) of the 400 x 200 pass gives (0.25, 0.5); converting y against the width would
      // give 0.25 and fail here.
      assertUniform("u_startPosition", 0.25f, 0.5f);
      program.setUniformStartPositionRawData(0.1f, 0.2f);
      assertUniform("u_startPosition", 0.1f, 0.2f);
      program.setUniformStartPositionRawData(new float[] {0.3f, 0.4f});
      assertUniform("u_startPosition", 0.3f, 0.4f);
      program.setUniformEndPosition(300, 50);
      // 300 / 400 = 0.75 and 50 / 200 = 0.25.
      assertUniform("u_endPosition", 0.75f, 0.25f);
      program.setUniformEndPositionRawData(0.5f, 0.6f);
      assertUniform("u_endPosition", 0.5f, 0.6f);
      program.setUniformEndPositionRawData(new float[] {0.7f, 0.8f});
      assertUniform("u_endPosition", 0.7f, 0.8f);
      program.setOffset(0, 0, 1, 1);
      assertUniform("offset", 0, 0, 1, 1);
      program.setOffset(new float[] {0.5f, 0, 0.5f, 1});
      assertUniform("offset", 0.5f, 0, 0.5f, 1);
      program.setUniformBlurRadius(0.1f);
      // 0.1 × 400 = 40.
      assertUniform("u_blurRadius", 40);
      program.setUniformBlurRadiusRawData(3);
      assertUniform("u_blurRadius", 3);
      program.setUniformTexSize(6, 4);
      assertUniform("u_texSize", 6, 4);
      program.setUniformTexSize(new float[] {3, 2});
      assertUniform("u_texSize", 3, 2);
      program.setUniformDelta(1, 0);
      assertUniform("u_delta", 1, 0);
      program.setUniformDelta(new float[] {0, 1});
      assertUniform("u_delta", 0, 1);
      program.draw();
      assertImageAndLookups(pass, "u_image", "texu_image", "lodRectu_image", "u_startPosition", "u_endPosition",
          "offset", "u_blurRadius", "u_texSize", "u_delta");
      program.onHandlesInvalid();
    }
  }

  @Test
  public void mirroredBlurPassUploadsEachSetter() {
    GlProgramMirroredBlur program = new GlProgramMirroredBlur() {
      @Override
      public int getUniform(String name) {
        return lookUp(name, super.getUniform(name));
      }
    };
    for (int pass = 1; pass <= 2; pass++) {
      program.use(WIDTH, HEIGHT);
      program.setUniformImage(image);
      program.setUniformGradientSize(40);
      // Sizes convert against the width: 40 / 400 = 0.1, and below, 20 / 400 = 0.05.
      assertUniform("u_gradientSize", 0.1f);
      program.setUniformGradientSizeRawData(0.3f);
      assertUniform("u_gradientSize", 0.3f);
      program.setUniformSize(20);
      assertUniform("u_size", 0.05f);
      program.setUniformSizeRawData(0.2f);
      assertUniform("u_size", 0.2f);
      program.setUniformStartPosition(100, 100);
      assertUniform("u_startPosition", 0.25f, 0.5f);
      program.setUniformStartPositionRawData(0.1f, 0.2f);
      assertUniform("u_startPosition", 0.1f, 0.2f);
      program.setUniformStartPositionRawData(new float[] {0.3f, 0.4f});
      assertUniform("u_startPosition", 0.3f, 0.4f);
      program.setUniformEndPosition(300, 50);
      assertUniform("u_endPosition", 0.75f, 0.25f);
      program.setUniformEndPositionRawData(0.5f, 0.6f);
      assertUniform("u_endPosition", 0.5f, 0.6f);
      program.setUniformEndPositionRawData(new float[] {0.7f, 0.8f});
      assertUniform("u_endPosition", 0.7f, 0.8f);
      program.setOffset(0, 0, 1, 1);
      assertUniform("offset", 0, 0, 1, 1);
      program.setOffset(new float[] {0.5f, 0, 0.5f, 1});
      assertUniform("offset", 0.5f, 0, 0.5f, 1);
      program.setUniformBlurRadius(0.1f);
      assertUniform("u_blurRadius", 40);
      program.setUniformBlurRadiusRawData(3);
      assertUniform("u_blurRadius", 3);
      program.setUniformTexSize(6, 4);
      assertUniform("u_texSize", 6, 4);
      program.setUniformTexSize(new float[] {3, 2});
      assertUniform("u_texSize", 3, 2);
      program.setUniformDelta(1, 0);
      assertUniform("u_delta", 1, 0);
      program.setUniformDelta(new float[] {0, 1});
      assertUniform("u_delta", 0, 1);
      program.draw();
      // The order of names does not matter, since each is counted on its own.
      assertImageAndLookups(pass, "u_gradientSize", "u_image", "texu_image", "lodRectu_image", "u_endPosition",
          "offset", "u_startPosition", "u_blurRadius", "u_size", "u_texSize", "u_delta");
      program.onHandlesInvalid();
    }
  }

  @Test
  public void processedShadersCompileAsGlslEs100() throws Exception {
    for (GlProgram program : new GlProgram[] {
        new GlProgramGaussianBlur(), new GlProgramLinearBlur(), new GlProgramMirroredBlur()}) {
      // use builds the program, so both shader sources have reached ShadowGLES20.
      program.use(WIDTH, HEIGHT);
      String fragment = ShadowGLES20.shaderSource(GLES20.GL_FRAGMENT_SHADER);
      // (?s) lets .* cross lines, so no marker may be left anywhere in the processed text.
      assertFalse(fragment, fragment.matches("(?s).*(#ABSOLUTE|#RELATIVE|virtualMipMap2D#).*"));
      assertCompiles(fragment, ".frag");
      assertCompiles(ShadowGLES20.shaderSource(GLES20.GL_VERTEX_SHADER), ".vert");
    }
  }

  private static void assertCompiles(String source, String stage) throws Exception {
    File file = File.createTempFile("shader", stage);
    file.deleteOnExit();
    Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
    // Needs glslangValidator on the PATH; it takes the stage from the .frag or .vert ending, and
    // exit 0 means the source compiled.
    Process validator = new ProcessBuilder("glslangValidator", file.getPath()).redirectErrorStream(true).start();
    String output = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // On failure, the message holds the validator's output followed by the source.
    assertEquals(output + source, 0, validator.waitFor());
  }

  @Test
  public void atlasHoldsEachHalvedLodUpToTheLimit() {
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    bitmap.setPixel(0, 0, 0xFF102030);
    bitmap.setPixel(1, 0, 0xFF506070);
    bitmap.setPixel(0, 1, 0x80000000);
    bitmap.setPixel(1, 1, 0xFFFFFFFF);
    // count is 2, since 2 >> 1 = 1 and 2 >> 2 = 0. LOD 1 is the rounded mean per channel: red is
    // (0x10 + 0x50 + 0x00 + 0xFF + 2) / 4 = 0x58, green 0x60, blue 0x68, alpha 0xDF. The atlas
    // cell below it is never written and stays 0.
    GlVirtualMipMapTexture texture = new GlVirtualMipMapTexture(bitmap);
    assertEquals(2, texture.getLodCount());
    // LOD 0 covers 2 x 2 at the origin, and LOD 1 is 1 x 1 at x = 2.
    assertArrayEquals(new int[] {0, 0, 2, 2, 2, 0, 1, 1}, texture.getLodRectValues());
    // RGBA rows of the 3 x 2 atlas: LOD 0 left, the mean of its four pixels right of it.
    assertArrayEquals(new byte[] {
        0x10, 0x20, 0x30, (byte) 0xFF, 0x50, 0x60, 0x70, (byte) 0xFF, 0x58, 0x60, 0x68, (byte) 0xDF,
        0, 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0},
        ShadowGLES20.textureImage());

    // 1024 x 2 would need more than eight LODs, so the count stops at the cap. The last rect, LOD
    // 7, sits at x 1024 below the six 1-row LODs before it, and is 1024 >> 7 = 8 wide and 1 high.
    texture = new GlVirtualMipMapTexture(Bitmap.createBitmap(1024, 2, Bitmap.Config.ARGB_8888));
    assertEquals(GlVirtualMipMapTexture.MAX_LOD_COUNT, texture.getLodCount());
    int[] rects = texture.getLodRectValues();
    assertArrayEquals(new int[] {1024, 6, 8, 1},
        Arrays.copyOfRange(rects, rects.length - 4, rects.length));
  }
}
