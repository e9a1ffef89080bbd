/*
 * Keeps the objects added to one accessor. For each event its StateHandler dispatches, it calls a
 * method named from the event on the accessor, by reflection. The call happens at once on the
 * dispatching thread if the name is in getSyncronEventNames, and is posted to the main looper once
 * per object if the name is in getMainThreadEventNames. An event in neither list is ignored, and
 * one in both gets both calls. setStateHandler must run before callEvent or getStateModel.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * The base of the generated {@code $<Class>_EventAccessor}s: it keeps the objects added to it and
 * hands each event of its StateHandler to them, through the accessor's
 * {@code $callEvent_<Event>} at once, or its {@code $callEvent_<Event>_MAIN_TREAD} on the main
 * thread.
 */
public abstract class $EventSet {

  /** The names of the events that have fired so far in the StateHandler. */
  protected Set<String> initStates;

  private StateHandler stateHandler;
  private final List<Object> objects = new CopyOnWriteArrayList<>();

  void setStateHandler(StateHandler stateHandler) {
    this.stateHandler = stateHandler;
    // The handler's own set rather than a copy, so initStates keeps growing as events fire.
    initStates = stateHandler.firedEvents;
  }

  public synchronized void add(Object object) {
    objects.add(object);
  }

  public abstract String[] getSyncronEventNames();

  public abstract String[] getMainThreadEventNames();

  protected <T> T getStateModel(Class<T> type) {
    return stateHandler.getStateModel(type);
  }

  void callEvent(String eventName) {
    // "FocusSettings.POSITION" becomes "$callEvent_FocusSettings_POSITION".
    final String method = "$callEvent_" + eventName.replace('.', '_');
    if (Arrays.asList(getSyncronEventNames()).contains(eventName)) {
      // CopyOnWriteArrayList iterates over a snapshot, so objects added during these calls do not
      // get this event.
      for (Object object : objects) {
        call(method, object);
      }
    }
    if (Arrays.asList(getMainThreadEventNames()).contains(eventName)) {
      for (final Object object : objects) {
        // Each object gets its own posted task; these run after callEvent has returned, in the
        // order they were posted.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            call(method + "_MAIN_TREAD", object);
          }
        });
      }
    }
  }

  private void call(String method, Object object) {
    try {
      // Finds a public method of the accessor's class with this name and one Object parameter,
      // then invokes it on the accessor with the registered object. If there is no such method, or
      // it throws, the result is an IllegalStateException.
      getClass().getMethod(method, Object.class).invoke(this, object);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
