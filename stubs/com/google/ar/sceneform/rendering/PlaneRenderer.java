// Stand-in for Sceneform's com.google.ar.sceneform.rendering.PlaneRenderer: draws detected planes;
// nothing is drawn here, so visibility changes nothing.
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    public void setVisible(boolean visible) {
    }
}
