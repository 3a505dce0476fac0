// Stand-in for Sceneform's com.google.ar.sceneform.AnchorNode: a node that takes its anchor's pose on
// every scene update while the anchor is tracking.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode(Anchor anchor) {
        setAnchor(anchor);
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
        followAnchor();
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        followAnchor();
    }

    private void followAnchor() {
        if (anchor == null || anchor.getTrackingState() != TrackingState.TRACKING) {
            return;
        }
        Pose pose = anchor.getPose();
        setWorldPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        setWorldRotation(new Quaternion(pose.qx(), pose.qy(), pose.qz(), pose.qw()));
    }
}
