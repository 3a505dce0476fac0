// Stand-in for Sceneform's com.google.ar.sceneform.collision.Sphere.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Sphere extends CollisionShape {
    private final float radius;
    private final Vector3 center;

    public Sphere(float radius, Vector3 center) {
        this.radius = radius;
        this.center = new Vector3(center);
    }

    public float getRadius() {
        return radius;
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    @Override
    public float rayIntersection(Vector3 origin, Vector3 direction) {
        Vector3 m = Vector3.subtract(origin, center);
        float a = Vector3.dot(direction, direction);
        float b = Vector3.dot(m, direction);
        float c = Vector3.dot(m, m) - radius * radius;
        float discriminant = b * b - a * c;
        if (a == 0 || discriminant < 0) {
            return -1;
        }
        float root = (float) Math.sqrt(discriminant);
        float t = (-b - root) / a;
        if (t < 0) {
            t = (-b + root) / a;
        }
        return t < 0 ? -1 : t;
    }
}
