/*
 * A movable scene node for one component. It owns drag, pinch-scale, twist-rotation and
 * two-finger-drag controllers, with scaling off at first, and a child content node that carries
 * the rendered model. load first runs unload, then fetches the model through ModelService and sets
 * it on the content node on the UI thread. It then starts a separate chain for each anchor-object
 * connection that fetches the entity, places a new AnchorObjectModelNode relative to the content
 * node, loads it and attaches it once loaded. unload clears the list of loaded anchor objects, and
 * showSizes and hideSizes walk it.
 */
package io.pridevo.sdk.ar;

import android.content.Context;
import android.util.Log;

import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;
import com.parse.boltsinternal.Task;
import com.parse.boltsinternal.TaskCompletionSource;

import io.pridevo.sdk.Utils;
import io.pridevo.sdk.domain.AnchorObjectConnectionEntity;
import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.AnchorObjectType;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.services.AnchorObjectService;
import io.pridevo.sdk.services.ModelService;
import io.pridevo.sdk.services.ProgressDelegate;

import java.util.ArrayList;
import java.util.List;

public class ComponentModelNode extends BaseTransformableNode {

    private static final String TAG = "ComponentModelNode";

    /**
     * Generated once per instance; it only appears in the content node's name here.
     */
    private final String mId = Utils.uuid();
    private final ComponentEntity mComponent;

    private final TranslationController mTranslationController;
    private final ScaleController mScaleController;
    private final RotationController mRotationController;
    private final TwoFingersTranslationController mTwoFingersTranslationController;

    private final Node mContentNode;
    /**
     * Filled in load's UI-thread continuation and emptied in unload's UI-thread runnable.
     */
    private final List<AnchorObjectModelNode> mAnchorObjectModels = new ArrayList<>();

    /**
     * Records only the last showSizes or hideSizes call; anchor objects attached later are not
     * switched by it here.
     */
    private boolean mIsSizesShown = false;

    public ComponentModelNode(ComponentEntity component, TransformationSystem transformationSystem) {
        super(transformationSystem);

        mComponent = component;

        mTranslationController = new TranslationController(this, transformationSystem.getDragRecognizer());
        addTransformationController(mTranslationController);

        mScaleController = new ScaleController(this, transformationSystem.getPinchRecognizer());
        // Pinch scaling starts off; callers can turn it on through getScaleController.
        mScaleController.setEnabled(false);
        addTransformationController(mScaleController);

        mRotationController = new RotationController(this, transformationSystem.getTwistRecognizer());
        addTransformationController(mRotationController);

        mTwoFingersTranslationController = new TwoFingersTranslationController(this, transformationSystem.getTwoFingersDragRecognizer());
        addTransformationController(mTwoFingersTranslationController);

        // A separate child holds the model, so swapping or clearing the renderable leaves the
        // gesture-driven transform of this node untouched.
        mContentNode = new Node();
        mContentNode.setName("COMPONENT_MODEL_CONTENT [" + mId + "]");
        mContentNode.setParent(this);
    }

    public TranslationController getTranslationController() {
        return mTranslationController;
    }

    public ScaleController getScaleController() {
        return mScaleController;
    }

    public RotationController getRotationController() {
        return mRotationController;
    }

    public TwoFingersTranslationController getTwoFingersTranslationController() {
        return mTwoFingersTranslationController;
    }

    @Override
    public void setRenderable(Renderable renderable) {
        mContentNode.setRenderable(renderable);
    }

    public ComponentEntity getComponent() {
        return mComponent;
    }

    public String getId() {
        return mId;
    }

    public boolean isFloating() {
        return mComponent.isFloating();
    }

    public Node getContentNode() {
        return mContentNode;
    }

    public Task<ComponentModelNode> load(Context context, ProgressDelegate progressDelegate) {
        // Each onSuccessTask step runs only if the previous one succeeded; a failed unload or
        // model fetch skips the rest, and the returned task faults with that error.
        return unload().onSuccessTask(task ->
                ModelService.getInstance().loadComponentModel(context, mComponent, progressDelegate)
        ).onSuccessTask(task -> {
            // Runs on the UI thread, where the scene graph is changed.
            setRenderable(task.getResult());

            return Task.forResult(null);
        }, Task.UI_THREAD_EXECUTOR).onSuccessTask(task -> {
            // Anchor objects are loaded in the background; the node is returned without waiting for them.
            for (AnchorObjectConnectionEntity connectionEntity : mComponent.getAnchorObjectConnections()) {
                // Null connections are skipped instead of failing the whole load.
                if (connectionEntity == null) {
                    continue;
                }

                String anchorObjectId = connectionEntity.getAnchorObjectId();
                AnchorObjectService.getInstance().obtainAnchorObjectById(anchorObjectId).onSuccessTask(t -> {
                    AnchorObjectEntity anchorObjectEntity = t.getResult();

                    if (anchorObjectEntity == null) {
                        // Throwing here faults only this anchor object's chain; the continueWith
                        // below logs it and the other connections go on.
                        throw new RuntimeException("Unable to obtain AnchorObject entity with such id [" + anchorObjectId + "].");
                    }

                    AnchorObjectModelNode anchorObjectModelNode = new AnchorObjectModelNode(anchorObjectEntity);
                    // Offset is added to the content node's local position, e.g. content at (0, 0,
                    // 0) and offset (0.1, 0.2, 0) give (0.1, 0.2, 0).
                    anchorObjectModelNode.setLocalPosition(new Vector3(
                            mContentNode.getLocalPosition().x + connectionEntity.getOffsetPosition().x,
                            mContentNode.getLocalPosition().y + connectionEntity.getOffsetPosition().y,
                            mContentNode.getLocalPosition().z + connectionEntity.getOffsetPosition().z
                    ));
                    // Rotation is the content node's rotation multiplied by the connection's
                    // offset rotation; scale is taken from the connection alone.
                    anchorObjectModelNode.setLocalRotation(Quaternion.multiply(
                            mContentNode.getLocalRotation(), connectionEntity.getOffsetRotation()));
                    anchorObjectModelNode.setLocalScale(connectionEntity.getScale());

                    // Anchor objects load without a progress delegate, so only the main model
                    // reports progress.
                    return anchorObjectModelNode.load(context, null);
                }, Task.UI_THREAD_EXECUTOR).continueWith(t -> {
                    // Fault and cancel are checked first, so the result is only read from a task
                    // that completed normally.
                    if (t.isFaulted()) {
                        Exception error = t.getError();
                        Log.e(TAG, "Model loading failed: AnchorObject[" + anchorObjectId + "]", error);
                    } else if (t.isCancelled()) {
                        Log.e(TAG, "Model loading cancelled: AnchorObject[" + anchorObjectId + "]");
                    } else if (t.isCompleted()) {
                        AnchorObjectModelNode anchorObjectModelNode = t.getResult();
                        // Attached to this node, not the content node, which is why the content
                        // node's position and rotation were added in above.
                        anchorObjectModelNode.setParent(this);

                        mAnchorObjectModels.add(anchorObjectModelNode);
                    } else {
                        Log.e(TAG, "Model loading not completed: AnchorObject[" + anchorObjectId + "]");
                    }

                    return null;
                }, Task.UI_THREAD_EXECUTOR);
            }

            // Resolves as soon as the anchor-object chains are started, so callers see the node
            // before its anchor objects appear.
            return Task.forResult(this);
        }, Task.UI_THREAD_EXECUTOR);
    }

    public Task<ComponentModelNode> unload() {
        // Completed only after the UI-thread reset has run, so load's next step starts with the
        // list and renderable already cleared.
        TaskCompletionSource<ComponentModelNode> taskCompletionSource = new TaskCompletionSource<>();

        Utils.runOnUiThread(() -> {
            // Reset AnchorObjects.
            for (AnchorObjectModelNode anchorObjectModel : mAnchorObjectModels) {
                // Detaching each node removes it from the scene before the list is emptied.
                anchorObjectModel.setParent(null);
                anchorObjectModel.setRenderable(null);
            }
            mAnchorObjectModels.clear();

            // Reset component model.
            setRenderable(null);

            taskCompletionSource.setResult(this);
        });

        return taskCompletionSource.getTask();
    }

    public void showSizes() {
        // Nulls are skipped, and only MEASUREMENT anchor objects are turned on; other types keep
        // their enabled state.
        for (AnchorObjectModelNode anchorObjectModel : mAnchorObjectModels) {
            if (anchorObjectModel == null) {
                continue;
            }

            if (anchorObjectModel.getAnchorObject().getType() == AnchorObjectType.MEASUREMENT) {
                anchorObjectModel.setEnabled(true);
            }
        }

        mIsSizesShown = true;
    }

    public void hideSizes() {
        // Mirror of showSizes: only MEASUREMENT anchor objects are turned off.
        for (AnchorObjectModelNode anchorObjectModel : mAnchorObjectModels) {
            if (anchorObjectModel == null) {
                continue;
            }

            if (anchorObjectModel.getAnchorObject().getType() == AnchorObjectType.MEASUREMENT) {
                anchorObjectModel.setEnabled(false);
            }
        }

        mIsSizesShown = false;
    }

    public boolean isSizesShown() {
        return mIsSizesShown;
    }

}
