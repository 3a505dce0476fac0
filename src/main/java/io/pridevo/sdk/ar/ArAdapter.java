/*
 * Connects an ArSceneView to ARCore and the host app: it creates and configures the session
 * lazily, handles the camera permission and ARCore install prompts, and forwards plane, tap,
 * selection and model-loading events to one Delegate. Callers drive it with startArSession, which
 * initializes the session on first use, then stopArSession and destroyArSession; a critical error
 * pauses the view and blocks every later initialization attempt. Scene frame updates feed onUpdate
 * for plane detection, while touches go first to the TransformationSystem and, when they hit no
 * node, to a GestureDetector that reports plane taps. Loaded ComponentModelNodes are kept in one
 * list that shares the sizes-visible flag with later loads, and an optional memory checker polls
 * free memory while the session runs.
 */
package io.pridevo.sdk.ar;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.InstantPlacementPoint;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.parse.boltsinternal.Task;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.R;
import io.pridevo.sdk.domain.ComponentEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ArAdapter implements Scene.OnUpdateListener {

  private static final String TAG = "ArAdapter";

  /**
   * Request code passed to Activity.requestPermissions; onRequestPermissionsResult does not
   * compare against it, it rechecks the camera permission directly.
   */
  private static final int RC_PERMISSIONS = 1010;
  /**
   * Polling period of the memory checker, so free memory is sampled about ten times a second while
   * the session is started.
   */
  private static final int MEMORY_CHECKER_DELAY = 100; // in millis
  /**
   * Cleared when a permission request is made and set again only when the user picks OK in the
   * settings dialog, so at most one system prompt is shown until then; the dialog's dismiss
   * listener also reads it to decide whether to finish the activity.
   */
  private boolean mCanRequestPermissions = true;
  /**
   * Passed negated to ArCoreApk.requestInstall, so only the first call counts as a user-initiated
   * install request.
   */
  private boolean mInstallRequested = false;
  /**
   * Set only by handleCriticalError; once true, initializeSession returns false at once, so this
   * adapter never builds a session again.
   */
  private boolean mSessionInitializationFailed = false;
  /**
   * Guards startArSession against resuming twice; stopArSession clears it.
   */
  private boolean mSessionIsStarted = false;
  /**
   * Makes handleCriticalError report only the first error it receives.
   */
  private boolean mCriticalErrorOccurred = false;
  /**
   * Sizes-visible state, applied to models in showSizes/hideSizes and to each model that finishes
   * loading later.
   */
  private boolean mIsSizesShown = false;
  /**
   * Bound to the looper of the thread that constructs the adapter, so the memory checker runs
   * there.
   */
  private final Handler mMemoryCheckerHandler = new Handler(Looper.myLooper());
  private Runnable mMemoryCheckerRunnable;
  /**
   * Read once at construction; a value below 1 disables the memory checker (see
   * isMemoryCheckerEnabled).
   */
  private final long mLowMemoryThresholdInBytes = PrideVoSDK.getInstance().getLowMemoryThresholdInBytes();

  /**
   * Models that finished loading and were attached to the scene; entries are added only on
   * successful load and removed in removeComponentModel.
   */
  private final List<ComponentModelNode> mComponentModels = new ArrayList<>();
  private Delegate mDelegate;
  private final Activity mActivity;
  private final Context mContext;
  private final ArSceneView mArSceneView;
  private final ActivityManager mActivityManager;
  private final PlaneDiscoveryController mPlaneDiscoveryController;
  private final TransformationSystem mTransformationSystem;
  /**
   * Replaced by setSelectionVisualizerType and handed to the TransformationSystem each time.
   */
  private SelectionVisualizer mSelectionVisualizer;
  private final GestureDetector mGestureDetector;

  /**
   * Chooses the SelectionVisualizer built by setSelectionVisualizerType; NONE and any value not
   * listed fall back to NoneSelectionVisualizer.
   */
  public enum SelectionVisualizerType {
    JUMPING, FOOTPRINT, NONE
  }

  /**
   * Callbacks for the host; every call site checks for a null delegate first, so leaving it unset
   * simply drops the events.
   */
  public interface Delegate {

    void onArSessionInitialized(Session session);

    /**
     * Reported for non-fatal problems, currently when the footprint model for the FOOTPRINT
     * visualizer fails to load.
     */
    void onArError(Throwable t);

    /**
     * Called at most once per adapter, from handleCriticalError, after the scene view has been
     * paused.
     */
    void onArCriticalError(Throwable t);

    void onPlaneDiscoveryInstructionShown();

    void onPlaneDiscoveryInstructionHidden();

    /**
     * Delivered on the main looper with a fresh anchor from a centre-of-view hit that lies inside
     * the plane polygon.
     */
    void onPlaneDetected(Plane plane, Anchor anchor);

    /**
     * Only for taps that hit no scene node, while the camera is tracking, and only when the first
     * plane hit is found by a regular hit test.
     */
    void onPlaneTapped(HitResult hitResult, Plane plane, MotionEvent motionEvent);

    /**
     * Receives 0.0 before loading starts and 1.0 once the load task ends, whatever its outcome,
     * with intermediate values from the loader in between.
     */
    void onComponentModelLoadingProgress(ComponentModelNode componentModel, double progress);

    /**
     * The exception is null on success; otherwise the model was never attached or added to the
     * model list.
     */
    void onComponentModelAdded(ComponentModelNode componentModel, Exception exception);

    void onComponentModelDeleted(ComponentModelNode componentModel);

    void onComponentModelSelected(ComponentModelNode componentModel);

    void onComponentModelDeselected(ComponentModelNode componentModel);
  }

  /**
   * Sets up everything except the ARCore session, which is created lazily by startArSession; it
   * also registers this object as the scene update listener, so onUpdate runs each frame from now
   * on.
   */
  public ArAdapter(Activity activity, Context context, ArSceneView arSceneView, View planeDiscoveryContainerView) {
    this.mActivity = activity;
    this.mContext = context;
    this.mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    // Both checks only choose a log message; isMemoryCheckerEnabled repeats the same two
    // conditions when deciding whether to poll.
    if (mActivityManager == null) {
      Log.w(TAG, "Memory checker disabled due unable to get ActivityManager.");
    } else {
      if (mLowMemoryThresholdInBytes < 1) {
        Log.i(TAG, "Memory checker disabled due Low memory threshold not configured.");
      } else {
        Log.i(TAG, "Memory checker enabled. Low memory threshold is " +
            Formatter.formatFileSize(mContext, mLowMemoryThresholdInBytes));
      }
    }
    this.mArSceneView = arSceneView;

    // Enable/disable debug features of AR subsystem.
    boolean debug3d = PrideVoSDK.getInstance().isDebug3d();
    // The same debug flag toggles the view's debug mode and the plane renderer, so detected planes
    // are drawn only in debug builds of the scene.
    mArSceneView.enableDebug(debug3d);
    mArSceneView.getPlaneRenderer().setVisible(debug3d);

    // Plane discovery visibility changes are forwarded to the delegate as instruction shown/hidden
    // events.
    mPlaneDiscoveryController = new PlaneDiscoveryController(planeDiscoveryContainerView);
    mPlaneDiscoveryController.setDelegate(new PlaneDiscoveryController.Delegate() {
      @Override
      public void onPlaneDiscoveryShown() {
        if (mDelegate != null) {
          mDelegate.onPlaneDiscoveryInstructionShown();
        }
      }

      @Override
      public void onPlaneDiscoveryHidden() {
        if (mDelegate != null) {
          mDelegate.onPlaneDiscoveryInstructionHidden();
        }
      }
    });

    // Starts with the NONE visualizer, so setupSelectionVisualizer loads nothing here; it only
    // matters after a FOOTPRINT switch.
    this.mSelectionVisualizer = new NoneSelectionVisualizer();
    setupSelectionVisualizer();
    this.mTransformationSystem = new TransformationSystem(
        mContext.getResources().getDisplayMetrics(), mSelectionVisualizer);
    mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

      // A tap on empty space first clears any selection, either through the selected node's own
      // deselect or by selecting null, then looks for a plane under the finger.
      @Override
      public boolean onSingleTapUp(MotionEvent motionEvent) {
        // #1. Deselect currently selected node.
        BaseTransformableNode selectedNode = mTransformationSystem.getSelectedNode();
        if (selectedNode != null) {
          selectedNode.deselect();
        } else {
          mTransformationSystem.selectNode(null);
        }

        // #2. Detect plane and inform delegate.
        if (motionEvent == null) {
          return true;
        }
        // Instant placement is excluded, so a tap reports only real planes and requires the camera
        // to be tracking.
        HitTrackableResult hitTrackableResult = smartHitTestTrackable(
            motionEvent.getX(), motionEvent.getY(), false);
        if (hitTrackableResult == null) {
          return true;
        }
        Trackable trackable = hitTrackableResult.getTrackable();
        if (trackable instanceof Plane) {
          Plane plane = (Plane) trackable;
          if (mDelegate != null) {
            mDelegate.onPlaneTapped(hitTrackableResult.getHitResult(), plane, motionEvent);
          }
        }

        // #3. Task processed.
        return true;
      }

      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }
    });

    // Every touch reaches the TransformationSystem so it can drive node gestures; only touches
    // that miss all nodes reach the tap detector, so tapping a model never clears selection or
    // reports a plane tap.
    mArSceneView.getScene().addOnPeekTouchListener((HitTestResult hitTestResult, MotionEvent motionEvent) -> {
      mTransformationSystem.onTouch(hitTestResult, motionEvent);
      // Touches that hit no node go to the gesture detector.
      if (hitTestResult.getNode() == null) {
        mGestureDetector.onTouchEvent(motionEvent);
      }
    });

    // Listen to frame updates. Used to detect planes.
    mArSceneView.getScene().addOnUpdateListener(this);
  }

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public ArSceneView getArSceneView() {
    return this.mArSceneView;
  }

  public void enablePlaneDiscoveryInstruction() {
    mPlaneDiscoveryController.enable();
  }

  public void disablePlaneDiscoveryInstruction() {
    mPlaneDiscoveryController.disable();
  }

  /**
   * Requests the camera permission once; the flag blocks repeat prompts until the settings dialog
   * sets it again.
   */
  private void requestPermissions() {
    if (!mCanRequestPermissions) {
      return;
    }
    mCanRequestPermissions = false;

    List<String> permissionsToRequest = new ArrayList<>();
    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      permissionsToRequest.add(Manifest.permission.CAMERA);
    }
    if (!permissionsToRequest.isEmpty()) {
      mActivity.requestPermissions(permissionsToRequest.toArray(
          new String[permissionsToRequest.size()]), RC_PERMISSIONS);
    }
  }

  /**
   * Ignores the request code and result arrays and rechecks the camera permission; when it is
   * still missing, offers to open this app's system settings page.
   */
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      // Do nothing.
    } else {
      new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert)
          .setTitle("Camera permission required")
          .setMessage("Add camera permission via Settings?")
          .setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Build intent that displays the App settings screen.
            Intent intent = new Intent();
            intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",
                mContext.getPackageName(), null);
            intent.setData(uri);
            mContext.startActivity(intent);
            // Setting the flag before the dialog dismisses keeps the dismiss listener from
            // finishing the activity and lets the next initialization request the permission
            // again.
            mCanRequestPermissions = true;
          })
          .setNegativeButton(android.R.string.cancel, null)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setOnDismissListener(dialog -> {
            // Cancel or any other dismissal while the flag is still false, as left by
            // requestPermissions, finishes the activity, since AR cannot run without the camera.
            if (!mCanRequestPermissions) {
              mActivity.finish();
            }
          })
          .show();
    }
  }

  /**
   * Returns true when ARCore has started an install flow, in which case initializeSession stops
   * and a later startArSession must retry; INSTALLED and any other status return false so
   * initialization continues.
   */
  private boolean requestInstall() throws UnavailableException {
    switch (ArCoreApk.getInstance().requestInstall(mActivity, !mInstallRequested)) {
      case INSTALL_REQUESTED:
        mInstallRequested = true;
        return true;
      case INSTALLED:
      default:
        return false;
    }
  }

  /**
   * Loads the footprint model asynchronously for the FOOTPRINT visualizer; the renderable is set
   * only if the visualizer has none yet, and a load failure is reported through onArError, not as
   * a critical error.
   */
  private void setupSelectionVisualizer() {
    if (mSelectionVisualizer instanceof FootprintSelectionVisualizer) {
      FootprintSelectionVisualizer visualizer = (FootprintSelectionVisualizer) mSelectionVisualizer;
      ModelRenderable.builder()
          .setSource(mContext, R.raw.sceneform_footprint)
          .build()
          .thenAccept(
              renderable -> {
                if (visualizer.getFootprintRenderable() == null) {
                  visualizer.setFootprintRenderable(renderable);
                }
              })
          .exceptionally(
              errorThrowable -> {
                Log.e(TAG, "Unable to load footprint renderable", errorThrowable);
                if (mDelegate != null) {
                  mDelegate.onArError(errorThrowable);
                }
                return null;
              });
    }
  }

  /**
   * Clears the current selection before swapping visualizers so the old visualizer is not left
   * showing on a node, then hands the new one to the TransformationSystem.
   */
  public void setSelectionVisualizerType(SelectionVisualizerType selectionVisualizerType) {
    // Deselect currently selected node.
    BaseTransformableNode selectedNode = mTransformationSystem.getSelectedNode();
    if (selectedNode != null) {
      selectedNode.deselect();
    } else {
      mTransformationSystem.selectNode(null);
    }

    if (selectionVisualizerType == SelectionVisualizerType.JUMPING) {
      this.mSelectionVisualizer = new JumpingSelectionVisualizer();
    } else if (selectionVisualizerType == SelectionVisualizerType.FOOTPRINT) {
      this.mSelectionVisualizer = new FootprintSelectionVisualizer();
    } else {
      this.mSelectionVisualizer = new NoneSelectionVisualizer();
    }
    setupSelectionVisualizer();
    mTransformationSystem.setSelectionVisualizer(mSelectionVisualizer);
  }

  /**
   * Pairs an ARCore hit with the trackable it hit, so callers can check the trackable type and
   * still create an anchor from the hit.
   */
  private static class HitTrackableResult {
    private HitResult hitResult;
    private Trackable trackable;

    public HitTrackableResult(HitResult hitResult, Trackable trackable) {
      this.hitResult = hitResult;
      this.trackable = trackable;
    }

    public HitResult getHitResult() {
      return hitResult;
    }

    public Trackable getTrackable() {
      return trackable;
    }
  }

  /**
   * Returns the first plane hit at the given pixel; with includeInstantPlacement true and no plane
   * found, it falls back to an instant-placement hit test. Returns null when there is no frame, no
   * hit, or, for regular-only tests, when the camera is not tracking.
   */
  @Nullable
  private HitTrackableResult smartHitTestTrackable(float xPx, float yPx, boolean includeInstantPlacement) {
    Frame frame = mArSceneView.getArFrame();
    if (frame == null) {
      return null;
    }

    HitTrackableResult hitTrackableResult = null;
    // Regular hit tests are skipped while tracking is lost, but instant placement may still
    // proceed in that state.
    if (!includeInstantPlacement && frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
      return null;
    }

    for (HitResult hitResult : frame.hitTest(xPx, yPx)) {
      Trackable trackable = hitResult.getTrackable();
      if (trackable instanceof Plane) {
        hitTrackableResult = new HitTrackableResult(hitResult, trackable);
        break;
      }
    }

    if (includeInstantPlacement && hitTrackableResult == null) {
      // 2.0f is passed as the approximate distance for instant placement; the first Plane or
      // InstantPlacementPoint result is taken.
      for (HitResult hitResult : frame.hitTestInstantPlacement(xPx, yPx, 2.0f)) {
        Trackable trackable = hitResult.getTrackable();
        if (trackable instanceof Plane) {
          hitTrackableResult = new HitTrackableResult(hitResult, trackable);
          break;
        } else if (trackable instanceof InstantPlacementPoint) {
          hitTrackableResult = new HitTrackableResult(hitResult, trackable);
          break;
        }
      }
    }

    return hitTrackableResult;
  }

  /**
   * Adds a model either to the given anchor node or, when anchorNode is null, to a new anchor from
   * an instant-placement hit at the view centre. Low memory aborts with a critical error before
   * any node is created; every other failure is reported through onComponentModelAdded.
   */
  public void addComponentModel(ComponentEntity componentEntity, AnchorNode anchorNode, Vector3 worldPosition, Quaternion worldRotation, Vector3 localScale, boolean selectAfterLoading) {
    if (isLowMemory()) {
      handleCriticalError(new RuntimeException(
          mContext.getString(R.string.sdk_error_ar_low_memory)));
      return;
    }

    ComponentModelNode componentModel = new ComponentModelNode(componentEntity, mTransformationSystem);
    // Selection events from the node are forwarded to the delegate only for ComponentModelNode
    // instances.
    componentModel.setDelegate(new BaseTransformableNode.Delegate() {
      @Override
      public void onSelected(BaseTransformableNode node) {
        if (!(node instanceof ComponentModelNode)) return;
        if (mDelegate != null) {
          mDelegate.onComponentModelSelected((ComponentModelNode) node);
        }
      }

      @Override
      public void onDeselected(BaseTransformableNode node) {
        if (!(node instanceof ComponentModelNode)) return;
        if (mDelegate != null) {
          mDelegate.onComponentModelDeselected((ComponentModelNode) node);
        }
      }
    });

    if (anchorNode != null) {
      loadThenAddComponentModel(componentModel, anchorNode, worldPosition, worldRotation, localScale, selectAfterLoading);
      return;
    }

    // Create suitable anchorNode.
    Scene scene = mArSceneView.getScene();
    if (scene == null) {
      if (mDelegate != null) {
        mDelegate.onComponentModelAdded(componentModel, new RuntimeException(
            mContext.getString(R.string.sdk_error_ar_scene_not_initialized)));
      }
      return;
    }

    // The centre hit test runs 3000 ms later on the main looper, so the anchor reflects where the
    // camera points at that moment rather than at call time.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      HitTrackableResult hitTrackableResult = smartHitTestTrackable(
          (float) mArSceneView.getWidth() / 2.0f, (float) mArSceneView.getHeight() / 2.0f, true);
      if (hitTrackableResult == null) {
        if (mDelegate != null) {
          mDelegate.onComponentModelAdded(componentModel, new RuntimeException(
              mContext.getString(R.string.sdk_error_ar_unable_to_detect_plane_to_add_model)));
        }
        return;
      }

      // createAnchor can throw, for example when tracking is lost; the exception is logged and
      // turned into the generic internal-error result.
      Anchor anchor = null;
      try {
        anchor = hitTrackableResult.getHitResult().createAnchor();
      } catch (Exception err) {
        Log.e(TAG, "Unable to add componentModel to scene due error", err);
      }
      if (anchor == null) {
        if (mDelegate != null) {
          mDelegate.onComponentModelAdded(componentModel, new RuntimeException(
              mContext.getString(R.string.sdk_error_ar_unable_to_add_model_due_internal_error)));
        }
        return;
      }

      AnchorNode componentAnchorNode = new AnchorNode(anchor);
      // The anchor node is attached to the scene before loading, so it exists even if the load
      // later fails.
      componentAnchorNode.setParent(scene);

      loadThenAddComponentModel(componentModel, componentAnchorNode, worldPosition, worldRotation, localScale, selectAfterLoading);
    }, 3000);
  }

  /**
   * Loads the model's renderable, then on the UI thread attaches it and applies transforms,
   * registers it, notifies the delegate and applies selection and sizes. Outcomes are checked in
   * the order faulted, cancelled, not completed; only a completed task reaches the attach step.
   */
  private void loadThenAddComponentModel(ComponentModelNode componentModel, AnchorNode anchorNode, Vector3 worldPosition, Quaternion worldRotation, Vector3 localScale, boolean selectAfterLoading) {
    if (mDelegate != null) {
      mDelegate.onComponentModelLoadingProgress(componentModel, 0.0);
    }

    componentModel.load(mContext, progress -> {
      if (mDelegate != null) {
        mDelegate.onComponentModelLoadingProgress(componentModel, progress);
      }
    }).continueWith(task -> {

      if (mDelegate != null) {
        mDelegate.onComponentModelLoadingProgress(componentModel, 1.0);
      }

      if (task.isFaulted()) {
        Exception error = task.getError();
        if (mDelegate != null) {
          mDelegate.onComponentModelAdded(componentModel, error);
        }
        return null;
      }

      if (task.isCancelled()) {
        if (mDelegate != null) {
          mDelegate.onComponentModelAdded(componentModel, new RuntimeException(
              mContext.getString(R.string.sdk_error_ar_model_loading_canceled)));
        }
        return null;
      }

      if (!task.isCompleted()) {
        if (mDelegate != null) {
          mDelegate.onComponentModelAdded(componentModel, new RuntimeException(
              mContext.getString(R.string.sdk_error_ar_model_loading_not_completed)));
        }
        return null;
      }

      // Completed.
      componentModel.setParent(anchorNode);
      if (worldPosition != null) {
        componentModel.setWorldPosition(worldPosition);
      }
      if (worldRotation != null) {
        componentModel.setWorldRotation(worldRotation);
      }
      if (localScale != null) {
        // The localScale argument is applied as a world scale.
        componentModel.setWorldScale(localScale);
      }

      // Registered before the delegate callback, so getComponentModels already contains the new
      // model inside onComponentModelAdded.
      mComponentModels.add(componentModel);
      if (mDelegate != null) {
        mDelegate.onComponentModelAdded(componentModel, null);
      }

      if (selectAfterLoading) {
        componentModel.select();
      }

      // Follows the current sizes flag, so a model loaded after showSizes also shows its sizes.
      if (mIsSizesShown) {
        componentModel.showSizes();
      } else {
        componentModel.hideSizes();
      }

      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Deselects, detaches and drops the renderable before removing the model from the list, then
   * reports the deletion last.
   */
  public void removeComponentModel(ComponentModelNode componentModel) {
    componentModel.deselect();
    componentModel.setParent(null);
    componentModel.setRenderable(null);
    mComponentModels.remove(componentModel);
    if (mDelegate != null) {
      mDelegate.onComponentModelDeleted(componentModel);
    }
  }

  @Nullable
  public ComponentModelNode getSelectedComponentModel() {
    BaseTransformableNode selectedNode = mTransformationSystem.getSelectedNode();
    if (selectedNode instanceof ComponentModelNode) {
      return (ComponentModelNode) selectedNode;
    }
    return null;
  }

  /**
   * Returns the internal list itself, not a copy, so changes made by callers affect what showSizes
   * and hideSizes iterate.
   */
  public List<ComponentModelNode> getComponentModels() {
    return mComponentModels;
  }

  /**
   * Updates every loaded model and records the flag so models that finish loading later match it.
   */
  public void showSizes() {
    for (ComponentModelNode componentModelNode : mComponentModels) {
      if (componentModelNode != null) { // theoretically, always true
        componentModelNode.showSizes();
      }
    }
    mIsSizesShown = true;
  }

  public void hideSizes() {
    for (ComponentModelNode componentModelNode : mComponentModels) {
      if (componentModelNode != null) { // theoretically, always true
        componentModelNode.hideSizes();
      }
    }
    mIsSizesShown = false;
  }

  public boolean isSizesShown() {
    return mIsSizesShown;
  }

  /**
   * Enabled only when the ActivityManager was available and a positive threshold is configured.
   */
  private boolean isMemoryCheckerEnabled() {
    return mActivityManager != null && mLowMemoryThresholdInBytes > 0;
  }

  @Nullable
  private ActivityManager.MemoryInfo getMemoryInfo() {
    if (mActivityManager == null) {
      return null;
    }
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    mActivityManager.getMemoryInfo(memoryInfo);
    return memoryInfo;
  }

  /**
   * Low when available memory is at or below the threshold, otherwise whatever the system's
   * lowMemory flag says; for example, with a 200 MB threshold, 150 MB free returns true even if
   * the system flag is false.
   */
  private boolean isLowMemory() {
    if (!isMemoryCheckerEnabled()) {
      return false;
    }
    ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
    if (memoryInfo == null) {
      return false;
    }
    if (memoryInfo.availMem <= mLowMemoryThresholdInBytes) {
      return true;
    }
    return memoryInfo.lowMemory;
  }

  /**
   * Initializes the session on first call and returns early while initialization is pending on
   * install or permission, so it is meant to be called again, for example on every resume.
   * Repeated calls while started do nothing.
   */
  public void startArSession() {
    if (mArSceneView.getSession() == null) {
      if (!initializeSession()) {
        return;
      }
    }

    if (mSessionIsStarted) {
      return;
    }
    mSessionIsStarted = true;

    try {
      mArSceneView.resume();
      mPlaneDiscoveryController.show();
    } catch (CameraNotAvailableException err) {
      // A camera failure becomes a critical error, pausing the view and blocking any later
      // initialization.
      handleCriticalError(err);
    }

    if (isMemoryCheckerEnabled()) {
      // The runnable reschedules itself every 100 ms until low memory is found, at which point it
      // raises one critical error and stops rescheduling; stopArSession removes pending posts.
      mMemoryCheckerRunnable = new Runnable() {
        @Override
        public void run() {
          if (isLowMemory()) {
            handleCriticalError(new RuntimeException(
                mContext.getString(R.string.sdk_error_ar_low_memory)));
            return;
          }
          if (mMemoryCheckerRunnable != null) {
            mMemoryCheckerHandler.postDelayed(mMemoryCheckerRunnable, MEMORY_CHECKER_DELAY);
          }
        }
      };
      mMemoryCheckerHandler.postDelayed(mMemoryCheckerRunnable, MEMORY_CHECKER_DELAY);
    }
  }

  /**
   * Stops memory polling and pauses the view; clearing the started flag lets the next
   * startArSession resume again.
   */
  public void stopArSession() {
    if (mMemoryCheckerRunnable != null) {
      mMemoryCheckerHandler.removeCallbacks(mMemoryCheckerRunnable);
    }
    mPlaneDiscoveryController.hide();
    mArSceneView.pause();
    mSessionIsStarted = false;
  }

  /**
   * Stops first so memory polling and plane discovery are shut down before the scene view is
   * destroyed.
   */
  public void destroyArSession() {
    stopArSession();
    mArSceneView.destroy();
  }

  /**
   * Returns true only when a session was created, configured and handed to the scene view. Pending
   * install or permission returns false without marking failure, so a later call can retry; any
   * thrown exception, including the API-level check, becomes a critical error and blocks all
   * future attempts.
   */
  private boolean initializeSession() {
    if (mSessionInitializationFailed) {
      // Don't try to start the session again if it failed once.
      return false;
    }

    Session session;
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        throw new UnavailableException("Minimal android API level is API-24 (Android 7.X Nougat).");
      }

      // An install flow in progress defers initialization to the next startArSession call.
      if (requestInstall()) {
        return false;
      }

      if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) !=
          PackageManager.PERMISSION_GRANTED) {
        // Permission is requested asynchronously; the session is built on a later call once it is
        // granted.
        requestPermissions();
        return false;
      }

      session = new Session(mContext, EnumSet.noneOf(Session.Feature.class));
      Config config = new Config(session);

      // Setup light estimate  mode.
      boolean lightEstimateEnabled = PrideVoSDK.getInstance().isLightEstimateEnabled();
      // With light estimation on, ENVIRONMENTAL_HDR is tried first and AMBIENT_INTENSITY is used
      // if it cannot be set; with it off, estimation is disabled.
      if (lightEstimateEnabled) {
        try {
          config = config.setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR);
          // configure throws when the camera does not support the mode, and so does a mode that
          // reads back changed; either throw sends control to the AMBIENT_INTENSITY fallback below.
          session.configure(config);
          if (config.getLightEstimationMode() != Config.LightEstimationMode.ENVIRONMENTAL_HDR) {
            throw new RuntimeException("ENVIRONMENTAL_HDR light estimate is not supported by your camera.");
          }
        } catch (Exception err) {
          Log.w(TAG, String.format("Unable to set ENVIRONMENTAL_HDR light estimate due error; %s. Skipped, AMBIENT_INTENSITY light estimate will be used instead.", err.getMessage()));
          config = config.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
        }
      } else {
        config = config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
      }
      Log.d(TAG, "Light estimate mode: " + config.getLightEstimationMode());

      // Only horizontal planes are searched for, matching onUpdate, which reacts only to
      // upward-facing horizontal planes.
      config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL);
      config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
      session.configure(config);

      // Handing the session to the scene view makes its frames available through getArFrame, which
      // hit tests and onUpdate rely on.
      mArSceneView.setupSession(session);
      if (mDelegate != null) {
        mDelegate.onArSessionInitialized(session);
      }
      return true;
    } catch (Exception err) {
      handleCriticalError(err);
      return false;
    }
  }

  /**
   * Synchronized and guarded by a flag so concurrent or repeated errors produce one pause and one
   * onArCriticalError; it also marks initialization as failed so the session is never rebuilt.
   */
  private synchronized void handleCriticalError(Throwable err) {
    if (mCriticalErrorOccurred) {
      // The AR session is already broken.
      return;
    }
    mCriticalErrorOccurred = true;
    mSessionInitializationFailed = true;
    mArSceneView.pause();

    Log.e(TAG, "Critical AR error: " + err.getMessage(), err);
    if (mDelegate != null) {
      mDelegate.onArCriticalError(err);
    }
  }

  /**
   * Runs each scene frame; hides the plane discovery instruction once an upward-facing horizontal
   * plane is tracked, and reports it when a centre-of-view hit lands inside that plane.
   */
  @Override
  public void onUpdate(FrameTime frameTime) {
    // detect planes.
    Frame frame = mArSceneView.getArFrame();
    if (frame == null) {
      return;
    }
    for (Plane plane : frame.getUpdatedTrackables(Plane.class)) {
      if (plane.getTrackingState() == TrackingState.TRACKING && plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
        mPlaneDiscoveryController.hide();
        // Detection is reported only on frames where no anchor was updated.
        if (!frame.getUpdatedAnchors().iterator().hasNext()) {
          for (HitResult hit : frame.hitTest((float) mArSceneView.getWidth() / 2.0f, (float) mArSceneView.getHeight() / 2.0f)) {
            // Only hits whose pose lies inside this plane's polygon count; each such hit posts its
            // own callback, so one frame can report the same plane more than once.
            if (plane.isPoseInPolygon(hit.getHitPose())) {
              if (mDelegate != null) {
                // post the code to the next event loop of UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                  Anchor anchor = null;
                  try {
                    anchor = hit.createAnchor();
                  } catch (Exception err) {
                    // anyway, it is not critical error -- just detection of a new plane.
                    Log.w(TAG, "Unable to create anchor by hitResult (onUpdate) due error", err);
                  }
                  if (anchor != null) {
                    mDelegate.onPlaneDetected(plane, anchor);
                  }
                });
              }
            }
          }
        }
      }
    }
  }
}
