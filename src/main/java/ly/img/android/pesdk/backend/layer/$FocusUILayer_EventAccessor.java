/*
 * Dispatches focus and editor events to a FocusUILayer. It splits event names into a synchronous
 * list and a main-thread list, and each has matching call methods. When a layer is added and
 * intensity is among the initial states, add runs that callback once on the main thread. Position
 * and gradient-radius changes both lead to the same adjust callback.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_FocusSettings_GRADIENT_RADIUS;
import ly.img.android.events.$EventCall_FocusSettings_INTENSITY;
import ly.img.android.events.$EventCall_FocusSettings_MODE;
import ly.img.android.events.$EventCall_FocusSettings_POSITION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class $FocusUILayer_EventAccessor extends $EventSet
    implements $EventCall_FocusSettings_INTENSITY.MainThread<FocusUILayer>,
               $EventCall_EditorShowState_TRANSFORMATION.Synchrony<FocusUILayer>,
               $EventCall_FocusSettings_POSITION.Synchrony<FocusUILayer>,
               $EventCall_FocusSettings_MODE.MainThread<FocusUILayer>,
               $EventCall_FocusSettings_GRADIENT_RADIUS.Synchrony<FocusUILayer>
{
  /**
   * These names must stay in step with the Synchrony interfaces implemented above, or an event
   * would have no call method.
   */
  private final static String[] eventNames =
      {"EditorShowState.TRANSFORMATION", "FocusSettings.POSITION", "FocusSettings.GRADIENT_RADIUS"};

  @Override
  public synchronized void add(Object rawObject) {
    final FocusUILayer object = (FocusUILayer) rawObject;
    super.add(object);

    // This runs after super.add, so the layer is registered before its intensity callback is
    // queued on the main thread.
    if (initStates.contains("FocusSettings.INTENSITY")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          object.onFocusIntensityChanged();
        }
      });
    }
  }

  public String[] getSyncronEventNames() {
    return eventNames;
  }

  /**
   * These names match the MainThread interfaces, so their callbacks run on the UI thread.
   */
  private final static String[] mainThreadEventNames = {"FocusSettings.INTENSITY", "FocusSettings.MODE"};

  public String[] getMainThreadEventNames() {
    return mainThreadEventNames;
  }

  @Override
  public void $callEvent_FocusSettings_INTENSITY_MAIN_TREAD(FocusUILayer object) {
    object.onFocusIntensityChanged();
  }

  @Override
  public void $callEvent_EditorShowState_TRANSFORMATION(FocusUILayer object) {
    // The current EditorShowState is looked up on each call, not cached.
    object.onTransformationUpdated(getStateModel(EditorShowState.class));
  }

  @Override
  public void $callEvent_FocusSettings_POSITION(FocusUILayer object) {
    object.onFocusAdjust();
  }

  @Override
  public void $callEvent_FocusSettings_MODE_MAIN_TREAD(FocusUILayer object) {
    object.onFocusModeChanged();
  }

  @Override
  public void $callEvent_FocusSettings_GRADIENT_RADIUS(FocusUILayer object) {
    // This calls the same callback as a position change, so the layer does not tell the two apart.
    object.onFocusAdjust();
  }
}
