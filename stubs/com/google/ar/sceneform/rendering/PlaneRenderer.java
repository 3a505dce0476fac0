// Stand-in for Sceneform's com.google.ar.sceneform.rendering.PlaneRenderer: only its visibility flag
// (nothing is drawn here).
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
