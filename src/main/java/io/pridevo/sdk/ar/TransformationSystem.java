package io.pridevo.sdk.ar;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

/**
 * Owns the gesture recognizers every transformable node's controllers listen to, and the single
 * selected node with its selection visual. Recognizers see each touch in the order added: drag,
 * pinch, twist, then two-finger drag, so a pinch or twist that starts on an event takes the two
 * pointers before a two-finger drag can.
 */
public class TransformationSystem {
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private final PinchGestureRecognizer pinchRecognizer;
    private final TwistGestureRecognizer twistRecognizer;
    private final TwoFingersDragGestureRecognizer twoFingersDragRecognizer;
    private final ArrayList<BaseGestureRecognizer<?>> recognizers = new ArrayList<>();

    private SelectionVisualizer selectionVisualizer;
    @Nullable
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);

        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
        recognizers.add(dragRecognizer);
        pinchRecognizer = new PinchGestureRecognizer(gesturePointersUtility);
        recognizers.add(pinchRecognizer);
        twistRecognizer = new TwistGestureRecognizer(gesturePointersUtility);
        recognizers.add(twistRecognizer);
        twoFingersDragRecognizer = new TwoFingersDragGestureRecognizer(gesturePointersUtility);
        recognizers.add(twoFingersDragRecognizer);
    }

    DragGestureRecognizer getDragRecognizer() {
        return dragRecognizer;
    }

    PinchGestureRecognizer getPinchRecognizer() {
        return pinchRecognizer;
    }

    TwistGestureRecognizer getTwistRecognizer() {
        return twistRecognizer;
    }

    TwoFingersDragGestureRecognizer getTwoFingersDragRecognizer() {
        return twoFingersDragRecognizer;
    }

    void setSelectionVisualizer(SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
    }

    @Nullable
    public BaseTransformableNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Deselects the current node (its visual removed, its delegate told), then selects the given
     * one; null only deselects.
     */
    public void selectNode(@Nullable BaseTransformableNode node) {
        if (node == selectedNode) {
            return;
        }
        BaseTransformableNode previousNode = selectedNode;
        if (previousNode != null) {
            selectedNode = null;
            selectionVisualizer.removeSelectionVisual(previousNode);
            previousNode.notifySelectionChanged(false);
        }
        if (node != null) {
            selectedNode = node;
            selectionVisualizer.applySelectionVisual(node);
            node.notifySelectionChanged(true);
        }
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        for (BaseGestureRecognizer<?> recognizer : recognizers) {
            recognizer.onTouch(hitTestResult, motionEvent);
        }
    }
}
