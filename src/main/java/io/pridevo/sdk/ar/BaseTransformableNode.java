package io.pridevo.sdk.ar;

import com.google.ar.sceneform.Node;

import java.util.ArrayList;

/**
 * A node the user can select (by a tap on it) and transform through its controllers.
 */
public class BaseTransformableNode extends Node {
    public interface Delegate {
        void onSelected(BaseTransformableNode node);

        void onDeselected(BaseTransformableNode node);
    }

    private final TransformationSystem transformationSystem;
    private final ArrayList<BaseTransformationController<?>> controllers = new ArrayList<>();
    private Delegate delegate;

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
        setOnTapListener((hitTestResult, motionEvent) -> select());
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void addTransformationController(BaseTransformationController<?> controller) {
        controllers.add(controller);
    }

    public void removeTransformationController(BaseTransformationController<?> controller) {
        controllers.remove(controller);
    }

    public boolean isTransforming() {
        for (BaseTransformationController<?> controller : controllers) {
            if (controller.isTransforming()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        return transformationSystem.getSelectedNode() == this;
    }

    public boolean select() {
        return transformationSystem.selectNode(this);
    }

    public void deselect() {
        if (isSelected()) {
            transformationSystem.selectNode(null);
        }
    }

    void notifySelectionChanged(boolean selected) {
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
