/*
 * Shows one anchor object's model in the scene on a child content node, so the renderable sits
 * below this node rather than on it. Loading first clears any current model on the UI thread, then
 * fetches the model through the model service, then attaches it on the UI thread.
 */
package io.pridevo.sdk.ar;

import android.content.Context;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.Renderable;
import com.parse.boltsinternal.Task;
import com.parse.boltsinternal.TaskCompletionSource;

import io.pridevo.sdk.Utils;
import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.AnchorObjectType;
import io.pridevo.sdk.services.ModelService;
import io.pridevo.sdk.services.ProgressDelegate;

/**
 * This node holds an anchor object model.
 */
public class AnchorObjectModelNode extends Node {

    private final String mId = Utils.uuid();

    private final AnchorObjectEntity mAnchorObject;
    private final Node mContentNode;

    public AnchorObjectModelNode(AnchorObjectEntity anchorObject) {
        mAnchorObject = anchorObject;
        mContentNode = new Node();
        mContentNode.setName("ANCHOR_OBJECT_MODEL_CONTENT [" + mId + "]");
        mContentNode.setParent(this);
        // Measurement objects start disabled; every other type starts enabled.
        setEnabled(anchorObject.getType() != AnchorObjectType.MEASUREMENT);
    }

    @Override
    public void setRenderable(Renderable renderable) {
        // Renderables go to the content child, leaving this node without one; unload passes null
        // here to clear the model.
        mContentNode.setRenderable(renderable);
    }

    public AnchorObjectEntity getAnchorObject() {
        return mAnchorObject;
    }

    /**
     * @return The internal id of this node.
     */
    public String getId() {
        return mId;
    }

    /**
     * @return The child node that carries the model renderable.
     */
    public Node getContentNode() {
        return mContentNode;
    }

    public Task<AnchorObjectModelNode> load(Context context, ProgressDelegate progressDelegate) {
        // Each step runs only if the one before succeeded, so a failed fetch skips the attach and
        // the returned task fails.
        return unload()
                .onSuccessTask(task -> ModelService.getInstance().loadAnchorObjectModel(context, mAnchorObject, progressDelegate))
                .onSuccessTask(task -> {
                    setRenderable(task.getResult());
                    return Task.forResult(AnchorObjectModelNode.this);
                }, Task.UI_THREAD_EXECUTOR);
    }

    public Task<AnchorObjectModelNode> unload() {
        var tcs = new TaskCompletionSource<AnchorObjectModelNode>();
        Utils.runOnUiThread(() -> {
            setRenderable(null);
            // The task completes only after the renderable is cleared.
            tcs.setResult(AnchorObjectModelNode.this);
        });
        return tcs.getTask();
    }

}
