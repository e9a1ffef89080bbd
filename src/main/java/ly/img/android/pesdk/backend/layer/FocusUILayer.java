/*
 * Draws a white 2 px circle outline for the focus, reading only its own copies of mode, intensity,
 * position, radius and transformation. Handler methods refresh those copies from FocusSettings and
 * EditorShowState when events arrive. Position, radius and transformation reach it at once on the
 * thread that set them, so those handlers call postInvalidate. Intensity and mode come through the
 * main looper, so theirs call invalidate. onDraw maps the image-space focus onto the screen with
 * the stored matrix.
 */
package ly.img.android.pesdk.backend.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Shows the focus over the editor: a circle of the gradient radius around the focus position,
 * mapped onto the screen, while there is a focus of some intensity. It takes each value when its
 * event reaches it through the $FocusUILayer_EventAccessor.
 */
public class FocusUILayer extends View {

  private final FocusSettings focusSettings;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Matrix transformation = new Matrix();
  /**
   * With these defaults nothing is drawn until a mode other than NO_FOCUS and an intensity above 0
   * have both arrived.
   */
  private FocusSettings.MODE focusMode = FocusSettings.MODE.NO_FOCUS;
  private float intensity;
  private float focusX;
  private float focusY;
  private float gradientRadius;

  public FocusUILayer(Context context, StateHandler stateHandler) {
    super(context);
    // The same FocusSettings instance whose setters dispatch the events this layer gets.
    focusSettings = stateHandler.getStateModel(FocusSettings.class);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    paint.setColor(Color.WHITE);
  }

  /** The position or the gradient radius changed: which one is not told, so both are taken. */
  public void onFocusAdjust() {
    focusX = focusSettings.getFocusX();
    focusY = focusSettings.getFocusY();
    gradientRadius = focusSettings.getGradientRadius();
    postInvalidate();
  }

  public void onTransformationUpdated(EditorShowState editorShowState) {
    // Copies the values in, so later changes to either matrix do not reach the other.
    transformation.set(editorShowState.getTransformation());
    postInvalidate();
  }

  public void onFocusIntensityChanged() {
    intensity = focusSettings.getIntensity();
    // invalidate rather than postInvalidate, because this handler runs on the main thread through
    // the main looper.
    invalidate();
  }

  public void onFocusModeChanged() {
    focusMode = focusSettings.getFocusMode();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Any intensity above 0 draws the same circle; intensity does not change its look.
    if (focusMode != FocusSettings.MODE.NO_FOCUS && intensity > 0) {
      float[] center = {focusX, focusY};
      // In FocusUILayerTest, (10, 20) under scale 2 then translate 5 maps to (25, 45), and
      // mapRadius turns radius 30 into 60.
      transformation.mapPoints(center);
      canvas.drawCircle(center[0], center[1], transformation.mapRadius(gradientRadius), paint);
    }
  }
}
