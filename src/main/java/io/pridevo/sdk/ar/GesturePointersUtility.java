/*
 * Keeps the set of pointer ids that started gestures hold, shared by every recognizer built on the
 * same instance, and converts lengths between screen pixels and inches using the display metrics
 * given at construction.
 */
package io.pridevo.sdk.ar;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;

import java.util.HashSet;

/**
 * Tracks which pointers a started gesture holds, and converts between screen pixels and inches.
 */
class GesturePointersUtility {
    private final DisplayMetrics displayMetrics;
    /**
     * A set, so retaining an id twice has no extra effect and a single release frees it.
     */
    private final HashSet<Integer> retainedPointerIds = new HashSet<>();

    public GesturePointersUtility(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void retainPointerId(int pointerId) {
        retainedPointerIds.add(pointerId);
    }

    public void releasePointerId(int pointerId) {
        retainedPointerIds.remove(pointerId);
    }

    public boolean isPointerIdRetained(int pointerId) {
        return retainedPointerIds.contains(pointerId);
    }

    public float inchesToPixels(float inches) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inches, displayMetrics);
    }

    public float pixelsToInches(float pixels) {
        // Divides by the pixels in one inch; with an xdpi of 320, 16 pixels come out as 0.05
        // inches.
        return pixels / inchesToPixels(1f);
    }

    /**
     * The pointer's screen position (z = 0).
     */
    public static Vector3 motionEventToPosition(MotionEvent motionEvent, int pointerId) {
        int index = motionEvent.findPointerIndex(pointerId);
        return new Vector3(motionEvent.getX(index), motionEvent.getY(index), 0f);
    }
}
