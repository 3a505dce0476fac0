package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

/**
 * A gesture of two fingers: the newly pressed one (read from the event's action index) and one
 * already on screen. It never starts on a finger another gesture holds, holds both once started,
 * and ends when either lifts or the touch is cancelled.
 */
abstract class TwoFingersGesture<T extends TwoFingersGesture<T>> extends BaseGesture<T> {
    protected final int pointerId1;
    protected final int pointerId2;

    TwoFingersGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility);
        pointerId1 = motionEvent.getPointerId(motionEvent.getActionIndex());
        this.pointerId2 = pointerId2;
    }

    /** Whether this move has gone past the slop since both fingers touched. */
    protected abstract boolean isPastSlop(MotionEvent motionEvent);

    /** Takes the fingers' positions as the start. */
    protected abstract void resetTo(MotionEvent motionEvent);

    /** Takes a move in; whether it changed the gesture. */
    protected abstract boolean updateTo(MotionEvent motionEvent);

    private boolean endsGesture(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        return action == MotionEvent.ACTION_CANCEL
                || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && (actionPointerId == pointerId1 || actionPointerId == pointerId2));
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (gesturePointersUtility.isPointerIdRetained(pointerId1) || gesturePointersUtility.isPointerIdRetained(pointerId2)
                || endsGesture(motionEvent)) {
            cancel();
            return false;
        }
        return motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && isPastSlop(motionEvent);
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        resetTo(motionEvent);
        gesturePointersUtility.retainPointerId(pointerId1);
        gesturePointersUtility.retainPointerId(pointerId2);
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (endsGesture(motionEvent)) {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                cancel();
            } else {
                complete();
            }
            return false;
        }
        return motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && updateTo(motionEvent);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onFinish() {
        gesturePointersUtility.releasePointerId(pointerId1);
        gesturePointersUtility.releasePointerId(pointerId2);
    }
}
