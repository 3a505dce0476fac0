// Stand-in for Sceneform's com.google.ar.sceneform.Scene: the root of the nodes shown by an ArSceneView.
// Each frame it updates its nodes, then its update listeners. Each touch is hit-tested against the
// active nodes' collision shapes (ray from the ARCore camera through the pixel) and given to the
// peek-touch listeners; a tap (down and up on the same node, within the touch slop) goes to the first
// tap listener found from the hit node up through its parents.
package com.google.ar.sceneform;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.ar.core.Frame;
import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Sceneform's Scene, this stub has no camera or sunlight node, no scene touch listener, and
 * no way to remove update or peek-touch listeners.
 */
public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private final ArSceneView view;
    private final List<OnUpdateListener> onUpdateListeners = new ArrayList<>();
    private final List<OnPeekTouchListener> onPeekTouchListeners = new ArrayList<>();
    private Node tapNode;
    private float tapDownX;
    private float tapDownY;

    public Scene(ArSceneView view) {
        this.view = view;
    }

    public ArSceneView getView() {
        return view;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!onUpdateListeners.contains(listener)) {
            onUpdateListeners.add(listener);
        }
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        if (!onPeekTouchListeners.contains(listener)) {
            onPeekTouchListeners.add(listener);
        }
    }

    void dispatchUpdate(FrameTime frameTime) {
        updateNodes(this, frameTime);
        for (OnUpdateListener listener : new ArrayList<>(onUpdateListeners)) {
            listener.onUpdate(frameTime);
        }
    }

    private void updateNodes(NodeParent parent, FrameTime frameTime) {
        for (Node node : parent.getChildren()) {
            node.onUpdate(frameTime);
            updateNodes(node, frameTime);
        }
    }

    /** The nearest active node whose collision shape the ray through the event's position meets. */
    public HitTestResult hitTest(MotionEvent motionEvent) {
        Frame frame = view.getArFrame();
        float[] ray = frame == null ? null : frame.getCamera().screenPointToRay(motionEvent.getX(), motionEvent.getY());
        HitTestResult best = new HitTestResult();
        if (ray == null) {
            return best;
        }
        Vector3 origin = new Vector3(ray[0], ray[1], ray[2]);
        Vector3 direction = new Vector3(ray[3], ray[4], ray[5]);
        List<Node> nodes = new ArrayList<>();
        collectNodes(this, nodes);
        for (Node node : nodes) {
            CollisionShape shape = node.getCollisionShape();
            Vector3 scale = node.getWorldScale();
            if (shape == null || !node.isActive() || scale.x == 0 || scale.y == 0 || scale.z == 0) {
                continue;
            }
            float t = shape.rayIntersection(node.worldToLocalPoint(origin), node.worldToLocalDirection(direction));
            if (t < 0) {
                continue;
            }
            float distance = direction.length() * t;
            if (distance < best.getDistance()) {
                best = new HitTestResult(node, distance);
            }
        }
        return best;
    }

    private static void collectNodes(NodeParent parent, List<Node> nodes) {
        for (Node node : parent.children) {
            nodes.add(node);
            collectNodes(node, nodes);
        }
    }

    void dispatchTouchEvent(MotionEvent motionEvent) {
        HitTestResult hitTestResult = hitTest(motionEvent);
        for (OnPeekTouchListener listener : new ArrayList<>(onPeekTouchListeners)) {
            listener.onPeekTouch(hitTestResult, motionEvent);
        }

        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapNode = hitTestResult.getNode();
                tapDownX = motionEvent.getX();
                tapDownY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(motionEvent.getX() - tapDownX, motionEvent.getY() - tapDownY) > touchSlop) {
                    tapNode = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                Node node = tapNode;
                tapNode = null;
                if (node == null || node != hitTestResult.getNode()) {
                    break;
                }
                for (Node n = node; n != null; n = n.getParent()) {
                    if (n.getOnTapListener() != null) {
                        n.getOnTapListener().onTap(hitTestResult, motionEvent);
                        break;
                    }
                }
                break;
            default:
                tapNode = null;
                break;
        }
    }
}
