/*
 * One callback, named as $EventSet builds it for the synchronous FocusSettings.GRADIENT_RADIUS
 * event.
 */
package ly.img.android.events;

public interface $EventCall_FocusSettings_GRADIENT_RADIUS {
  interface Synchrony<T> {
    void $callEvent_FocusSettings_GRADIENT_RADIUS(T object);
  }
}
