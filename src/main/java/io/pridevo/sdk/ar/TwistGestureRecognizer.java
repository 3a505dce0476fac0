/*
 * Turns touch-down events into candidate twist gestures. When a finger lands while another finger
 * is already down, it adds one TwistGesture to the inherited gestures list for each other finger
 * not retained by a started gesture. The shared GesturePointersUtility decides which pointers are
 * free.
 */
package io.pridevo.sdk.ar;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

class TwistGestureRecognizer extends BaseGestureRecognizer<TwistGesture> {
  public interface OnGestureStartedListener extends BaseGestureRecognizer.OnGestureStartedListener<TwistGesture> { }

  public TwistGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
    super(gesturePointersUtility);
  }

  @Override
  protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
    if (motionEvent.getPointerCount() < 2) {
      return;
    }

    int downPointerIndex = motionEvent.getActionIndex();
    int downPointerId = motionEvent.getPointerId(downPointerIndex);

    boolean isDownEventAction =
            motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN
                    || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;

    // A retained new finger seeds nothing; with fingers 0 and 1 free and finger 2 landing, the
    // loop adds two candidates (2 with 0, 2 with 1).
    if (isDownEventAction && !gesturePointersUtility.isPointerIdRetained(downPointerId)) {
      for (int i = 0; i < motionEvent.getPointerCount(); i++) {
        int pointerId = motionEvent.getPointerId(i);
        if (pointerId != downPointerId && !gesturePointersUtility.isPointerIdRetained(pointerId)) {
          gestures.add(new TwistGesture(gesturePointersUtility, motionEvent, pointerId));
        }
      }
    }
  }
}
