/*
 * Multiplies the selected node's scale by the ratio of the pinch gap after and before each update,
 * so spreading the fingers enlarges the node and closing them shrinks it.
 */
package io.pridevo.sdk.ar;

import com.google.ar.sceneform.math.Vector3;

/**
 * Scales the selected node evenly by the pinch's gap ratio.
 */
public class ScaleController extends BaseTransformationController<PinchGesture> {
    public ScaleController(BaseTransformableNode transformableNode, PinchGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    @Override
    protected boolean canStartTransformation(PinchGesture gesture) {
        return getTransformableNode().isSelected();
    }

    @Override
    protected void onContinueTransformation(PinchGesture gesture) {
        // Rebuilds the gap from before the last update; a gap of 300 with a delta of 30 gives 270,
        // and a scale of 1.0 becomes 300 / 270 ≈ 1.11.
        float previousGap = gesture.getGap() - gesture.getGapDelta();
        if (previousGap <= 0) {
            return;
        }
        BaseTransformableNode transformableNode = getTransformableNode();
        // Reads only the x scale, so all three axes end up equal to it.
        float scale = transformableNode.getLocalScale().x * gesture.getGap() / previousGap;
        transformableNode.setLocalScale(new Vector3(scale, scale, scale));
    }

    @Override
    protected void onEndTransformation(PinchGesture gesture) {
    }
}
