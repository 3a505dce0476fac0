/*
 * Tracks a drag made by two fingers moving together. It is built from the touch-down event and
 * records both start positions. canStart cancels the gesture if another gesture has retained
 * either finger, if either finger lifts, or if the stream is cancelled. It lets the gesture begin
 * only after a move in which both fingers moved and the first moved far enough. onStart retains
 * both pointer ids in the shared GesturePointersUtility and onFinish releases them. Meanwhile
 * updateGesture publishes each move's delta of the first finger through getDelta and completes
 * when either tracked finger lifts.
 */
package io.pridevo.sdk.ar;

import android.util.Log;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

class TwoFingersDragGesture extends BaseGesture<TwoFingersDragGesture> {
  private static final String TAG = TwoFingersDragGesture.class.getSimpleName();
  private static final boolean DRAG_GESTURE_DEBUG = false;

  private static void debugLog(String message) {
    if (DRAG_GESTURE_DEBUG) Log.d(TAG, message);
  }

  /**
   * Half of this, converted by inchesToPixels, is the minimum distance the first finger must move
   * in one move event for the drag to start.
   */
  private static final float SLOP_INCHES = 0.1f;

  private final int pointerId1;
  private final int pointerId2;

  /**
   * Overwritten with set on every move, so deltas are measured from the previous move event rather
   * than from touch-down.
   */
  private final Vector3 previousPosition1;
  private final Vector3 previousPosition2;

  /**
   * Holds only the first finger's movement since the previous move, not the total since the drag
   * began.
   */
  private Vector3 delta = Vector3.zero();

  public Vector3 getDelta() {
    return delta;
  }

  @Override
  protected TwoFingersDragGesture getSelf() {
    return this;
  }

  /**
   * pointerId1 comes from the action index, which is the finger that just went down when the
   * recognizer builds this; pointerId2 is the other finger.
   */
  public TwoFingersDragGesture(GesturePointersUtility gesturePointersUtility, MotionEvent motionEvent, int pointerId2) {
    super(gesturePointersUtility);
    int downPointerIndex = motionEvent.getActionIndex();
    pointerId1 = motionEvent.getPointerId(downPointerIndex);
    this.pointerId2 = pointerId2;

    previousPosition1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
    previousPosition2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);

    debugLog("Created");
  }

  @Override
  protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
    // Another gesture owns one of these fingers, so this candidate is dropped.
    if (gesturePointersUtility.isPointerIdRetained(pointerId1) || gesturePointersUtility.isPointerIdRetained(pointerId2)) {
      cancel();
      return false;
    }

    int motionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());

    boolean isUpEventAction =
            motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                    || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP;

    if (isUpEventAction) {
      if (motionPointerId == pointerId1 || motionPointerId == pointerId2) {
        cancel();
        return false;
      }
    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      cancel();
      return false;
    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
      Vector3 position1 =
              GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
      Vector3 position2 =
              GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);

      Vector3 delta1 = Vector3.subtract(position1, previousPosition1);
      Vector3 delta2 = Vector3.subtract(position2, previousPosition2);
      previousPosition1.set(position1);
      previousPosition2.set(position2);

      // If either finger stayed still this move doesn't count, though both positions were already
      // advanced. For example, if 0.05 in were 8 px, a 10 px move of finger one plus any move of
      // finger two starts the drag.
      if (Vector3.equals(delta1, Vector3.zero()) || Vector3.equals(delta2, Vector3.zero())) {
        return false;
      }

      return delta1.length() >= gesturePointersUtility.inchesToPixels(SLOP_INCHES / 2.0f);
    }

    // Pointer-down events and lifts of untracked fingers leave the candidate pending.
    return false;
  }

  @Override
  protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
    debugLog("Started");
    // Once retained, these fingers make other candidates cancel in canStart and are skipped by the
    // recognizers' tryCreateGestures.
    gesturePointersUtility.retainPointerId(pointerId1);
    gesturePointersUtility.retainPointerId(pointerId2);
  }

  @Override
  protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
    int motionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());

    boolean isUpEventAction =
            motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                    || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP;

    if (isUpEventAction) {
      if (motionPointerId == pointerId1 || motionPointerId == pointerId2) {
        // Lifting either tracked finger ends the drag through complete rather than cancel.
        complete();
        return false;
      }
    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      cancel();
      return false;
    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
      Vector3 position1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1);
      Vector3 position2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2);

      // Only the first finger's movement becomes the result; the second position is tracked but
      // not used.
      delta = Vector3.subtract(position1, previousPosition1);
      previousPosition1.set(position1);
      previousPosition2.set(position2);
      debugLog("Update: " + delta.toString());
      return true;
    }
    return false;
  }

  @Override
  protected void onCancel() {
    debugLog("Cancelled");
  }

  @Override
  protected void onFinish() {
    debugLog("Finished");
    // Frees both fingers so new gestures can be created on them.
    gesturePointersUtility.releasePointerId(pointerId1);
    gesturePointersUtility.releasePointerId(pointerId2);
  }
}
