// Stand-in for Sceneform's com.google.ar.sceneform.Node: a transform in the scene graph (local position,
// rotation, scale under its parent; world values through the parents), with a name, a renderable (whose
// collision shape it uses), an enabled flag and a tap listener. Nothing is drawn.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private String name = "Node";
    private NodeParent parent;
    private final Vector3 localPosition = Vector3.zero();
    private Quaternion localRotation = Quaternion.identity();
    private final Vector3 localScale = Vector3.one();
    private boolean enabled = true;
    private Renderable renderable;
    private OnTapListener onTapListener;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Moves this node under the given Scene or Node (null detaches it); the local transform is kept. */
    public void setParent(NodeParent newParent) {
        if (newParent == parent) {
            return;
        }
        for (NodeParent p = newParent; p instanceof Node; p = ((Node) p).parent) {
            if (p == this) {
                throw new IllegalArgumentException("A node cannot be its own ancestor.");
            }
        }
        if (parent != null) {
            parent.children.remove(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
        }
    }

    /** The parent node, or null when the node hangs directly from the scene or from nothing. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public Scene getScene() {
        NodeParent p = parent;
        while (p instanceof Node) {
            p = ((Node) p).parent;
        }
        return p instanceof Scene ? (Scene) p : null;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition.set(position);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation.normalized();
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale.set(scale);
    }

    public Vector3 getWorldPosition() {
        Node p = getParent();
        return p == null ? getLocalPosition() : p.localToWorldPoint(localPosition);
    }

    public void setWorldPosition(Vector3 position) {
        Node p = getParent();
        setLocalPosition(p == null ? position : p.worldToLocalPoint(position));
    }

    public Quaternion getWorldRotation() {
        Node p = getParent();
        return p == null ? getLocalRotation() : Quaternion.multiply(p.getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node p = getParent();
        setLocalRotation(p == null ? rotation : Quaternion.multiply(p.getWorldRotation().inverted(), rotation));
    }

    public Vector3 getWorldScale() {
        Node p = getParent();
        if (p == null) {
            return getLocalScale();
        }
        Vector3 s = p.getWorldScale();
        return new Vector3(s.x * localScale.x, s.y * localScale.y, s.z * localScale.z);
    }

    public void setWorldScale(Vector3 scale) {
        Node p = getParent();
        Vector3 s = p == null ? Vector3.one() : p.getWorldScale();
        setLocalScale(new Vector3(scale.x / s.x, scale.y / s.y, scale.z / s.z));
    }

    /** A point in this node's space, in world space. */
    public Vector3 localToWorldPoint(Vector3 point) {
        Vector3 s = getWorldScale();
        Vector3 scaled = new Vector3(point.x * s.x, point.y * s.y, point.z * s.z);
        return Vector3.add(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), scaled));
    }

    /** A world point, in this node's space. */
    public Vector3 worldToLocalPoint(Vector3 point) {
        return worldToLocalDirection(Vector3.subtract(point, getWorldPosition()));
    }

    /** A world direction (not normalized), in this node's space. */
    public Vector3 worldToLocalDirection(Vector3 direction) {
        Vector3 s = getWorldScale();
        Vector3 r = Quaternion.rotateVector(getWorldRotation().inverted(), direction);
        return new Vector3(r.x / s.x, r.y / s.y, r.z / s.z);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Enabled, with every ancestor enabled, and in a scene. */
    public boolean isActive() {
        for (Node n = this; n != null; n = n.getParent()) {
            if (!n.enabled) {
                return false;
            }
        }
        return getScene() != null;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public CollisionShape getCollisionShape() {
        return renderable != null ? renderable.getCollisionShape() : null;
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    OnTapListener getOnTapListener() {
        return onTapListener;
    }

    /** Called once per scene update while the node is in the scene. */
    public void onUpdate(FrameTime frameTime) {
    }
}
