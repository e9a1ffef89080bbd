/*
 * One callback, named as $EventSet builds it for the synchronous EditorShowState.TRANSFORMATION
 * event.
 */
package ly.img.android.events;

public interface $EventCall_EditorShowState_TRANSFORMATION {
  interface Synchrony<T> {
    void $callEvent_EditorShowState_TRANSFORMATION(T object);
  }
}
