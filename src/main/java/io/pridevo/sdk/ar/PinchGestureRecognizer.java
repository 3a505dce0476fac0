package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

/**
 * Recognizes pinch gestures that are performed on the scene.
 *
 * Two pointers are needed to recognize a pinch gesture. A gesture is created in {@link
 * #tryCreateGestures} when a new pointer goes down while another free pointer is already touching
 * the screen.
 */
class PinchGestureRecognizer extends BaseGestureRecognizer<PinchGesture> {
    /**
     * Interface definition for a callback to be invoked when a PinchGesture has been started.
     */
    public interface OnGestureStartedListener extends BaseGestureRecognizer.OnGestureStartedListener<PinchGesture> { }

    public PinchGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Two pointers are needed for pinch gestures.
        if (motionEvent.getPointerCount() < 2) {
            return;
        }

        // The action index names the pointer that just went down, and each other free pointer is
        // paired with it.
        int indexPointerDown = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(indexPointerDown);
        int action = motionEvent.getActionMasked();

        // ACTION_DOWN carries only the first pointer, so in practice gestures start on
        // ACTION_POINTER_DOWN.
        boolean isEligibleForNewGesture =
                action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;

        // Only trigger if this pinch gesture started from this motion event, and not previous
        // gestures already handled this.
        if (isEligibleForNewGesture && !gesturePointersUtility.isPointerIdRetained(pointerId)) {
            // Find the existing pointers pressed down and start a gesture with the new pointer.
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                int otherPointerId = motionEvent.getPointerId(i);
                if (otherPointerId != pointerId
                        && !gesturePointersUtility.isPointerIdRetained(otherPointerId)) {
                    // One gesture is added per other free pointer, so two free fingers already
                    // down yield two candidate pinches. Pointers held by a gesture are skipped so
                    // they aren't reused.
                    gestures.add(new PinchGesture(gesturePointersUtility, motionEvent, otherPointerId));
                }
            }
        }
    }
}
