// Stand-in for Sceneform's com.google.ar.sceneform.collision.Box: an axis-aligned box (size, center).
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

/**
 * Size and center are fixed at construction and the box has no rotation, whereas Sceneform's Box
 * offers setSize, setCenter and setRotation.
 */
public class Box extends CollisionShape {
    private final Vector3 size;
    private final Vector3 center;

    public Box(Vector3 size, Vector3 center) {
        this.size = new Vector3(size);
        this.center = new Vector3(center);
    }

    public Vector3 getSize() {
        return new Vector3(size);
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    @Override
    public float rayIntersection(Vector3 origin, Vector3 direction) {
        float[] o = {origin.x - center.x, origin.y - center.y, origin.z - center.z};
        float[] d = {direction.x, direction.y, direction.z};
        float[] half = {size.x / 2, size.y / 2, size.z / 2};
        float near = Float.NEGATIVE_INFINITY;
        float far = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (Math.abs(o[i]) > half[i]) {
                    return -1;
                }
                continue;
            }
            float t1 = (-half[i] - o[i]) / d[i];
            float t2 = (half[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        if (near > far || far < 0) {
            return -1;
        }
        return Math.max(near, 0);
    }
}
