// Stand-in for ARCore's com.google.ar.core.Frame: one update of the stand-in session (see Session).
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final List<Trackable> updatedTrackables;
    private final List<Anchor> updatedAnchors;

    Frame(Session session, Camera camera, List<Trackable> updatedTrackables, List<Anchor> updatedAnchors) {
        this.session = session;
        this.camera = camera;
        this.updatedTrackables = updatedTrackables;
        this.updatedAnchors = updatedAnchors;
    }

    public Camera getCamera() {
        return camera;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : updatedTrackables) {
            if (filterType.isInstance(trackable)) {
                result.add(filterType.cast(trackable));
            }
        }
        return result;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return Collections.unmodifiableList(updatedAnchors);
    }

    /** Hits of the ray through the pixel with the tracked planes, inside their polygons, nearest first. */
    public List<HitResult> hitTest(float xPx, float yPx) {
        // Only tracked planes are hit-tested here, while ARCore's hitTest also reports hits on
        // feature points and other trackables.
        List<HitResult> hits = new ArrayList<>();
        float[] ray = camera.getTrackingState() == TrackingState.TRACKING ? camera.screenPointToRay(xPx, yPx) : null;
        if (ray == null) {
            return hits;
        }
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }
            Pose center = plane.getCenterPose();
            float[] normal = center.rotateVector(new float[] {0f, 1f, 0f});
            float denominator = normal[0] * ray[3] + normal[1] * ray[4] + normal[2] * ray[5];
            if (Math.abs(denominator) < 1e-6f) {
                continue;
            }
            float t = (normal[0] * (center.tx() - ray[0]) + normal[1] * (center.ty() - ray[1])
                    + normal[2] * (center.tz() - ray[2])) / denominator;
            if (t <= 0) {
                continue;
            }
            Pose hitPose = new Pose(new float[] {ray[0] + t * ray[3], ray[1] + t * ray[4], ray[2] + t * ray[5]},
                    center.getRotationQuaternion());
            if (plane.isPoseInPolygon(hitPose)) {
                float length = (float) Math.sqrt(ray[3] * ray[3] + ray[4] * ray[4] + ray[5] * ray[5]);
                hits.add(new HitResult(session, t * length, hitPose, plane));
            }
        }
        hits.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    /**
     * The plane hits if any, else one instant placement point the given distance along the ray.
     */
    public List<HitResult> hitTestInstantPlacement(float xPx, float yPx, float approximateDistanceMeters) {
        // Plane hits come back first and no config is checked, while ARCore's version returns at
        // most one InstantPlacementPoint hit, only with instant placement enabled.
        List<HitResult> hits = hitTest(xPx, yPx);
        float[] ray = camera.screenPointToRay(xPx, yPx);
        if (!hits.isEmpty() || ray == null) {
            return hits;
        }
        float scale = approximateDistanceMeters
                / (float) Math.sqrt(ray[3] * ray[3] + ray[4] * ray[4] + ray[5] * ray[5]);
        Pose pose = new Pose(new float[] {ray[0] + scale * ray[3], ray[1] + scale * ray[4], ray[2] + scale * ray[5]},
                new float[] {0f, 0f, 0f, 1f});
        hits.add(new HitResult(session, approximateDistanceMeters, pose, new InstantPlacementPoint()));
        return hits;
    }
}
