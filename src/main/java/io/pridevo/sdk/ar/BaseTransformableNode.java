/*
 * Registers a tap listener that selects the node and keeps selection in the shared
 * TransformationSystem: select and deselect call its selectNode, and isSelected compares its
 * getSelectedNode with this node. notifySelectionChanged passes changes to the optional Delegate
 * and is package-private, so only code in this package calls it. Controllers given to
 * addTransformationController start listening to their recognizers.
 */
package io.pridevo.sdk.ar;

import com.google.ar.sceneform.Node;

/**
 * A node the user can select (by a tap on it) and transform through its controllers.
 */
public class BaseTransformableNode extends Node {
    public interface Delegate {
        void onSelected(BaseTransformableNode node);

        void onDeselected(BaseTransformableNode node);
    }

    private final TransformationSystem transformationSystem;
    private Delegate delegate;

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
        setOnTapListener((hitTestResult, motionEvent) -> select());
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The controller starts listening to its recognizer's gestures.
     */
    public void addTransformationController(BaseTransformationController<?> controller) {
        controller.listen();
    }

    public boolean isSelected() {
        return transformationSystem.getSelectedNode() == this;
    }

    public void select() {
        transformationSystem.selectNode(this);
    }

    public void deselect() {
        // Clearing only when this node is the selected one keeps deselect from removing another
        // node's selection.
        if (isSelected()) {
            transformationSystem.selectNode(null);
        }
    }

    void notifySelectionChanged(boolean selected) {
        // Without a delegate, selection changes go unreported.
        if (delegate == null) {
            return;
        }
        if (selected) {
            delegate.onSelected(this);
        } else {
            delegate.onDeselected(this);
        }
    }
}
