package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.focus.R;

/* package */abstract class GlProgramBase_GaussianBlur extends GlProgram {

  /**
   * Uniform locations are looked up lazily on first use. -1 means not looked up yet, and
   * onHandlesInvalid puts every handle back to -1.
   */
  private int u_image_handle = -1;
  private int texu_image_handle = -1;
  private int lodRectu_image_handle = -1;
  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>used to access to the virtual MipMap Texture
   * <br><b>Source:</b>
   * <br> virtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for
   * more details.
   *
   * @param u_image The new value that will be set.
   */
  public void setUniformImage(GlVirtualMipMapTexture u_image) {
    if (u_image_handle == -1) {
      u_image_handle = getUniform("u_image");
    }
    // The texture is bound through texu_image and the LOD rectangles through lodRectu_image, both
    // declared for the virtualMipMap2D u_image.
    if (texu_image_handle == -1) {
      texu_image_handle = getUniform("texu_image");
    }
    if (lodRectu_image_handle == -1) {
      lodRectu_image_handle = getUniform("lodRectu_image");
    }
    u_image.bindTexture(texu_image_handle, GLES20.GL_TEXTURE0);
    int[] lodRectValues = u_image.getLodRectValues();
    // This uploads getLodCount() ivec4 values, so lodRectValues must hold at least 4 *
    // getLodCount() ints from index 0. For example, 3 LODs read 12 ints.
    GLES20.glUniform4iv(lodRectu_image_handle, u_image.getLodCount(), lodRectValues, 0);
  }

  private int offset_handle = -1;

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>Encoded Offset for virtual Pointers. see GlProgramProcessor for more Details
   *
   * @param offset0 The new x value that will be set.
   * @param offset1 The new y value that will be set.
   * @param offset2 The new z value that will be set.
   * @param offset3 The new w value that will be set.
   */
  public void setOffset(float offset0, float offset1, float offset2, float offset3) {
    if (offset_handle == -1) {
      offset_handle = getUniform("offset");
    }
    // Unlike the radius, the offset goes to the shader without any conversion.
    GLES20.glUniform4f(offset_handle, offset0, offset1, offset2, offset3);
  }

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>Encoded Offset for virtual Pointers. see GlProgramProcessor for more Details
   *
   * @param offset The new four items long float array value that will be set.
   */
  public void setOffset(@Size(4L) float[] offset) {
    if (offset_handle == -1) {
      offset_handle = getUniform("offset");
    }
    GLES20.glUniform4fv(offset_handle, 1, offset, 0);
  }

  private int u_blurRadius_handle = -1;

  /**
    * This function will try to convert the given arguments into pixel absolute values before they set
    * to the shader.
    *
    * <p>
    * <b>Description:</b>
    * <br>
    * size of the blur area
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #ABSOLUTE float u_blurRadius;
    *
    * @param u_blurRadius The new value, that will be set.
    */
  public void setUniformBlurRadius(float u_blurRadius) {
    // convertAbsolute turns the value into pixels first. The RawData variant skips this, so its
    // caller must already pass pixels.
    setUniformBlurRadiusRawData(convertAbsolute(u_blurRadius));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>size of the blur area
   * <br><b>Source:</b>
   * <br> uniform #ABSOLUTE float u_blurRadius;
   *
   * @param u_blurRadius The new value that will be set.
   */
  public void setUniformBlurRadiusRawData(float u_blurRadius) {
    if (u_blurRadius_handle == -1) {
      u_blurRadius_handle = getUniform("u_blurRadius");
    }
    GLES20.glUniform1f(u_blurRadius_handle, u_blurRadius);
  }

  private int u_texSize_handle = -1;

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>Size of the unscaled texture
   * <br><b>Source:</b>
   * <br>uniform vec2 u_texSize;
   *
   * @param u_texSizeX The new x value that will be set.
   * @param u_texSizeY The new y value that will be set.
   */
  public void setUniformTexSize(float u_texSizeX, float u_texSizeY) {
    if (u_texSize_handle == -1) {
      u_texSize_handle = getUniform("u_texSize");
    }
    GLES20.glUniform2f(u_texSize_handle, u_texSizeX, u_texSizeY);
  }

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>Size of the unscaled texture
   * <br><b>Source:</b>
   * <br>uniform vec2 u_texSize;
   *
   * @param u_texSize The new two items long float array value that will be set.
   */
  public void setUniformTexSize(@Size(2L) float[] u_texSize) {
    if (u_texSize_handle == -1) {
      u_texSize_handle = getUniform("u_texSize");
    }
    // glUniform2fv with count 1 reads two floats starting at index 0, which is why the array is
    // sized 2.
    GLES20.glUniform2fv(u_texSize_handle, 1, u_texSize, 0);
  }

  private int u_delta_handle = -1;

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>direction of the blur
   * <br><b>Source:</b>
   * <br>uniform vec2 u_delta;
   *
   * @param u_deltaX The new x value that will be set.
   * @param u_deltaY The new y value that will be set.
   */
  public void setUniformDelta(float u_deltaX, float u_deltaY) {
    if (u_delta_handle == -1) {
      u_delta_handle = getUniform("u_delta");
    }
    GLES20.glUniform2f(u_delta_handle, u_deltaX, u_deltaY);
  }

  /**
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>direction of the blur
   * <br><b>Source:</b>
   * <br>uniform vec2 u_delta;
   *
   * @param u_delta The new two items long float array value that will be set.
   */
  public void setUniformDelta(@Size(2L) float[] u_delta) {
    if (u_delta_handle == -1) {
      u_delta_handle = getUniform("u_delta");
    }
    GLES20.glUniform2fv(u_delta_handle, 1, u_delta, 0);
  }

  /**
   * The next setter call fetches a fresh location after this. Any new handle field must be reset
   * here too, or it keeps a stale location.
   */
  public void onHandlesInvalid() {
    u_image_handle = -1;
    texu_image_handle = -1;
    lodRectu_image_handle = -1;
    offset_handle = -1;
    u_blurRadius_handle = -1;
    u_texSize_handle = -1;
    u_delta_handle = -1;
  }

  /**
   * The fragment shader takes 11 taps, t = -5..5, along u_delta, spaced radius / u_texSize apart.
   * The tent weights 1 - |t|/5 add up to 5, so the end taps count for nothing. The LOD is
   * max(log2(radius / 5), 0), so a radius of 40 px samples LOD 3, and any radius of 5 px or less
   * stays at LOD 0.
   */
  public GlProgramBase_GaussianBlur() {
    super(new GlVertexShader(R.raw.vertex_shader_offset), new GlFragmentShader(
        "precision highp float;\n\nvirtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for more details.\n\nuniform #ABSOLUTE float u_blurRadius;\n\nuniform vec2 u_delta;\nuniform vec2 u_texSize;\n\nvarying vec2 v_texCoord;\n\nconst float blurSteps = 5.0;\nconst float EPSILON = 0.000001;\n\nvoid main() {\n    vec4 color = vec4(0.0);\n    float total = 0.0;\n\n    float radius = u_blurRadius;\n\n    float percent;\n    float weight;\n    vec4 samplePix;\n\n    float lod = max(log2(radius / blurSteps), 0.0);\n    for (float t = -blurSteps; t <= blurSteps; t++) {\n        percent = t / blurSteps;\n\n        samplePix = textureVirtualMipMap2D(u_image, v_texCoord + u_delta * percent * radius / u_texSize, lod);\n\n        weight = (1.0 - abs(percent));\n        color += samplePix * weight;\n        total += weight;\n    }\n\n    color /= max(total, EPSILON);\n\n    gl_FragColor = clamp(color, 0.0, 1.0);\n}\n"));
  }
}
