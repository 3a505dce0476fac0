package io.pridevo.sdk.ar;

import com.google.ar.sceneform.math.Vector3;

/**
 * Scales the selected node evenly by the pinch's gap ratio, kept within MIN_SCALE and MAX_SCALE.
 */
public class ScaleController extends BaseTransformationController<PinchGesture> {
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 4f;

    public ScaleController(BaseTransformableNode transformableNode, PinchGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    @Override
    protected boolean canStartTransformation(PinchGesture gesture) {
        return getTransformableNode().isSelected();
    }

    @Override
    protected void onContinueTransformation(PinchGesture gesture) {
        float previousGap = gesture.getGap() - gesture.getGapDelta();
        if (previousGap <= 0) {
            return;
        }
        BaseTransformableNode transformableNode = getTransformableNode();
        float scale = transformableNode.getLocalScale().x * gesture.getGap() / previousGap;
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        transformableNode.setLocalScale(new Vector3(scale, scale, scale));
    }

    @Override
    protected void onEndTransformation(PinchGesture gesture) {
    }
}
