// Stand-in for ARCore's com.google.ar.core.HitResult: where a screen ray met a trackable.
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final float distance;
    private final Pose hitPose;
    private final Trackable trackable;

    HitResult(Session session, float distance, Pose hitPose, Trackable trackable) {
        this.session = session;
        this.distance = distance;
        this.hitPose = hitPose;
        this.trackable = trackable;
    }

    public float getDistance() {
        return distance;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Anchor createAnchor() {
        // Gives a plain session anchor, not one attached to the trackable as in ARCore.
        return session.createAnchor(hitPose);
    }
}
