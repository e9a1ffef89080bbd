package ly.img.android.pesdk.backend.opengl.programs;

/** The focus blur program of the generated {@link GlProgramBase_MirroredBlur}, for callers outside this package. */
public class GlProgramMirroredBlur extends GlProgramBase_MirroredBlur {
}
