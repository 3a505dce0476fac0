package io.pridevo.sdk.ar;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.collision.Sphere;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

import java.util.HashMap;
import java.util.Map;

/**
 * Bounces the selected node's content up and down while it is selected. One animator and one saved
 * Y are kept per content node. Floating component nodes never bounce.
 */
class JumpingSelectionVisualizer implements SelectionVisualizer {
	private Map<Node, ValueAnimator> mAnimators = new HashMap<>();
	private Map<Node, Float> mNodeInitialY = new HashMap<>();

	@Override
	public void applySelectionVisual(BaseTransformableNode node) {
		if (node == null) return;

		// Skip floating nodes
		if (node instanceof ComponentModelNode && ((ComponentModelNode)node).isFloating()) {
			return;
		}

		// Remove first, just in case it's not properly removed
		removeSelectionVisual(node);
		// A reset started by that removal is ended by this one, so the Y saved below is the rest height
		removeSelectionVisual(node);

		Node targetNode = getContentNode(node);

		// Y is saved before the renderable and shape checks, so a node with no box or sphere shape
		// still gets its height restored on removal.
		Vector3 initialPosition = targetNode.getLocalPosition();

		// Save the initial Y so the model sits back down properly
		mNodeInitialY.put(targetNode, initialPosition.y);

		Renderable renderable = targetNode.getRenderable();
		if (renderable == null) {
			return;
		}

		CollisionShape collShape = renderable.getCollisionShape();
		if (collShape == null) {
			return;
		}

		Vector3 center = Vector3.zero();
		if (collShape instanceof Box) {
			Box box = (Box) collShape;
			center = box.getCenter();
		} else if (collShape instanceof Sphere) {
			Sphere sphere = (Sphere) collShape;
			center = sphere.getCenter();

		} else {
			return;
		}

		// Estimate bounce height (a quarter of the bounds' center height)
		float bounceHeight = center != null ? center.y / 4f : 0;

		// Rise is a quarter of the shape centre's Y. A box centred at 0.4 rises 0.1, and a centre
		// at or below zero gives no rise or a dip.
		Vector3 endPosition = new Vector3(initialPosition);
		endPosition.y += bounceHeight;

		// Bounce animation: move up then back down
		ValueAnimator bounceAnim = ObjectAnimator.ofObject(
						targetNode,
						"localPosition",
						(TypeEvaluator<Vector3>) (fraction, from, to) -> {
							// Only Y is interpolated. X and Z are read live each frame, so moving
							// the node mid-bounce is kept.
							float y = from.y + fraction * (to.y - from.y);
							return new Vector3(
											targetNode.getLocalPosition().x,
											y,
											targetNode.getLocalPosition().z
							);
						},
						initialPosition,
						endPosition
		);

		bounceAnim.setDuration(500);  // Duration for up and down motion
		bounceAnim.setRepeatCount(ValueAnimator.INFINITE);  // Infinite loop
		// Each 500 ms leg alternates up and down, so one full bounce takes 1 s.
		bounceAnim.setRepeatMode(ValueAnimator.REVERSE);  // Reverse at the end (down)

		bounceAnim.start();  // Start the bounce animation
		mAnimators.put(targetNode, bounceAnim);  // Store the animator
	}

	@Override
	public void removeSelectionVisual(BaseTransformableNode node) {
		if (node == null) return;

		// Skip floating nodes
		if (node instanceof ComponentModelNode && ((ComponentModelNode)node).isFloating()) {
			return;
		}

		Node targetNode = getContentNode(node);

		// The running bounce is cancelled before the reset so the two never drive localPosition
		// together. A running reset (its Y is no longer saved) is ended at the rest height.
		ValueAnimator animator = mAnimators.remove(targetNode);
		if (animator != null && animator.isRunning()) {
			if (mNodeInitialY.containsKey(targetNode)) animator.cancel(); else animator.end();
		}

		Float initialY = mNodeInitialY.remove(targetNode);
		// No saved Y means apply never ran or the node was already reset.
		if (initialY == null) return;

		// Reset to original height
		Vector3 currentPos = targetNode.getLocalPosition();
		Vector3 resetPos = new Vector3(currentPos);
		resetPos.y = initialY;

		ValueAnimator resetAnim = ObjectAnimator.ofObject(
						targetNode,
						"localPosition",
						(TypeEvaluator<Vector3>) (fraction, from, to) -> {
							float y = from.y + fraction * (to.y - from.y);
							return new Vector3(
											targetNode.getLocalPosition().x,
											y,
											targetNode.getLocalPosition().z
							);
						},
						currentPos,
						resetPos
		);

		resetAnim.setDuration(300);
		resetAnim.start();
		mAnimators.put(targetNode, resetAnim);
	}

	/**
	 * Component nodes animate their content node, so both maps are keyed by content nodes.
	 */
	private Node getContentNode(Node node) {
		return (node instanceof ComponentModelNode)
						? ((ComponentModelNode)node).getContentNode()
						: node;
	}
}
