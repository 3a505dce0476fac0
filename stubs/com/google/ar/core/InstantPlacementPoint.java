// Stand-in for ARCore's com.google.ar.core.InstantPlacementPoint: a point placed at an assumed distance along a ray.
package com.google.ar.core;

public class InstantPlacementPoint implements Trackable {
    InstantPlacementPoint() {
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }
}
