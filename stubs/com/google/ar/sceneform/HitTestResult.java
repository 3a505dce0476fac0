// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult: the nearest node a touch ray met (or none).
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class HitTestResult {
    private Node node;
    private float distance = Float.MAX_VALUE;
    private Vector3 point = Vector3.zero();

    public HitTestResult() {
    }

    public HitTestResult(Node node, float distance, Vector3 point) {
        this.node = node;
        this.distance = distance;
        this.point = new Vector3(point);
    }

    public Node getNode() {
        return node;
    }

    public float getDistance() {
        return distance;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }
}
