/*
 * Lets a selected, floating ComponentModelNode be raised or lowered with a two-finger drag. The
 * base controller asks canStartTransformation whether to accept the gesture. It then calls
 * onContinueTransformation as the drag moves. That method changes only the node's local y, by the
 * vertical drag scaled by the node's collision size.
 */
package io.pridevo.sdk.ar;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.collision.Sphere;
import com.google.ar.sceneform.math.Vector3;

class TwoFingersTranslationController
  extends BaseTransformationController<TwoFingersDragGesture> {

  public TwoFingersTranslationController(BaseTransformableNode baseTransformableNode,
                                         TwoFingersDragGestureRecognizer recognizer) {
    super(baseTransformableNode, recognizer);
  }

  @Override
  protected boolean canStartTransformation(TwoFingersDragGesture gesture) {
    BaseTransformableNode transformableNode = getTransformableNode();

    if (!transformableNode.isSelected()) {
      return false;
    }

    if (!(transformableNode instanceof ComponentModelNode)) {
      return false;
    }

    ComponentModelNode componentModelNode = (ComponentModelNode) transformableNode;
    if (!componentModelNode.isFloating()) {
      return false;
    }

    return true;
  }

  @Override
  protected void onContinueTransformation(TwoFingersDragGesture gesture) {
    BaseTransformableNode transformableNode = getTransformableNode();

    if (!(transformableNode instanceof ComponentModelNode)) {
      return;
    }

    ComponentModelNode componentModelNode = (ComponentModelNode) transformableNode;
    if (!componentModelNode.isFloating()) {
      return;
    }

    // Scale factor is half the box width for a Box shape, the radius for a Sphere, and 1 for any
    // other or missing shape; for example, a box 0.4 wide gives 0.2.
    float radius = 1;
    CollisionShape shape = componentModelNode.getContentNode().getCollisionShape();
    if (shape instanceof Box) {
      radius = ((Box) shape).getSize().x / 2;
    } else if (shape instanceof Sphere) {
      radius = ((Sphere) shape).getRadius();
    }

    float deltaY = gesture.gesturePointersUtility.pixelsToInches(gesture.getDelta().y);
    Vector3 localPosition = componentModelNode.getLocalPosition();
    // Because the delta is subtracted, a positive vertical delta lowers the node; with radius 0.2,
    // a delta of 0.5 inches moves it down by 0.1.
    localPosition.y -= deltaY * radius;
    componentModelNode.setLocalPosition(localPosition);
  }

  @Override
  protected void onEndTransformation(TwoFingersDragGesture gesture) {

  }

}
