package ly.img.android.pesdk.backend.opengl.programs;

/** The focus blur program of the generated {@link GlProgramBase_GaussianBlur}, for callers outside this package. */
public class GlProgramGaussianBlur extends GlProgramBase_GaussianBlur {
}
