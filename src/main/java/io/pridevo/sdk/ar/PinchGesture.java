package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;

/**
 * A two-finger pinch. It starts once the gap between the fingers has changed by SLOP_INCHES since
 * they both touched.
 */
class PinchGesture extends TwoFingersGesture<PinchGesture> {
    private static final float SLOP_INCHES = 0.05f;

    private float gap;
    private float gapDelta = 0f;

    public PinchGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
        super(gesturePointersUtility, motionEvent, pointerId2);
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
    protected boolean isPastSlop(MotionEvent motionEvent) {
        return Math.abs(gapOf(motionEvent) - gap) >= gesturePointersUtility.inchesToPixels(SLOP_INCHES);
    }

    @Override
    protected void resetTo(MotionEvent motionEvent) {
        gap = gapOf(motionEvent);
    }

    @Override
    protected boolean updateTo(MotionEvent motionEvent) {
        float newGap = gapOf(motionEvent);
        gapDelta = newGap - gap;
        gap = newGap;
        return gapDelta != 0;
    }
}
