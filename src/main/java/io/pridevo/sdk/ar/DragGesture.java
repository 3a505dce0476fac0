/*
 * Tracks one pointer in screen pixels: the one whose event created the gesture. Until the start,
 * canStart cancels if that pointer is already retained or lifts, if the event is cancelled, or if
 * any other unretained pointer is down, and it starts on a move of at least SLOP_INCHES. onStart
 * retains the pointer. Updates then copy each move into position, complete on that pointer's lift
 * and cancel on ACTION_CANCEL, and onFinish releases the pointer.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

/**
 * A one-finger drag. It starts once its pointer has moved SLOP_INCHES from where it went down, and
 * is dropped if another free pointer touches first, so two-finger gestures can take both.
 */
class DragGesture extends BaseGesture<DragGesture> {
    /**
     * Compared only after conversion to pixels with inchesToPixels.
     */
    private static final float SLOP_INCHES = 0.1f;

    private final int pointerId;
    private final Vector3 startPosition;
    private final Vector3 position;

    public DragGesture(GesturePointersUtility gesturePointersUtility, HitTestResult hitTestResult, MotionEvent motionEvent) {
        super(gesturePointersUtility);
        // getActionIndex selects the pointer of the creating event.
        pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        startPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
        // A separate copy, so updates to position never change startPosition.
        position = new Vector3(startPosition);
        // May be null when the touch hit no node.
        targetNode = hitTestResult.getNode();
    }

    public Vector3 getPosition() {
        // Returns a copy, so callers cannot change the gesture's internal position.
        return new Vector3(position);
    }

    @Override
    protected DragGesture getSelf() {
        return this;
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        // A retained pointer already belongs to a started gesture, so this candidate gives way to
        // it.
        if (gesturePointersUtility.isPointerIdRetained(pointerId) || action == MotionEvent.ACTION_CANCEL
                || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && actionPointerId == pointerId)) {
            cancel();
            return false;
        }
        // Pointers already retained by other gestures are ignored; any other extra finger cancels
        // this candidate.
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            int otherPointerId = motionEvent.getPointerId(i);
            if (otherPointerId != pointerId && !gesturePointersUtility.isPointerIdRetained(otherPointerId)) {
                cancel();
                return false;
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            Vector3 newPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
            // Pixel distance from the down point: a move from (100,100) to (103,104) covers 5 px,
            // which starts the drag only if 0.1 inch converts to 5 px or less.
            return Vector3.subtract(newPosition, startPosition).length()
                    >= gesturePointersUtility.inchesToPixels(SLOP_INCHES);
        }
        // Events other than a move, such as another pointer's down or up, never start the drag.
        return false;
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // position jumps to the pointer's current spot, so updates continue from here and not from
        // the down point.
        position.set(GesturePointersUtility.motionEventToPosition(motionEvent, pointerId));
        // Once retained, the pointer makes other DragGesture candidates that use it cancel in
        // canStart.
        gesturePointersUtility.retainPointerId(pointerId);
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        if (action == MotionEvent.ACTION_MOVE) {
            position.set(GesturePointersUtility.motionEventToPosition(motionEvent, pointerId));
            // Only moves report an update; the listener then reads getPosition.
            return true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && actionPointerId == pointerId) {
            // complete runs onFinish, which releases the pointer, and the listener's onFinished;
            // false is still returned, so no update is reported.
            complete();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Since the gesture has started, cancel reaches onFinish through complete, so the
            // pointer is released here too.
            cancel();
        }
        return false;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onFinish() {
        // Runs only for a started gesture, so it releases exactly the pointer that onStart
        // retained.
        gesturePointersUtility.releasePointerId(pointerId);
    }
}
