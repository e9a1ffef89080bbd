/*
 * Builds an RGBA atlas texture from a Bitmap in the constructor. It counts the LODs and lays out
 * their rects, LOD 0 at the origin and each later one in a column at x = image width. It then
 * fills a byte buffer, halving each LOD from the one before, and uploads it with linear filtering.
 * getLodRectValues and bindTexture give a shader expanded by GlFragmentShader its lodRect array
 * and its sampler. The constructor and bindTexture make GL calls, so they need a current GL
 * context.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * One atlas texture holding an image at LOD 0 and each halved LOD after it, at most
 * {@link #MAX_LOD_COUNT}: LOD 0 on the left, the others stacked in a column to its right. A shader
 * samples it with textureVirtualMipMap2D (see GlFragmentShader).
 */
public class GlVirtualMipMapTexture {

  /** How many LOD rects a virtualMipMap2D uniform holds. */
  public static final int MAX_LOD_COUNT = 8;

  private final int texture;
  /**
   * Four ints per LOD (x, y, width, height in atlas pixels); its length divided by 4 is the LOD
   * count.
   */
  private final int[] lodRects;

  public GlVirtualMipMapTexture(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int count = 1;
    // A LOD is added while either side still halves to at least 1, up to 8. A 6 x 4 image gets 3
    // LODs, since 6 >> 2 = 1 but 6 >> 3 = 0 and 4 >> 3 = 0; a 1024 x 2 image stops at the cap.
    while (count < MAX_LOD_COUNT && (width >> count > 0 || height >> count > 0)) {
      count++;
    }
    // LOD 0 keeps x = y = 0 from the zeroed array.
    lodRects = new int[4 * count];
    lodRects[2] = width;
    lodRects[3] = height;
    int atlasHeight = height;
    for (int lod = 1, y = 0; lod < count; lod++) {
      // A side that halves past zero stays 1. For 1024 x 2, LOD 7 is 8 x 1, and LODs 1 to 6 are
      // each 1 row high.
      int lodHeight = Math.max(1, height >> lod);
      lodRects[4 * lod] = width;
      // Each later LOD sits directly below the one before, starting at row 0.
      lodRects[4 * lod + 1] = y;
      lodRects[4 * lod + 2] = Math.max(1, width >> lod);
      lodRects[4 * lod + 3] = lodHeight;
      y += lodHeight;
      // The column can be taller than LOD 0 only for wide, flat images; otherwise the image height
      // rules.
      atlasHeight = Math.max(atlasHeight, y);
    }
    // LOD 1 is the widest in the column, so the atlas is image width plus its width: 6 x 4 gives 9
    // x 4, and a 1-LOD image is just its own size.
    int atlasWidth = width + (count > 1 ? lodRects[6] : 0);

    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    // Four bytes per pixel. A direct buffer starts zeroed, so atlas cells no LOD covers upload as
    // transparent black.
    ByteBuffer atlas = ByteBuffer.allocateDirect(atlasWidth * atlasHeight * 4);
    for (int lod = 0; lod < count; lod++) {
      int x0 = lodRects[4 * lod];
      int y0 = lodRects[4 * lod + 1];
      int w = lodRects[4 * lod + 2];
      int h = lodRects[4 * lod + 3];
      if (lod > 0) {
        // The previous LOD's width and height sit just before this rect, so each LOD is halved
        // from the one before and not from LOD 0.
        pixels = half(pixels, lodRects[4 * lod - 2], lodRects[4 * lod - 1], w, h);
      }
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int argb = pixels[y * w + x];
          // Positioned per pixel, because the rows of a LOD are not contiguous in the atlas.
          atlas.position(((y0 + y) * atlasWidth + x0 + x) * 4);
          // ARGB int to R, G, B, A bytes: 0xFF102030 becomes 10 20 30 FF, and >>> brings the alpha
          // down unsigned.
          atlas.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
      }
    }
    // Rewound so glTexImage2D reads from the first byte.
    atlas.position(0);

    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    texture = ids[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    // No GL mip chain is built; the shader chooses and blends LODs itself, and CLAMP_TO_EDGE keeps
    // edge samples from wrapping around.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, atlasWidth, atlasHeight, 0,
        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, atlas);
  }

  /** Each pixel of the halved image is the mean of the 2 x 2 pixels it covers, per channel. */
  private static int[] half(int[] pixels, int width, int height, int halfWidth, int halfHeight) {
    int[] half = new int[halfWidth * halfHeight];
    for (int y = 0; y < halfHeight; y++) {
      // Rows and columns past the source edge are clamped to the last one, so an odd or 1-pixel
      // side reuses its edge pixel.
      int top = Math.min(2 * y, height - 1) * width;
      int bottom = Math.min(2 * y + 1, height - 1) * width;
      for (int x = 0; x < halfWidth; x++) {
        int left = Math.min(2 * x, width - 1);
        int right = Math.min(2 * x + 1, width - 1);
        int mean = 0;
        for (int shift = 0; shift < 32; shift += 8) {
          int sum = (pixels[top + left] >>> shift & 0xFF) + (pixels[top + right] >>> shift & 0xFF)
              + (pixels[bottom + left] >>> shift & 0xFF) + (pixels[bottom + right] >>> shift & 0xFF);
          // Adding 2 before dividing by 4 rounds to nearest. An alpha of 0xFF, 0xFF, 0x80 and 0xFF
          // gives (893 + 2) / 4 = 0xDF, and each mean fits its 8 bits.
          mean |= (sum + 2) / 4 << shift;
        }
        half[y * halfWidth + x] = mean;
      }
    }
    return half;
  }

  public int getLodCount() {
    return lodRects.length / 4;
  }

  /** x, y, width and height in atlas pixels of each LOD, from LOD 0. */
  public int[] getLodRectValues() {
    // Returns the field itself, so writes into the array change the rects this texture reports.
    return lodRects;
  }

  /** Activates the texture unit, binds the atlas to it and points the sampler uniform at it. */
  public void bindTexture(int uniformHandle, int textureUnit) {
    GLES20.glActiveTexture(textureUnit);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    // The sampler gets the unit index, so GL_TEXTURE0 gives 0.
    GLES20.glUniform1i(uniformHandle, textureUnit - GLES20.GL_TEXTURE0);
  }
}
