/*
 * Builds one GL program lazily from a vertex shader and a fragment shader. The first call that
 * needs the id (use, getUniform or draw) compiles, links and looks up the a_position and
 * a_texCoord attributes, then calls onHandlesInvalid. use records the pass size that the convert
 * helpers read, so a pass runs use, then the setters, then draw, which feeds the shared quad to
 * those attributes. Every call here needs a current GL context on the calling thread.
 */
package ly.img.android.opengl.canvas;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A shader program. On first use it compiles and links its shaders and calls
 * {@link #onHandlesInvalid()}. A pass is {@link #use(int, int)}, then the uniform setters, then
 * {@link #draw()}.
 */
public abstract class GlProgram {

  /** The full quad as a triangle strip: x, y of a_position, then x, y of a_texCoord. */
  private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
      .asFloatBuffer().put(new float[] {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0});

  private final GlVertexShader vertexShader;
  private final GlFragmentShader fragmentShader;
  /**
   * 0 means not built yet; getProgram builds on the first call and returns the same id afterwards.
   */
  private int program = 0;
  private int positionHandle;
  private int texCoordHandle;
  /**
   * 1 until use sets the pass size, so the convert helpers do not divide by zero before the first
   * pass.
   */
  private int width = 1;
  private int height = 1;

  protected GlProgram(GlVertexShader vertexShader, GlFragmentShader fragmentShader) {
    this.vertexShader = vertexShader;
    this.fragmentShader = fragmentShader;
  }

  /** The program was linked anew: every uniform location looked up so far is stale. */
  protected abstract void onHandlesInvalid();

  private int getProgram() {
    if (program == 0) {
      program = GLES20.glCreateProgram();
      GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader.source));
      GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader.source));
      GLES20.glLinkProgram(program);
      int[] status = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
      if (status[0] == 0) {
        throw new IllegalStateException("Link failed: " + GLES20.glGetProgramInfoLog(program));
      }
      // glGetAttribLocation gives -1 for a name the linked shaders do not use, and draw hands
      // these handles to GL as they are.
      positionHandle = GLES20.glGetAttribLocation(program, "a_position");
      texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
      // Runs once per link, after the id and attribute handles are stored, so a subclass may
      // already look up uniforms inside it.
      onHandlesInvalid();
    }
    return program;
  }

  /**
   * A failed compile throws with the shader info log; a compiled shader stays attached to the
   * program that asked for it.
   */
  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      throw new IllegalStateException("Compile failed: " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  /**
   * Each call asks GL anew, building the program first if needed; keeping locations is up to the
   * caller, which is why the tests count lookups.
   */
  public int getUniform(String name) {
    return GLES20.glGetUniformLocation(getProgram(), name);
  }

  /** Makes this program current for a pass of width x height pixels. */
  public void use(int width, int height) {
    // Stored before anything else, so the setters called after use convert against this pass.
    this.width = width;
    this.height = height;
    GLES20.glViewport(0, 0, width, height);
    GLES20.glUseProgram(getProgram());
  }

  /** Draws the full quad with the uniforms set since {@link #use(int, int)}. */
  public void draw() {
    // Builds the program when draw comes first, so the attribute handles below are filled in.
    getProgram();
    // A stride of 16 bytes is four floats per vertex; position 0 reads x, y and position 2 reads
    // the texture coordinates of the same vertex.
    QUAD.position(0);
    GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, QUAD);
    QUAD.position(2);
    GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, QUAD);
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glEnableVertexAttribArray(texCoordHandle);
    // Four strip vertices make two triangles covering clip space. v is 1 at clip y -1 and 0 at
    // clip y 1, so the first uploaded texture row shows at the top.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(texCoordHandle);
  }

  /** A point in pass pixels as 0..1 of the pass. */
  protected float[] convertRelative(float x, float y) {
    // For example, a 400 x 200 pass turns (100, 100) into (0.25, 0.5).
    return new float[] {x / width, y / height};
  }

  /** A length in pass pixels as a fraction of the pass width. */
  protected float convertRelative(float value) {
    // The width is used for any direction: 20 px of a 400 px wide pass gives 0.05, whatever the
    // height.
    return value / width;
  }

  /** A fraction of the pass width in pixels. */
  protected float convertAbsolute(float value) {
    // The inverse of the one-argument convertRelative: 0.05 of a 400 px wide pass gives 20.
    return value * width;
  }
}
