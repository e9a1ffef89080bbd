/*
 * A state model that StateHandler.getStateModel builds through its StateHandler constructor. Each
 * setter stores first, then dispatches its event name, so a handler reading a getter during the
 * event sees the new value. setPosition stores both coordinates before its single POSITION event.
 * Values are stored as given, with no range check.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/** The focus: its mode, intensity (0..1), position and gradient radius, in image pixels. */
public class FocusSettings {

  public enum MODE {
    NO_FOCUS,
    GAUSSIAN,
    LINEAR,
    MIRRORED
  }

  private final StateHandler stateHandler;
  /**
   * NO_FOCUS and zeros until set, a state in which FocusUILayer draws nothing.
   */
  private MODE focusMode = MODE.NO_FOCUS;
  private float intensity;
  private float focusX;
  private float focusY;
  private float gradientRadius;

  public FocusSettings(StateHandler stateHandler) {
    this.stateHandler = stateHandler;
  }

  public MODE getFocusMode() {
    return focusMode;
  }

  public void setFocusMode(MODE focusMode) {
    this.focusMode = focusMode;
    stateHandler.dispatchEvent("FocusSettings.MODE");
  }

  public float getIntensity() {
    return intensity;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
    stateHandler.dispatchEvent("FocusSettings.INTENSITY");
  }

  public float getFocusX() {
    return focusX;
  }

  public float getFocusY() {
    return focusY;
  }

  public void setPosition(float focusX, float focusY) {
    this.focusX = focusX;
    this.focusY = focusY;
    stateHandler.dispatchEvent("FocusSettings.POSITION");
  }

  public float getGradientRadius() {
    return gradientRadius;
  }

  public void setGradientRadius(float gradientRadius) {
    this.gradientRadius = gradientRadius;
    stateHandler.dispatchEvent("FocusSettings.GRADIENT_RADIUS");
  }
}
