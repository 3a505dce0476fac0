/*
 * Ties a node to one recognizer: listen, called when the node adds the controller, subscribes it
 * to gesture starts. A start is taken only while enabled, with no active gesture, and when
 * canStartTransformation accepts it. The controller then becomes that gesture's listener, so
 * updates go to onContinueTransformation and the finish to onEndTransformation. After that,
 * activeGesture is cleared and a new gesture can be taken.
 */
package io.pridevo.sdk.ar;

/**
 * Transforms its node with the gestures of one recognizer, once added to the node: while enabled
 * and not busy, a started gesture it accepts in canStartTransformation drives it until the gesture
 * finishes.
 */
public abstract class BaseTransformationController<T extends BaseGesture<T>>
        implements BaseGestureRecognizer.OnGestureStartedListener<T>, BaseGesture.OnGestureEventListener<T> {
    private final BaseTransformableNode transformableNode;
    private final BaseGestureRecognizer<T> gestureRecognizer;
    /**
     * At most one gesture at a time; null when idle.
     */
    private T activeGesture;
    private boolean enabled = true;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer<T> gestureRecognizer) {
        this.transformableNode = transformableNode;
        this.gestureRecognizer = gestureRecognizer;
    }

    void listen() {
        gestureRecognizer.addOnGestureStartedListener(this);
    }

    public BaseTransformableNode getTransformableNode() {
        return transformableNode;
    }

    /**
     * Disabling only stops new gestures from being taken; an active gesture keeps running until it
     * finishes.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onGestureStarted(T gesture) {
        if (!enabled || activeGesture != null || !canStartTransformation(gesture)) {
            return;
        }
        activeGesture = gesture;
        // Registered on the event that started the gesture, so the first onUpdated comes from a
        // later event.
        gesture.setGestureEventListener(this);
    }

    @Override
    public void onUpdated(T gesture) {
        onContinueTransformation(gesture);
    }

    @Override
    public void onFinished(T gesture) {
        onEndTransformation(gesture);
        // Cleared after onEndTransformation, which frees the controller for the next accepted
        // gesture.
        activeGesture = null;
    }

    protected abstract boolean canStartTransformation(T gesture);

    protected abstract void onContinueTransformation(T gesture);

    protected abstract void onEndTransformation(T gesture);
}
