// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent: what nodes hang from (a Scene or a Node).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    final ArrayList<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }
}
