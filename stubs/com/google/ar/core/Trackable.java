// Stand-in for ARCore's com.google.ar.core.Trackable: something the session tracks in the world.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
