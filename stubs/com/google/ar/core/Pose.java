// Stand-in for ARCore's com.google.ar.core.Pose: a rigid transform (translation and unit quaternion x, y, z, w).
package com.google.ar.core;

public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() { return translation[0]; }
    public float ty() { return translation[1]; }
    public float tz() { return translation[2]; }
    public float qx() { return rotation[0]; }
    public float qy() { return rotation[1]; }
    public float qz() { return rotation[2]; }
    public float qw() { return rotation[3]; }

    public float[] getTranslation() {
        return translation.clone();
    }

    public float[] getRotationQuaternion() {
        return rotation.clone();
    }

    /** Rotates v by this pose's rotation: q * v * q^-1. */
    public float[] rotateVector(float[] v) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        // t = 2 * cross(q.xyz, v); v' = v + w * t + cross(q.xyz, t)
        float tx = 2 * (y * v[2] - z * v[1]);
        float ty = 2 * (z * v[0] - x * v[2]);
        float tz = 2 * (x * v[1] - y * v[0]);
        return new float[] {
                v[0] + w * tx + (y * tz - z * ty),
                v[1] + w * ty + (z * tx - x * tz),
                v[2] + w * tz + (x * ty - y * tx)};
    }

    public float[] transformPoint(float[] point) {
        float[] r = rotateVector(point);
        return new float[] {r[0] + translation[0], r[1] + translation[1], r[2] + translation[2]};
    }

    public Pose inverse() {
        Pose conjugate = new Pose(new float[3], new float[] {-rotation[0], -rotation[1], -rotation[2], rotation[3]});
        float[] t = conjugate.rotateVector(translation);
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, conjugate.rotation);
    }
}
