/*
 * Rewrites shader text once, in the constructor, into the plain GLSL that GlProgram compiles from
 * source. The #ABSOLUTE and #RELATIVE markers go first. Each virtualMipMap2D#NAME# line then
 * becomes the declarations of its sampler and LOD rect array, and the sampling functions are added
 * only at the first such line. Last, every textureVirtualMipMap2D(NAME, ...) call is rewritten to
 * pass those two uniforms in place of NAME.
 */
package ly.img.android.opengl.canvas;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ly.img.android.opengl.textures.GlVirtualMipMapTexture;

/**
 * A fragment shader. Its source is turned into GLSL ES 1.00 first (the GlProgramProcessor of the
 * program comments):
 * <ul>
 * <li>{@code uniform #ABSOLUTE} and {@code uniform #RELATIVE} lose the marker, which only chose the
 * conversion of the generated setter.</li>
 * <li>A line {@code virtualMipMap2D#NAME#} declares {@code uniform sampler2D texNAME} (the atlas of
 * a {@link GlVirtualMipMapTexture}) and {@code uniform ivec4 lodRectNAME[N]} (x, y, width and
 * height of each LOD in atlas pixels), and {@code textureVirtualMipMap2D(NAME, coord, lod)} samples
 * the image at coord (0..1) inside the rect of that LOD, mixing the two LODs around a fractional
 * lod.</li>
 * </ul>
 */
public class GlFragmentShader {

  /**
   * Without DOTALL the .* stops at the line end, so the rest of the marker line is replaced and
   * everything after it is kept.
   */
  private static final Pattern VIRTUAL_MIP_MAP = Pattern.compile("virtualMipMap2D#(\\w+)#.*");

  /**
   * Ties the GLSL array length to the texture's limit, so an uploaded rect array never has more
   * entries than the uniform holds.
   */
  private static final int N = GlVirtualMipMapTexture.MAX_LOD_COUNT;

  /**
   * textureVirtualMipMap2D takes the atlas size as the largest x + width and y + height over rect
   * 0 and every rect with nonzero width. For a 6 x 4 image that is (9, 4), the size
   * GlVirtualMipMapTexture allocates. It clamps lod to 0..last, so lod 1.3 with three LODs blends
   * LOD 1 and LOD 2 by 0.3. The Lod helper picks its rect by comparing the loop index with level
   * rather than reading rects[level], because GLSL ES 1.00 only guarantees fragment-shader uniform
   * indexing by constants and loop indices. It keeps the sample half a pixel inside the rect, so
   * linear filtering does not read the neighbouring LOD.
   */
  private static final String VIRTUAL_MIP_MAP_FUNCTIONS = ""
      + "vec4 textureVirtualMipMap2DLod(sampler2D tex, ivec4 rects[" + N + "], vec2 atlas, vec2 coord, int level) {\n"
      + "    ivec4 rect = rects[0];\n"
      + "    for (int i = 1; i < " + N + "; i++) {\n"
      + "        if (i == level) rect = rects[i];\n"
      + "    }\n"
      + "    vec2 size = vec2(rect.zw);\n"
      + "    vec2 pixel = clamp(coord * size, vec2(0.5), size - 0.5);\n"
      + "    return texture2D(tex, (vec2(rect.xy) + pixel) / atlas);\n"
      + "}\n"
      + "vec4 textureVirtualMipMap2D(sampler2D tex, ivec4 rects[" + N + "], vec2 coord, float lod) {\n"
      + "    vec2 atlas = vec2(rects[0].zw);\n"
      + "    int last = 0;\n"
      + "    for (int i = 1; i < " + N + "; i++) {\n"
      + "        if (rects[i].z > 0) {\n"
      + "            last = i;\n"
      + "            atlas = max(atlas, vec2(rects[i].xy + rects[i].zw));\n"
      + "        }\n"
      + "    }\n"
      + "    float level = clamp(lod, 0.0, float(last));\n"
      + "    int low = int(level);\n"
      + "    int high = low < last ? low + 1 : last;\n"
      + "    return mix(textureVirtualMipMap2DLod(tex, rects, atlas, coord, low),\n"
      + "               textureVirtualMipMap2DLod(tex, rects, atlas, coord, high), fract(level));\n"
      + "}\n";

  final String source;

  public GlFragmentShader(String source) {
    // Both markers collapse to a plain uniform declaration, so later passes and the GLSL compiler
    // never see them.
    source = source.replaceAll("uniform\\s+#(ABSOLUTE|RELATIVE)\\s+", "uniform ");
    Matcher matcher = VIRTUAL_MIP_MAP.matcher(source);
    StringBuffer processed = new StringBuffer();
    String functions = VIRTUAL_MIP_MAP_FUNCTIONS;
    while (matcher.find()) {
      String name = matcher.group(1);
      // quoteReplacement keeps the inserted text literal, so appendReplacement does not read $ or
      // \ in it as group references.
      matcher.appendReplacement(processed, Matcher.quoteReplacement(
          "uniform sampler2D tex" + name + ";\nuniform ivec4 lodRect" + name + "[" + N + "];\n" + functions));
      // Cleared after the first marker, so a shader with several virtual mipmaps defines the
      // functions only once.
      functions = "";
    }
    matcher.appendTail(processed);
    // This second pass runs over the whole text, so textureVirtualMipMap2D(u_image, c, l) becomes
    // textureVirtualMipMap2D(texu_image, lodRectu_image, c, l). The inserted definitions do not
    // match, because their first argument has a type before its name. textureVirtualMipMap2DLod
    // does not match either, because its parenthesis does not follow 2D.
    matcher = Pattern.compile("textureVirtualMipMap2D\\(\\s*(\\w+)\\s*,").matcher(processed.toString());
    this.source = matcher.replaceAll("textureVirtualMipMap2D(tex$1, lodRect$1,");
  }
}
