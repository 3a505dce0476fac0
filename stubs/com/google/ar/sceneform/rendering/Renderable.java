// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable: what a node shows; here only
// its collision shape (nothing is drawn).
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.collision.CollisionShape;

public class Renderable {
    private final CollisionShape collisionShape;

    Renderable(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }
}
