/*
 * Base of a touch gesture's life cycle, driven by one onTouch call per motion event from its
 * recognizer. Before the start, each event goes to canStart; the first true sets hasStarted and
 * justStarted and calls onStart. After that, events go to updateGesture, and a true return reaches
 * the listener's onUpdated. complete and cancel end the gesture once: hasFinished blocks further
 * events, and onFinish and onFinished run only if it had started. The self type T lets getSelf
 * give listeners the concrete subclass.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;

/**
 * A touch gesture fed every event by its recognizer. It waits in canStart until it starts, then
 * updates until it completes or is cancelled. Only a started gesture runs onFinish, so pointers
 * retained in onStart are released there and a gesture cancelled before starting touches no
 * pointer.
 */
public abstract class BaseGesture<T extends BaseGesture<T>> {
    public interface OnGestureEventListener<T extends BaseGesture<T>> {
        void onUpdated(T gesture);

        void onFinished(T gesture);
    }

    /**
     * Shared with the recognizer and other gestures; subclasses use it to retain and release
     * pointer ids.
     */
    protected final GesturePointersUtility gesturePointersUtility;
    /**
     * Set by subclasses from the hit test; it may be null when the touch hit no node.
     */
    @Nullable
    protected Node targetNode;

    private boolean hasStarted = false;
    /**
     * True only during the single onTouch call in which the gesture started; the recognizer reads
     * it right after that call to notify its listeners.
     */
    private boolean justStarted = false;
    /**
     * Once set it stays true: the gesture then ignores events, and later complete calls do
     * nothing.
     */
    private boolean hasFinished = false;
    @Nullable
    private OnGestureEventListener<T> eventListener;

    public BaseGesture(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    public boolean justStarted() {
        return justStarted;
    }

    public boolean hasFinished() {
        return hasFinished;
    }

    @Nullable
    public Node getTargetNode() {
        return targetNode;
    }

    public void setGestureEventListener(@Nullable OnGestureEventListener<T> listener) {
        eventListener = listener;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Reset on every event, so justStarted covers just one call.
        justStarted = false;
        if (hasFinished) {
            return;
        }
        if (!hasStarted) {
            if (canStart(hitTestResult, motionEvent)) {
                hasStarted = true;
                justStarted = true;
                onStart(hitTestResult, motionEvent);
            }
            // The starting event is not also passed to updateGesture.
            return;
        }
        // Only a true return is reported, and only when a listener is set.
        if (updateGesture(hitTestResult, motionEvent) && eventListener != null) {
            eventListener.onUpdated(getSelf());
        }
    }

    /**
     * onCancel runs even for a gesture that never started or has already finished; complete then
     * does the rest at most once.
     */
    protected void cancel() {
        onCancel();
        complete();
    }

    protected void complete() {
        if (hasFinished) {
            return;
        }
        hasFinished = true;
        // A gesture ended while still in canStart skips onFinish, matching that it never ran
        // onStart.
        if (hasStarted) {
            onFinish();
            if (eventListener != null) {
                eventListener.onFinished(getSelf());
            }
        }
    }

    protected abstract boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract void onStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract void onCancel();

    protected abstract void onFinish();

    protected abstract T getSelf();
}
