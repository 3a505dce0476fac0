// Stand-in for Sceneform's com.google.ar.sceneform.collision.CollisionShape: a shape in a node's local space.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public abstract class CollisionShape {
    /**
     * Stand-in glue: the smallest t >= 0 where origin + t * direction meets the shape, or -1.
     */
    public abstract float rayIntersection(Vector3 origin, Vector3 direction);
}
