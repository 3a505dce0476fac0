/*
 * SelectionVisualizer that leaves nodes unchanged on both selection and deselection.
 */
package io.pridevo.sdk.ar;

class NoneSelectionVisualizer implements SelectionVisualizer {
	@Override
	public void applySelectionVisual(BaseTransformableNode node) {
		// Do nothing
	}

	@Override
	public void removeSelectionVisual(BaseTransformableNode node) {
		// Do nothing
	}
}
