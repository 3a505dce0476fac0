// Stand-in for ARCore's com.google.ar.core.Plane: the stand-in world has one floor plane, a rectangle
// lying at y = 0 (upward facing); see Session.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type {
        HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL
    }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;
    TrackingState trackingState = TrackingState.PAUSED;

    Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    @Override
    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** True when the pose, projected onto the plane, lies inside its rectangular polygon. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }
}
