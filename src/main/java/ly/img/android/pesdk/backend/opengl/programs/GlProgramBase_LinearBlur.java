package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.focus.R;

/* package */abstract class GlProgramBase_LinearBlur extends GlProgram {

  /**
   * Locations are cached lazily, with -1 meaning not looked up yet. onHandlesInvalid resets all
   * nine handles.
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
      // The sampler is bound through texu_image and the LOD rectangles through lodRectu_image,
      // both belonging to the virtualMipMap2D u_image.
      texu_image_handle = getUniform("texu_image");
    }
    if (lodRectu_image_handle == -1) {
      lodRectu_image_handle = getUniform("lodRectu_image");
    }
    u_image.bindTexture(texu_image_handle, GLES20.GL_TEXTURE0);
    int[] lodRectValues = u_image.getLodRectValues();
    // This reads getLodCount() ivec4 values, which is 4 ints per LOD from index 0 of
    // lodRectValues.
    GLES20.glUniform4iv(lodRectu_image_handle, u_image.getLodCount(), lodRectValues, 0);
  }

  private int u_endPosition_handle = -1;

  /**
    * This function will try to convert the given arguments into screen relative values before they set
    * to the shader.
    *
    * <p>
    * <b>Description:</b>
    * <br>End point of the linear gradient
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
    // convertRelative maps both components into screen-relative units and returns a two-float
    // array for the array overload. The start point is converted the same way, so both ends stay
    // in one space.
    setUniformEndPositionRawData(convertRelative(u_endPositionX, u_endPositionY));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>End point of the linear gradient
   * <br><b>Source:</b>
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
    // No conversion happens here. The caller must already pass relative coordinates, or the
    // gradient will not line up with the image.
    GLES20.glUniform2f(u_endPosition_handle, u_endPositionX, u_endPositionY);
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>End point of the linear gradient
   * <br><b>Source:</b>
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
    // The offset is uploaded as given, with no relative or absolute conversion.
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
    * <b>Description:</b>
    * <br>Start point of the linear gradient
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
    // Same conversion as the end position, so start and end are compared in the same relative
    // space inside the shader.
    setUniformStartPositionRawData(convertRelative(u_startPositionX, u_startPositionY));
  }

  /**
   * Use with care!
   * Set a uniform in the shader<br>
   * <b>Description:</b>
   * <br>Start point of the linear gradient
   * <br><b>Source:</b>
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
   * <b>Description:</b>
   * <br>Start point of the linear gradient
   * <br><b>Source:</b>
   * <br> uniform #RELATIVE vec2 u_startPosition;
   *
   * @param u_startPosition The new two items long float array value that will be set.
   */
  public void setUniformStartPositionRawData(@Size(2L) float[] u_startPosition) {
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
    * <b>Description:</b>
    * <br>size of the blur area
    *
    * <p>
    * <b>Source:</b>
    * <br>
    * uniform #ABSOLUTE float u_blurRadius;
    *
    * @param u_blurRadius The new value, that will be set.
    */
  public void setUniformBlurRadius(float u_blurRadius) {
    // convertAbsolute gives a pixel radius, which the shader divides by u_texSize per tap.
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
    // A raw radius of 0 gives a zero offset for every tap, so each output pixel is just its LOD 0
    // sample.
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
   * Every handle field in this class must appear here, otherwise it keeps a location from before
   * the reset.
   */
  public void onHandlesInvalid() {
    u_image_handle = -1;
    texu_image_handle = -1;
    lodRectu_image_handle = -1;
    u_endPosition_handle = -1;
    offset_handle = -1;
    u_startPosition_handle = -1;
    u_blurRadius_handle = -1;
    u_texSize_handle = -1;
    u_delta_handle = -1;
  }

  public GlProgramBase_LinearBlur() {
    // The blur radius grows along the start-to-end line. The pixel's projection onto that line is
    // clamped to 0..1, smoothstepped, and multiplied by u_blurRadius. At or behind the start the
    // radius is 0, and at or beyond the end it is the full radius. Halfway gives smoothstep(0.5) =
    // 0.5, and a quarter of the way gives 0.15625. Both y components are divided by u_texSize.x /
    // u_texSize.y, so the projection accounts for a non-square texture.
    super(new GlVertexShader(R.raw.vertex_shader_offset), new GlFragmentShader(
        "precision highp float;\n\nvirtualMipMap2D#u_image#// use textureVirtualMipMap2D to access it, it's magic. See GlProgramProcessor for more details.\nuniform #ABSOLUTE float u_blurRadius;\n\nuniform #RELATIVE vec2 u_startPosition;\nuniform #RELATIVE vec2 u_endPosition;\n\nuniform vec2 u_delta;\nuniform vec2 u_texSize;\n\nvarying vec2 v_texCoord;\n\nconst float blurSteps = 5.0;\nconst float EPSILON = 0.000001;\n\nvoid main() {\n    vec4 color = vec4(0.0);\n    float total = 0.0;\n    float aspect = u_texSize.x / u_texSize.y;\n\n    vec2 vector = u_endPosition - u_startPosition;\n    vector.y /= aspect;\n\n    vec2 vector2 = v_texCoord - u_startPosition;\n    vector2.y /= aspect;\n\n    float radius = smoothstep(0.0, 1.0, abs(clamp(dot(vector2, vector) / dot(vector, vector), 0.0, 1.0))) * u_blurRadius;\n\n    float percent;\n    float weight;\n    vec4 samplePix;\n\n    float lod = max(log2(radius / blurSteps), 0.0);\n    for (float t = -blurSteps; t <= blurSteps; t++) {\n        percent = t / blurSteps;\n\n        samplePix = textureVirtualMipMap2D(u_image, v_texCoord + u_delta * percent * radius / u_texSize, lod);\n\n        weight = (1.0 - abs(percent));\n        color += samplePix * weight;\n        total += weight;\n    }\n\n    color /= max(total, EPSILON);\n\n    gl_FragColor = clamp(color, 0.0, 1.0);\n}\n"));
  }
}
