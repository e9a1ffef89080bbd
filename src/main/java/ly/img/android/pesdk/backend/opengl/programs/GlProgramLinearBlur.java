package ly.img.android.pesdk.backend.opengl.programs;

/** The focus blur program of the generated {@link GlProgramBase_LinearBlur}, for callers outside this package. */
public class GlProgramLinearBlur extends GlProgramBase_LinearBlur {
}
