/*
 * Turns touch-down events into candidate two-finger drags. When a free finger lands while others
 * are down, it adds to the inherited gestures list one TwoFingersDragGesture for each other finger
 * not retained by a started gesture. Each candidate takes the new finger as its first pointer.
 * Whether a candidate actually starts is decided later by its own canStart.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

class TwoFingersDragGestureRecognizer extends BaseGestureRecognizer<TwoFingersDragGesture> {
    public interface OnGestureStartedListener extends BaseGestureRecognizer.OnGestureStartedListener<TwoFingersDragGesture> { }

    public TwoFingersDragGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // ACTION_DOWN reports a single pointer, so in practice only ACTION_POINTER_DOWN gets past
        // this check.
        if (motionEvent.getPointerCount() < 2) {
            return;
        }

        int downPointerIndex = motionEvent.getActionIndex();
        int downPointerId = motionEvent.getPointerId(downPointerIndex);

        boolean isDownEventAction =
                motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN
                        || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;

        if (isDownEventAction && !gesturePointersUtility.isPointerIdRetained(downPointerId)) {
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                int pointerId = motionEvent.getPointerId(i);
                if (pointerId != downPointerId && !gesturePointersUtility.isPointerIdRetained(pointerId)) {
                    gestures.add(new TwoFingersDragGesture(gesturePointersUtility, motionEvent, pointerId));
                }
            }
        }
    }
}
