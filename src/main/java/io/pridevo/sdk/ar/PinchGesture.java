package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

/**
 * A two-finger pinch. It starts once the gap between the fingers has changed by SLOP_INCHES since
 * they both touched; the newly pressed finger is read from the event's action index.
 */
class PinchGesture extends BaseGesture<PinchGesture> {
    private static final float SLOP_INCHES = 0.05f;

    private final int pointerId1;
    private final int pointerId2;
    private float gap;
    private float gapDelta = 0f;

    public PinchGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility);
        pointerId1 = motionEvent.getPointerId(motionEvent.getActionIndex());
        this.pointerId2 = pointerId2;
        gap = gapOf(motionEvent);
    }

    /** The gap between the fingers, in pixels. */
    public float getGap() {
        return gap;
    }

    /** The gap's change in the last update, in pixels. */
    public float getGapDelta() {
        return gapDelta;
    }

    private float gapOf(MotionEvent motionEvent) {
        return Vector3.subtract(
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1),
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2)).length();
    }

    @Override
    protected PinchGesture getSelf() {
        return this;
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (gesturePointersUtility.isPointerIdRetained(pointerId1) || gesturePointersUtility.isPointerIdRetained(pointerId2)
                || endsGesture(motionEvent)) {
            cancel();
            return false;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return Math.abs(gapOf(motionEvent) - gap) >= gesturePointersUtility.inchesToPixels(SLOP_INCHES);
        }
        return false;
    }

    private boolean endsGesture(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        return action == MotionEvent.ACTION_CANCEL
                || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && (actionPointerId == pointerId1 || actionPointerId == pointerId2));
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        gap = gapOf(motionEvent);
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
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float newGap = gapOf(motionEvent);
            gapDelta = newGap - gap;
            gap = newGap;
            return gapDelta != 0;
        }
        return false;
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
