/*
 * Checks, through the circle a registered FocusUILayer draws into a Canvas that only records
 * drawCircle, which events reach it and when. The assertions show that position, radius and
 * transformation apply as soon as they are set. Mode and intensity apply only after the main
 * looper is idled. A layer registered after an intensity event still gets that intensity through
 * one queued task.
 */
package ly.img.android.pesdk.backend.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Focus and editor events reach a registered FocusUILayer, seen by the circle it draws. */
@RunWith(RobolectricTestRunner.class)
public class FocusUILayerTest {

  private StateHandler stateHandler;
  private FocusSettings focusSettings;

  @Before
  public void setUp() {
    stateHandler = new StateHandler();
    focusSettings = stateHandler.getStateModel(FocusSettings.class);
  }

  /**
   * A new layer on the shared handler, registered so that later events reach it.
   */
  private FocusUILayer registeredLayer() {
    FocusUILayer layer = new FocusUILayer(RuntimeEnvironment.getApplication(), stateHandler);
    stateHandler.registerObject(layer);
    return layer;
  }

  /** x, y and radius of the circle that the layer draws, or null. */
  private static float[] drawnCircle(FocusUILayer layer) {
    // A one-element array lets the anonymous Canvas hand its result out; it stays null when onDraw
    // draws nothing.
    final float[][] circle = {null};
    layer.draw(new Canvas() {
      @Override
      public void drawCircle(float cx, float cy, float radius, Paint paint) {
        circle[0] = new float[] {cx, cy, radius};
      }
    });
    return circle[0];
  }

  private static void idleMainLooper() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void layerTakesEachValueOnTheThreadItsEventNames() {
    FocusUILayer layer = registeredLayer();
    // Both events are queued on the main looper, so the layer still holds NO_FOCUS and 0 until the
    // idle below.
    focusSettings.setFocusMode(FocusSettings.MODE.LINEAR);
    focusSettings.setIntensity(0.5f);
    assertNull(drawnCircle(layer));
    idleMainLooper();
    // After the idle, mode and intensity are in, and the circle sits at the default position with
    // radius 0.
    assertArrayEquals(new float[] {0, 0, 0}, drawnCircle(layer), 1e-4f);

    focusSettings.setPosition(10, 20);
    // Position and radius apply without idling, so they are synchronous.
    assertArrayEquals(new float[] {10, 20, 0}, drawnCircle(layer), 1e-4f);
    focusSettings.setGradientRadius(30);
    assertArrayEquals(new float[] {10, 20, 30}, drawnCircle(layer), 1e-4f);
    Matrix transformation = new Matrix();
    transformation.setScale(2, 2);
    transformation.postTranslate(5, 5);
    stateHandler.getStateModel(EditorShowState.class).setTransformation(transformation);
    // Scale 2 then move 5: (10, 20) maps to (25, 45), and radius 30 to 60.
    assertArrayEquals(new float[] {25, 45, 60}, drawnCircle(layer), 1e-4f);

    focusSettings.setFocusMode(FocusSettings.MODE.NO_FOCUS);
    // NO_FOCUS is still queued, so the old circle keeps being drawn.
    assertArrayEquals(new float[] {25, 45, 60}, drawnCircle(layer), 1e-4f);
    idleMainLooper();
    assertNull(drawnCircle(layer));
    focusSettings.setFocusMode(FocusSettings.MODE.GAUSSIAN);
    // After GAUSSIAN, an intensity of 0 alone hides the circle once both are run.
    focusSettings.setIntensity(0);
    idleMainLooper();
    assertNull(drawnCircle(layer));
  }

  @Test
  public void onlyALayerAddedAfterAnIntensityGetsOneIntensityCall() {
    // Registering before any event fires leaves nothing queued on the main looper.
    registeredLayer();
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

    focusSettings.setIntensity(0.8f);
    idleMainLooper();
    // The intensity already fired, so this registration queues exactly one task; after it runs the
    // looper is idle again.
    FocusUILayer layer = registeredLayer();
    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    focusSettings.setFocusMode(FocusSettings.MODE.MIRRORED);
    idleMainLooper();
    // A circle needs an intensity above 0, and this layer got 0.8 only through that one task, so
    // drawing at the origin shows it arrived.
    assertArrayEquals(new float[] {0, 0, 0}, drawnCircle(layer), 1e-4f);
  }
}
