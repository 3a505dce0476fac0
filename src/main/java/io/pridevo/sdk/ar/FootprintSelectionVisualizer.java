package io.pridevo.sdk.ar;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;

/**
 * Shows the footprint model under the selected node, on a child node it moves between nodes. The
 * footprint appears once its renderable is set.
 */
class FootprintSelectionVisualizer implements SelectionVisualizer {
    private final Node footprintNode = new Node();
    private ModelRenderable footprintRenderable;

    public FootprintSelectionVisualizer() {
        footprintNode.setName("FOOTPRINT");
    }

    public ModelRenderable getFootprintRenderable() {
        return footprintRenderable;
    }

    public void setFootprintRenderable(ModelRenderable renderable) {
        footprintRenderable = renderable;
        footprintNode.setRenderable(renderable);
    }

    @Override
    public void applySelectionVisual(BaseTransformableNode node) {
        if (node == null) return;
        footprintNode.setParent(node);
    }

    @Override
    public void removeSelectionVisual(BaseTransformableNode node) {
        if (node == null) return;
        if (footprintNode.getParent() == node) {
            footprintNode.setParent(null);
        }
    }
}
