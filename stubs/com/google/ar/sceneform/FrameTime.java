// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime: marks one scene update (its timing
// members are not used here).
package com.google.ar.sceneform;

public class FrameTime {
    FrameTime() {
    }
}
