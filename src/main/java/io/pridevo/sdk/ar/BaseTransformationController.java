package io.pridevo.sdk.ar;

/**
 * Transforms its node with the gestures of one recognizer: while enabled and not busy, a started
 * gesture it accepts in canStartTransformation drives it until the gesture finishes.
 */
public abstract class BaseTransformationController<T extends BaseGesture<T>>
        implements BaseGestureRecognizer.OnGestureStartedListener<T>, BaseGesture.OnGestureEventListener<T> {
    private final BaseTransformableNode transformableNode;
    private T activeGesture;
    private boolean enabled = true;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer<T> gestureRecognizer) {
        this.transformableNode = transformableNode;
        gestureRecognizer.addOnGestureStartedListener(this);
    }

    public BaseTransformableNode getTransformableNode() {
        return transformableNode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTransforming() {
        return activeGesture != null;
    }

    @Override
    public void onGestureStarted(T gesture) {
        if (!enabled || activeGesture != null || !canStartTransformation(gesture)) {
            return;
        }
        activeGesture = gesture;
        gesture.setGestureEventListener(this);
    }

    @Override
    public void onUpdated(T gesture) {
        onContinueTransformation(gesture);
    }

    @Override
    public void onFinished(T gesture) {
        onEndTransformation(gesture);
        activeGesture = null;
    }

    protected abstract boolean canStartTransformation(T gesture);

    protected abstract void onContinueTransformation(T gesture);

    protected abstract void onEndTransformation(T gesture);
}
