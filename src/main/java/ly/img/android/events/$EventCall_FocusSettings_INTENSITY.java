/*
 * One callback, with the _MAIN_TREAD suffix $EventSet adds when FocusSettings.INTENSITY runs on
 * the main thread.
 */
package ly.img.android.events;

public interface $EventCall_FocusSettings_INTENSITY {
  interface MainThread<T> {
    void $callEvent_FocusSettings_INTENSITY_MAIN_TREAD(T object);
  }
}
