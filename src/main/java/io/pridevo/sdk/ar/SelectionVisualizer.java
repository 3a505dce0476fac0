/*
 * Contract for adding and removing a node's selection effect.
 */
package io.pridevo.sdk.ar;

interface SelectionVisualizer {
	void applySelectionVisual(BaseTransformableNode node);
	void removeSelectionVisual(BaseTransformableNode node);
}
