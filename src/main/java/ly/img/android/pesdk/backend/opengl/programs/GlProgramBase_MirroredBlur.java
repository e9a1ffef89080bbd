package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.focus.R;

/* package */abstract class GlProgramBase_MirroredBlur extends GlProgram {

  /**
   * u_gradientSize is the width of the ramp from sharp to fully blurred on each side of the sharp
   * band.
   */
  private int u_gradientSize_handle = -1;

  /**
    * This function will try to convert the given arguments into screen relative values before they set
    * to the shader.
    *
    * <p>
    * <b>Description:</b>
    * <br>
    * range of the approximation
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #RELATIVE float u_gradientSize;
    *
    * @param u_gradientSize The new value, that will be set.
    */
  public void setUniformGradientSize(float u_gradientSize) {
    // convertRelative puts the ramp width in the same relative units as u_size and the positions,
    // since the shader subtracts and divides them directly.
    setUniformGradientSizeRawData(convertRelative(u_gradientSize));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>range of the approximation
   * <br><b>Source:</b>
   * <br> uniform #RELATIVE float u_gradientSize;
   *
   * @param u_gradientSize The new value that will be set.
   */
  public void setUniformGradientSizeRawData(float u_gradientSize) {
    if (u_gradientSize_handle == -1) {
      u_gradientSize_handle = getUniform("u_gradientSize");
    }
    GLES20.glUniform1f(u_gradientSize_handle, u_gradientSize);
  }

  /**
   * Locations are cached lazily, with -1 meaning not looked up yet. onHandlesInvalid resets all
   * eleven handles.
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
    if (texu_image_handle == -1) {
      texu_image_handle = getUniform("texu_image");
    }
    if (lodRectu_image_handle == -1) {
      lodRectu_image_handle = getUniform("lodRectu_image");
    }
    u_image.bindTexture(texu_image_handle, GLES20.GL_TEXTURE0);
    int[] lodRectValues = u_image.getLodRectValues();
    // This uploads getLodCount() ivec4 values, which is 4 ints per LOD from index 0 of
    // lodRectValues.
    GLES20.glUniform4iv(lodRectu_image_handle, u_image.getLodCount(), lodRectValues, 0);
  }

  private int u_endPosition_handle = -1;

  /**
    * This function will try to convert the given arguments into screen relative values before they set
    * to the shader.
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #RELATIVE vec2 u_endPosition;
    *
    * @param u_endPositionX The new x component, that will be set to the uniform.
    * @param u_endPositionY The new y component, that will be set to the uniform.
    */
  public void setUniformEndPosition(float u_endPositionX,
      float u_endPositionY) {
    // Start and end here only set the direction of the sharp line and one point on it. The
    // distance from that line, not the position along it, drives the blur.
    setUniformEndPositionRawData(convertRelative(u_endPositionX, u_endPositionY));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Source:</b>
   * <br> uniform #RELATIVE vec2 u_endPosition;
   *
   * @param u_endPositionX The new x value that will be set.
   * @param u_endPositionY The new y value that will be set.
   */
  public void setUniformEndPositionRawData(float u_endPositionX,
      float u_endPositionY) {
    if (u_endPosition_handle == -1) {
      u_endPosition_handle = getUniform("u_endPosition");
    }
    // No conversion happens here, so the values must already be in the relative space used by
    // u_size and u_gradientSize.
    GLES20.glUniform2f(u_endPosition_handle, u_endPositionX, u_endPositionY);
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Source:</b>
   * <br> uniform #RELATIVE vec2 u_endPosition;
   *
   * @param u_endPosition The new two items long float array value that will be set.
   */
  public void setUniformEndPositionRawData(@Size(2L) float[] u_endPosition) {
    if (u_endPosition_handle == -1) {
      u_endPosition_handle = getUniform("u_endPosition");
    }
    GLES20.glUniform2fv(u_endPosition_handle, 1, u_endPosition, 0);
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
  public void setOffset(float offset0, float offset1, float offset2,
      float offset3) {
    if (offset_handle == -1) {
      offset_handle = getUniform("offset");
    }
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

  private int u_startPosition_handle = -1;

  /**
    * This function will try to convert the given arguments into screen relative values before they set
    * to the shader.
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #RELATIVE vec2 u_startPosition;
    *
    * @param u_startPositionX The new x component, that will be set to the uniform.
    * @param u_startPositionY The new y component, that will be set to the uniform.
    */
  public void setUniformStartPosition(float u_startPositionX,
      float u_startPositionY) {
    setUniformStartPositionRawData(convertRelative(u_startPositionX, u_startPositionY));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Source:</b>
   * <br> uniform #RELATIVE vec2 u_startPosition;
   *
   * @param u_startPositionX The new x value that will be set.
   * @param u_startPositionY The new y value that will be set.
   */
  public void setUniformStartPositionRawData(float u_startPositionX,
      float u_startPositionY) {
    if (u_startPosition_handle == -1) {
      u_startPosition_handle = getUniform("u_startPosition");
    }
    GLES20.glUniform2f(u_startPosition_handle, u_startPositionX, u_startPositionY);
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Source:</b>
   * <br> uniform #RELATIVE vec2 u_startPosition;
   *
   * @param u_startPosition The new two items long float array value that will be set.
   */
  public void setUniformStartPositionRawData(
      @Size(2L) float[] u_startPosition) {
    if (u_startPosition_handle == -1) {
      u_startPosition_handle = getUniform("u_startPosition");
    }
    GLES20.glUniform2fv(u_startPosition_handle, 1, u_startPosition, 0);
  }

  private int u_blurRadius_handle = -1;

  /**
    * This function will try to convert the given arguments into pixel absolute values before they set
    * to the shader.
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #ABSOLUTE float u_blurRadius;
    *
    * @param u_blurRadius The new value, that will be set.
    */
  public void setUniformBlurRadius(float u_blurRadius) {
    // convertAbsolute gives pixels, while u_size and u_gradientSize are relative. Only the radius
    // is in pixels.
    setUniformBlurRadiusRawData(convertAbsolute(u_blurRadius));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Source:</b>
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

  private int u_size_handle = -1;

  /**
    * This function will try to convert the given arguments into screen relative values before they set
    * to the shader.
    *
    * <p>
    * <b>Description:</b>
    * <br>
    * size of the not blurred area
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #RELATIVE float u_size;
    *
    * @param u_size The new value, that will be set.
    */
  public void setUniformSize(float u_size) {
    // u_size is the half-width of the sharp band. Pixels within this distance of the line on
    // either side get radius 0.
    setUniformSizeRawData(convertRelative(u_size));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>size of the not blurred area
   * <br><b>Source:</b>
   * <br> uniform #RELATIVE float u_size;
   *
   * @param u_size The new value that will be set.
   */
  public void setUniformSizeRawData(float u_size) {
    if (u_size_handle == -1) {
      u_size_handle = getUniform("u_size");
    }
    // No conversion happens here, so the value must be relative like the positions.
    GLES20.glUniform1f(u_size_handle, u_size);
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
   * Every handle field of this class must be reset here, including u_gradientSize_handle and
   * u_size_handle.
   */
  public void onHandlesInvalid() {
    u_gradientSize_handle = -1;
    u_image_handle = -1;
    texu_image_handle = -1;
    lodRectu_image_handle = -1;
    u_endPosition_handle = -1;
    offset_handle = -1;
    u_startPosition_handle = -1;
    u_blurRadius_handle = -1;
    u_size_handle = -1;
    u_texSize_handle = -1;
    u_delta_handle = -1;
  }

  public GlProgramBase_MirroredBlur() {
    // The shader uses the unit normal of the start-to-end line and the absolute distance d of the
    // pixel from the line through u_startPosition. Because it takes the absolute value, both sides
    // blur alike. The radius is u_blurRadius * smoothstep(0, 1, (d - u_size) / u_gradientSize).
    // For example, with u_size 0.1, u_gradientSize 0.2 and d 0.2, the ratio is 0.5 and the radius
    // is half of u_blurRadius. With d at 0.3 or more, the full radius applies. Unlike the linear
    // blur, d has no aspect correction.
    super(new GlVertexShader(R.raw.vertex_shader_offset), new GlFragmentShader(
        "precision highp float;\n\nvirtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for more details.\nuniform #ABSOLUTE float u_blurRadius;\nuniform #RELATIVE float u_gradientSize;\nuniform #RELATIVE float u_size;\n\nuniform #RELATIVE vec2 u_startPosition;\nuniform #RELATIVE vec2 u_endPosition;\nuniform vec2 u_delta;\nuniform vec2 u_texSize;\n\nvarying vec2 v_texCoord;\n\nconst float blurSteps = 5.0;\nconst float EPSILON = 0.000001;\n\nvoid main() {\n    vec4 color = vec4(0.0);\n    float total = 0.0;\n    vec2 normal = normalize(vec2(u_startPosition.y - u_endPosition.y, u_endPosition.x - u_startPosition.x));\n\n    float radius = u_blurRadius * smoothstep(\n    0.0,\n    1.0,\n    (abs(dot(v_texCoord - u_startPosition, normal)) - u_size) / u_gradientSize\n    );\n\n    float percent;\n    float weight;\n    vec4 samplePix;\n\n    float lod = max(log2(radius / blurSteps), 0.0);\n    for (float t = -blurSteps; t <= blurSteps; t++) {\n        percent = t / blurSteps;\n\n        samplePix = textureVirtualMipMap2D(u_image, v_texCoord + u_delta * percent * radius / u_texSize, lod);\n\n        weight = (1.0 - abs(percent));\n        color += samplePix * weight;\n        total += weight;\n    }\n\n    color /= max(total, EPSILON);\n\n    gl_FragColor = clamp(color, 0.0, 1.0);\n}\n"));
  }
}
