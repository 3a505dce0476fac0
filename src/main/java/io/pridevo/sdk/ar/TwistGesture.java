/*
 * Tracks the angle of the line between the two fingers and reports, on each move, the signed turn
 * since the previous move, taken the shorter way round.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;

/**
 * A two-finger twist. It starts once the line between the fingers has turned SLOP_ROTATION_DEGREES
 * since they both touched. Positive degrees are clockwise on screen.
 */
class TwistGesture extends TwoFingersGesture<TwistGesture> {
    private static final float SLOP_ROTATION_DEGREES = 5f;

    private float angle;
    private float deltaRotationDegrees = 0f;

    public TwistGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility, motionEvent, pointerId2);
        angle = angleOf(motionEvent);
    }

    public float getDeltaRotationDegrees() {
        return deltaRotationDegrees;
    }

    private float angleOf(MotionEvent motionEvent) {
        Vector3 line = Vector3.subtract(
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2),
                GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1));
        // atan2 on screen coordinates, where y grows downward, so a rising angle is a clockwise
        // turn on screen.
        return (float) Math.toDegrees(Math.atan2(line.y, line.x));
    }

    /** The turn from the current angle to the given one, in (-180, 180]. */
    private float turnTo(float newAngle) {
        // Java's % keeps the sign of the difference, so the remainder lies in (-360, 360) and is
        // folded below; from 170 to -170 the difference -340 becomes 20, a short clockwise turn
        // across the ±180 seam.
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
    protected boolean isPastSlop(MotionEvent motionEvent) {
        return Math.abs(turnTo(angleOf(motionEvent))) >= SLOP_ROTATION_DEGREES;
    }

    @Override
    protected void resetTo(MotionEvent motionEvent) {
        angle = angleOf(motionEvent);
    }

    @Override
    protected boolean updateTo(MotionEvent motionEvent) {
        float newAngle = angleOf(motionEvent);
        deltaRotationDegrees = turnTo(newAngle);
        angle = newAngle;
        // A move that leaves the angle unchanged reports no update.
        return deltaRotationDegrees != 0;
    }
}
