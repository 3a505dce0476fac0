// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult: the nearest node a touch ray met (or none).
package com.google.ar.sceneform;

public class HitTestResult {
    private Node node;
    private float distance = Float.MAX_VALUE;

    public HitTestResult() {
    }

    public HitTestResult(Node node, float distance) {
        this.node = node;
        this.distance = distance;
    }

    public Node getNode() {
        return node;
    }

    public float getDistance() {
        return distance;
    }
}
