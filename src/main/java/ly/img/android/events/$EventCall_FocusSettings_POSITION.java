/*
 * One callback, named as $EventSet builds it for the synchronous FocusSettings.POSITION event.
 */
package ly.img.android.events;

public interface $EventCall_FocusSettings_POSITION {
  interface Synchrony<T> {
    void $callEvent_FocusSettings_POSITION(T object);
  }
}
