// Stand-in for ARCore's com.google.ar.core.Anchor: a fixed pose in the world, tracked while its session runs.
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached = false;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        if (detached) {
            return TrackingState.STOPPED;
        }
        return session.isResumed() ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public void detach() {
        detached = true;
        session.removeAnchor(this);
    }
}
