/*
 * Keeps one instance per state-model class, built by reflection on first request, and one
 * $EventSet accessor per registered object. dispatchEvent records the name in firedEvents, then
 * hands it to every accessor in registration order, synchronously on the caller's thread. Which
 * objects react, and on which thread, is up to each accessor's event lists.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the state models of one editor and hands their events to the registered objects, each
 * through the generated {@code $<SimpleName>_EventAccessor} of its class.
 */
public class StateHandler {

  /**
   * Grows with every dispatched name and never shrinks; each accessor holds this same set as
   * initStates.
   */
  final Set<String> firedEvents = ConcurrentHashMap.newKeySet();

  private final Map<Class<?>, Object> stateModels = new HashMap<>();
  private final List<$EventSet> eventSets = new CopyOnWriteArrayList<>();

  /** The one model of that class, made on first ask with this handler. */
  public synchronized <T> T getStateModel(Class<T> type) {
    Object model = stateModels.get(type);
    if (model == null) {
      try {
        model = type.getConstructor(StateHandler.class).newInstance(this);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(type + " is no state model", e);
      }
      stateModels.put(type, model);
    }
    return type.cast(model);
  }

  /** From now on the object gets the events that its EventAccessor names. */
  public void registerObject(Object object) {
    Class<?> type = object.getClass();
    // For FocusUILayer this is ly.img.android.pesdk.backend.layer.$FocusUILayer_EventAccessor.
    String accessor = type.getPackage().getName() + ".$" + type.getSimpleName() + "_EventAccessor";
    $EventSet eventSet;
    try {
      // A fresh accessor for every registration, even for a second object of the same class.
      eventSet = ($EventSet) Class.forName(accessor).getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(type + " has no " + accessor, e);
    }
    // The handler is set before the object is added and before the accessor joins the dispatch
    // list.
    eventSet.setStateHandler(this);
    eventSet.add(object);
    eventSets.add(eventSet);
  }

  /** Fires the event, named as "FocusSettings.POSITION". */
  public void dispatchEvent(String eventName) {
    // Recorded before the accessors run, so one that reads initStates during the call already sees
    // this name.
    firedEvents.add(eventName);
    for ($EventSet eventSet : eventSets) {
      eventSet.callEvent(eventName);
    }
  }
}
