/*
 * Starts one DragGesture for each new pointer that goes down, first or additional, unless that
 * pointer is already retained by another gesture.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

/** Recognizes single-pointer drag gestures. */
class DragGestureRecognizer extends BaseGestureRecognizer<DragGesture> {

    public DragGestureRecognizer(GesturePointersUtility pointersUtility) {
        super(pointersUtility);
    }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // The action index picks the pointer that caused this event, e.g. the second finger on
        // ACTION_POINTER_DOWN.
        int motionEventIndex = motionEvent.getActionIndex();
        int motionEventPointerId = motionEvent.getPointerId(motionEventIndex);
        int motionEventAction = motionEvent.getActionMasked();

        if (motionEventAction == MotionEvent.ACTION_DOWN
                || motionEventAction == MotionEvent.ACTION_POINTER_DOWN) {
            // A retained pointer is skipped, so one finger cannot start a second drag.
            if (!gesturePointersUtility.isPointerIdRetained(motionEventPointerId)) {
                gestures.add(new DragGesture(gesturePointersUtility, hitTestResult, motionEvent));
            }
        }
    }

    /** See {@link BaseGestureRecognizer.OnGestureStartedListener}. */
    public interface OnGestureStartedListener extends BaseGestureRecognizer.OnGestureStartedListener<DragGesture> { }
}
