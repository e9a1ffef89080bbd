/*
 * One callback, with the _MAIN_TREAD suffix $EventSet adds when FocusSettings.MODE runs on the
 * main thread.
 */
package ly.img.android.events;

public interface $EventCall_FocusSettings_MODE {
  interface MainThread<T> {
    void $callEvent_FocusSettings_MODE_MAIN_TREAD(T object);
  }
}
