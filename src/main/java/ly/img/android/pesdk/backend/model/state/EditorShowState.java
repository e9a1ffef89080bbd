/*
 * Holds the image-to-screen Matrix in a private instance: the getter hands out a copy, and the
 * setter copies the values in, then dispatches EditorShowState.TRANSFORMATION, so listeners read
 * the new matrix.
 */
package ly.img.android.pesdk.backend.model.state;

import android.graphics.Matrix;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/** What the editor shows: the transformation of the image onto the screen. */
public class EditorShowState {

  private final StateHandler stateHandler;
  private final Matrix transformation = new Matrix();

  public EditorShowState(StateHandler stateHandler) {
    this.stateHandler = stateHandler;
  }

  /** A copy of the image-to-screen transformation. */
  public Matrix getTransformation() {
    return new Matrix(transformation);
  }

  public void setTransformation(Matrix transformation) {
    this.transformation.set(transformation);
    stateHandler.dispatchEvent("EditorShowState.TRANSFORMATION");
  }
}
