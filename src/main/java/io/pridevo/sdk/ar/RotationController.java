package io.pridevo.sdk.ar;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

/**
 * Turns the selected node about its up axis with a twist: clockwise on screen turns it clockwise
 * as seen from above.
 */
public class RotationController extends BaseTransformationController<TwistGesture> {

    public RotationController(BaseTransformableNode transformableNode, TwistGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    @Override
    protected boolean canStartTransformation(TwistGesture gesture) {
        return getTransformableNode().isSelected();
    }

    @Override
    protected void onContinueTransformation(TwistGesture gesture) {
        BaseTransformableNode transformableNode = getTransformableNode();
        Quaternion turn = Quaternion.axisAngle(Vector3.up(), -gesture.getDeltaRotationDegrees());
        transformableNode.setLocalRotation(Quaternion.multiply(transformableNode.getLocalRotation(), turn));
    }

    @Override
    protected void onEndTransformation(TwistGesture gesture) {
    }
}
