package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

/**
 * A two-finger twist. It starts once the line between the fingers has turned SLOP_ROTATION_DEGREES
 * since they both touched. Positive degrees are clockwise on screen.
 */
class TwistGesture extends BaseGesture<TwistGesture> {
    private static final float SLOP_ROTATION_DEGREES = 5f;

    private final int pointerId1;
    private final int pointerId2;
    private float angle;
    private float deltaRotationDegrees = 0f;

    public TwistGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility);
        pointerId1 = motionEvent.getPointerId(motionEvent.getActionIndex());
        this.pointerId2 = pointerId2;
        angle = angleOf(motionEvent);
    }

    public float getDeltaRotationDegrees() {
        return deltaRotationDegrees;
    }

    private float angleOf(MotionEvent motionEvent) {
        Vector3 line = Vector3.subtract(
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2),
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1));
        return (float) Math.toDegrees(Math.atan2(line.y, line.x));
    }

    /** The turn from the current angle to the given one, in (-180, 180]. */
    private float turnTo(float newAngle) {
        float turn = (newAngle - angle) % 360f;
        if (turn > 180f) {
            turn -= 360f;
        } else if (turn <= -180f) {
            turn += 360f;
        }
        return turn;
    }

    @Override
    protected TwistGesture getSelf() {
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
            return Math.abs(turnTo(angleOf(motionEvent))) >= SLOP_ROTATION_DEGREES;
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
        angle = angleOf(motionEvent);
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
            float newAngle = angleOf(motionEvent);
            deltaRotationDegrees = turnTo(newAngle);
            angle = newAngle;
            return deltaRotationDegrees != 0;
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
