/*
 * Moves the selected node to where the dragging finger's screen point hits a detected plane,
 * provided the drag began on the node or one of its children. Each update hit-tests the current AR
 * frame, takes the first hit inside a plane's polygon, converts it into the parent's space and
 * changes only x and z.
 */
package io.pridevo.sdk.ar;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;

/**
 * Moves the selected node along the plane under a one-finger drag that began on it. The node's
 * local height is kept, so a lifted floating model stays lifted.
 */
public class TranslationController extends BaseTransformationController<DragGesture> {

    public TranslationController(BaseTransformableNode transformableNode, DragGestureRecognizer gestureRecognizer) {
        super(transformableNode, gestureRecognizer);
    }

    @Override
    protected boolean canStartTransformation(DragGesture gesture) {
        BaseTransformableNode transformableNode = getTransformableNode();
        if (!transformableNode.isSelected()) {
            return false;
        }
        // Walks up from the touched node through its parents, so touching any child of the node
        // also counts.
        for (Node node = gesture.getTargetNode(); node != null; node = node.getParent()) {
            if (node == transformableNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onContinueTransformation(DragGesture gesture) {
        BaseTransformableNode transformableNode = getTransformableNode();
        Scene scene = transformableNode.getScene();
        // With no scene or no frame yet there is nothing to hit-test, so the update is skipped.
        Frame frame = scene != null ? scene.getView().getArFrame() : null;
        if (frame == null) {
            return;
        }
        Vector3 position = gesture.getPosition();
        for (HitResult hit : frame.hitTest(position.x, position.y)) {
            Pose pose = hit.getHitPose();
            // Hits outside the plane's detected polygon are passed over, so the node is not placed
            // beyond the surface.
            if (hit.getTrackable() instanceof Plane && ((Plane) hit.getTrackable()).isPoseInPolygon(pose)) {
                Vector3 target = new Vector3(pose.tx(), pose.ty(), pose.tz());
                Node parent = transformableNode.getParent();
                if (parent != null) {
                    // The hit pose is in world space, while the node's position is local to its
                    // parent.
                    target = parent.worldToLocalPoint(target);
                }
                Vector3 localPosition = transformableNode.getLocalPosition();
                transformableNode.setLocalPosition(new Vector3(target.x, localPosition.y, target.z));
                return;
            }
        }
    }

    @Override
    protected void onEndTransformation(DragGesture gesture) {
    }
}
