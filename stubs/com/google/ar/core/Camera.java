// Stand-in for ARCore's com.google.ar.core.Camera: a fixed virtual camera 1.4 m above the floor at the
// world origin, pitched 60 degrees down, looking towards -z, with a 60 degree vertical field of view.
package com.google.ar.core;

public class Camera {
    static final Pose POSE = new Pose(new float[] {0f, 1.4f, 0f},
            new float[] {(float) Math.sin(Math.toRadians(-30)), 0f, 0f, (float) Math.cos(Math.toRadians(-30))});
    private static final double TAN_HALF_FOV_Y = Math.tan(Math.toRadians(30));

    private final TrackingState trackingState;
    private final int viewportWidth;
    private final int viewportHeight;

    Camera(TrackingState trackingState, int viewportWidth, int viewportHeight) {
        this.trackingState = trackingState;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /**
     * Stand-in glue (Sceneform reads it for touches): the world ray through a view pixel, as
     * {origin x, y, z, direction x, y, z}, or null while the display size is unknown.
     */
    public float[] screenPointToRay(float x, float y) {
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return null;
        }
        double aspect = (double) viewportWidth / viewportHeight;
        float[] direction = POSE.rotateVector(new float[] {
                (float) ((2.0 * x / viewportWidth - 1) * TAN_HALF_FOV_Y * aspect),
                (float) ((1 - 2.0 * y / viewportHeight) * TAN_HALF_FOV_Y),
                -1f});
        return new float[] {POSE.tx(), POSE.ty(), POSE.tz(), direction[0], direction[1], direction[2]};
    }
}
