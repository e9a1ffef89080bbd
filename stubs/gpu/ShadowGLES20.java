/*
 * Records GL calls in static maps keyed by ids from one counter shared by shaders, programs and
 * textures.
 */
package gpu;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU, not part of the library: a Robolectric shadow of GLES20 for tests and the
 * example, used through {@code @Config(shadows = ShadowGLES20.class)}. It hands out shader,
 * program and texture ids, reports every compile and link as done, gives each uniform name of a
 * program one location, and keeps the shader sources, the viewport, the last texture image and the
 * last value uploaded to each location of the program in use. It renders nothing; all other
 * GLES20 calls stay no-ops.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {

  private static int nextId = 1;
  private static int programInUse;
  private static int[] viewport = new int[4];
  private static byte[] textureImage;
  private static final Map<Integer, String> shaderSources = new HashMap<>();
  private static final Map<Integer, Integer> shaderTypes = new HashMap<>();
  private static final Map<Integer, Map<Integer, Integer>> attachedShaders = new HashMap<>();
  private static final Map<Integer, Map<String, Integer>> uniformLocations = new HashMap<>();
  private static final Map<Integer, Map<Integer, Object>> uniformValues = new HashMap<>();

  @Implementation
  protected static int glCreateShader(int type) {
    shaderTypes.put(nextId, type);
    return nextId++;
  }

  @Implementation
  protected static void glShaderSource(int shader, String source) {
    shaderSources.put(shader, source);
  }

  @Implementation
  protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
    // Unlike GLES20, compile status is GL_TRUE for any shader given a source, whatever that source
    // is, and every other pname reads 0.
    params[offset] = pname == GLES20.GL_COMPILE_STATUS && shaderSources.containsKey(shader) ? GLES20.GL_TRUE : 0;
  }

  @Implementation
  protected static int glCreateProgram() {
    attachedShaders.put(nextId, new HashMap<>());
    return nextId++;
  }

  @Implementation
  protected static void glAttachShader(int program, int shader) {
    attachedShaders.get(program).put(shaderTypes.get(shader), shader);
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    // Link status is GL_TRUE once shaders of two different types are attached, with no real
    // linking.
    params[offset] = pname == GLES20.GL_LINK_STATUS && attachedShaders.get(program).size() == 2 ? GLES20.GL_TRUE : 0;
  }

  @Implementation
  protected static void glGenTextures(int n, int[] textures, int offset) {
    for (int i = 0; i < n; i++) {
      textures[offset + i] = nextId++;
    }
  }

  @Implementation
  protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
      int border, int format, int type, Buffer pixels) {
    // Only a ByteBuffer works here, while GLES20 also takes other buffers and null pixels.
    ByteBuffer bytes = ((ByteBuffer) pixels).duplicate();
    textureImage = new byte[bytes.remaining()];
    bytes.get(textureImage);
  }

  @Implementation
  protected static int glGetUniformLocation(int program, String name) {
    Map<String, Integer> locations = uniformLocations.computeIfAbsent(program, p -> new HashMap<>());
    Integer location = locations.get(name);
    // Any unknown name gets the next free location from 0, where GLES20 gives -1.
    if (location == null) {
      location = locations.size();
      locations.put(name, location);
    }
    return location;
  }

  @Implementation
  protected static void glUseProgram(int program) {
    programInUse = program;
  }

  @Implementation
  protected static void glViewport(int x, int y, int width, int height) {
    viewport = new int[] {x, y, width, height};
  }

  private static void upload(int location, Object value) {
    uniformValues.computeIfAbsent(programInUse, p -> new HashMap<>()).put(location, value);
  }

  @Implementation
  protected static void glUniform1i(int location, int x) {
    upload(location, new int[] {x});
  }

  @Implementation
  protected static void glUniform4iv(int location, int count, int[] v, int offset) {
    upload(location, Arrays.copyOfRange(v, offset, offset + 4 * count));
  }

  @Implementation
  protected static void glUniform1f(int location, float x) {
    upload(location, new float[] {x});
  }

  @Implementation
  protected static void glUniform2f(int location, float x, float y) {
    upload(location, new float[] {x, y});
  }

  @Implementation
  protected static void glUniform2fv(int location, int count, float[] v, int offset) {
    upload(location, Arrays.copyOfRange(v, offset, offset + 2 * count));
  }

  @Implementation
  protected static void glUniform4f(int location, float x, float y, float z, float w) {
    upload(location, new float[] {x, y, z, w});
  }

  @Implementation
  protected static void glUniform4fv(int location, int count, float[] v, int offset) {
    upload(location, Arrays.copyOfRange(v, offset, offset + 4 * count));
  }

  /** The last value uploaded to that uniform of the program in use: float[] or int[], or null. */
  public static Object uniform(String name) {
    Integer location = uniformLocations.getOrDefault(programInUse, new HashMap<>()).get(name);
    return uniformValues.getOrDefault(programInUse, new HashMap<>()).get(location);
  }

  /** The source of the shader of that type (GL_VERTEX_SHADER, ...) in the program in use. */
  public static String shaderSource(int type) {
    return shaderSources.get(attachedShaders.get(programInUse).get(type));
  }

  /** The bytes of the last texture image uploaded. */
  public static byte[] textureImage() {
    return textureImage;
  }

  /** x, y, width and height of the last glViewport. */
  public static int[] viewport() {
    return viewport;
  }
}
