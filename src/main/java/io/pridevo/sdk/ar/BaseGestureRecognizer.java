/*
 * On each event, onTouch first lets the subclass add new candidates to gestures through
 * tryCreateGestures, then passes the event to every gesture, including those just created. A
 * gesture that started on this event is announced to each started listener, and a finished gesture
 * is removed in the same pass. Both loops run over copies, so the lists can change during the
 * callbacks.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

/**
 * Creates candidate gestures from touches, feeds them every event, tells the listeners when one
 * starts and drops the finished ones.
 */
public abstract class BaseGestureRecognizer<T extends BaseGesture<T>> {
    public interface OnGestureStartedListener<T extends BaseGesture<T>> {
        void onGestureStarted(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    protected final ArrayList<T> gestures = new ArrayList<>();
    private final ArrayList<OnGestureStartedListener<T>> gestureStartedListeners = new ArrayList<>();

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    public void addOnGestureStartedListener(OnGestureStartedListener<T> listener) {
        // A listener already present is not added again, so it hears each start once.
        if (!gestureStartedListeners.contains(listener)) {
            gestureStartedListeners.add(listener);
        }
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        tryCreateGestures(hitTestResult, motionEvent);

        // Iterating a copy lets finished gestures be removed from gestures inside the loop.
        for (T gesture : new ArrayList<>(gestures)) {
            gesture.onTouch(hitTestResult, motionEvent);
            if (gesture.justStarted()) {
                for (OnGestureStartedListener<T> listener : new ArrayList<>(gestureStartedListeners)) {
                    listener.onGestureStarted(gesture);
                }
            }
            // A gesture cancelled in canStart never started, so it is dropped without any listener
            // call.
            if (gesture.hasFinished()) {
                gestures.remove(gesture);
            }
        }
    }

    protected abstract void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent);
}
