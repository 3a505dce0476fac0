/*
 * Shows one component in AR, placing its model on the first plane ARCore detects. onCreate checks
 * AR support and the intent's component, then hands a private delegate to the ArFragment found by
 * the container view's tag; from then on the fragment's callbacks drive help messages, model
 * placement and a progress indicator. mInitialComponent is shared state: it is set in onCreate,
 * cleared once the model is placed, and checked by the delayed plane-discovery hint so the hint
 * stays hidden after placement. The share button copies the scene view's pixels, watermarks them
 * and offers the image as a private JPEG through a FileProvider URI.
 */
package io.pridevo.android.presentation.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentContainerView;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.presentation.ToolbarAwareBaseActivity;
import io.pridevo.sdk.Utils;
import io.pridevo.sdk.ar.ArAdapter;
import io.pridevo.sdk.ar.ArFragment;
import io.pridevo.sdk.ar.ComponentModelNode;
import io.pridevo.sdk.domain.ComponentEntity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity with a single ArFragment object which provides AR functionality.
 */

public class ArActivity extends ToolbarAwareBaseActivity {

    private static final String TAG = "ArActivity";

    /* Input */
    
    public static final String EXTRA_COMPONENT = ArActivity.class.getName() + ".extra_component";

    /* Views */

    private View mPlaneDiscoveryHelpMessage;
    private View mHelpMessageContainer;
    private TextView mHelpMessage;
    private FragmentContainerView mArFragmentContainerView;
    private ImageButton mProductInfoButton;

    /* Other */

    private ComponentEntity mInitialComponent;
    /**
     * Unlike mInitialComponent, which the delegate clears after placing the model, this keeps the
     * intent's component for the whole activity so the product info button still works after
     * placement.
     */
    private ComponentEntity mComponent;
    private ArFragment mArFragment;

    @Override
    protected int contentViewResId() {
        return R.layout.activity_ar;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Checked first, so on an unsupported device the activity shows a message and finishes
        // before any view lookup or fragment wiring.
        if (!Utils.isArCompatible(this)) {
            showMessage(getString(R.string.sceneform_incompatible_message));
            finish();
            return;
        }

        /* Validate input */

        ComponentEntity component = getIntent().getParcelableExtra(EXTRA_COMPONENT);
        // A missing or null extra leaves nothing to show, so the activity finishes; both component
        // fields stay null in that case.
        if (component == null) {
            showMessage(getString(R.string.product_is_null));
            finish();
            return;
        }
        mInitialComponent = component;
        mComponent = component;

        mProductInfoButton = findViewById(R.id.productInfoButton);
        // The button is shown only when the component carries a product URI; otherwise it is
        // removed from the layout.
        mProductInfoButton.setVisibility(mInitialComponent.isProductUriExist() ? View.VISIBLE : View.GONE);

        /* Views */

        mPlaneDiscoveryHelpMessage = findViewById(R.id.arPlaneDiscoveryHelpMessage);
        mHelpMessageContainer = findViewById(R.id.arHelpMessageContainer);
        mHelpMessage = findViewById(R.id.arHelpMessage);
        mArFragmentContainerView = findViewById(R.id.arFragmentContainerView);

        /* AR Fragment */

        // Get reference to the ArFragment.
        if (mArFragmentContainerView != null) {
            // The fragment is found by the tag set on the container view, so that tag must match
            // the fragment's tag; a missing fragment is fatal. Without the container view,
            // mArFragment stays null, which is why the permission forwarding checks it.
            mArFragment = (ArFragment) getSupportFragmentManager()
                    .findFragmentByTag((String) mArFragmentContainerView.getTag());
            if (mArFragment == null) {
                throw new RuntimeException("Unable to find ArFragment with 'arFragment_tag' tag.");
            }
            // The delegate is the only link from AR events back to this activity's messages, model
            // placement and progress indicator.
            mArFragment.setDelegate(new ArFragmentDelegate());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The AR adapter asks for the camera permission through this activity: its answer is
        // handed on to the fragment.
        if (mArFragment != null) {
            mArFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* Event handlers */

    public void onClickShareButton(View view) {
        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);

        // The screenshot bitmap takes this view's current width and height, so its size matches
        // the on-screen AR view.
        ArSceneView arSceneView = mArFragment.getArAdapter().getArSceneView();

        // Create a bitmap the size of the scene view.
        final Bitmap screenshot = Bitmap.createBitmap(arSceneView.getWidth(), arSceneView.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Make the request to copy.
        PixelCopy.request(arSceneView, screenshot, (copyResult) -> {
            // The callback runs on the Handler created on the calling thread; any result other
            // than SUCCESS skips saving and shows a generic error.
            if (copyResult == PixelCopy.SUCCESS) {
                FileOutputStream outputStream = null;
                try {
                    Bitmap watermarkedBitmap = io.pridevo.android.Utils.addWaterMark(this, screenshot, watermark);

                    // The same name is used on every share, so each screenshot overwrites the
                    // previous one; openFileOutput writes under getFilesDir(), which is why the
                    // File below is built from that directory and name.
                    outputStream = openFileOutput("screenshot-ar.jpg", Context.MODE_PRIVATE);
                    watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

                    File file = new File(getFilesDir(), "screenshot-ar.jpg");

                    // getUriForFile throws if the authority has no matching provider configured
                    // for this file's directory; that exception lands in the catch below.
                    Uri uri = FileProvider.getUriForFile(this, "io.pridevo.deberen.GenericFileProvider", file);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the app chosen in the chooser read the content URI without needing file
                    // access of its own.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

                } catch (Exception ex) {
                    Log.e(TAG, "Unable to create AR screenshot due error", ex);
                    // Release builds show a generic message; other builds show the exception's own
                    // message to help debugging.
                    showSimpleDialog(
                            getString(R.string.error),
                            io.pridevo.android.Utils.isRelease() ? getString(R.string.error_something_goes_wrong) : ex.getMessage()
                    );
                } finally {
                    // The stream is closed here whether saving succeeded or failed; a failure
                    // while closing is only logged.
                    try {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Unable to flush / close output stream of AR screenshot due error", ex);
                    }
                }
            } else {
                showSimpleDialog(getString(R.string.error), getString(R.string.error_something_goes_wrong));
            }
        }, new Handler());
    }

    public void onClickProductInfoButton(View view) {
        // Uses mComponent rather than mInitialComponent, which is null once the model has been
        // placed.
        if (mComponent == null) return;
        Uri productUri = mComponent.getProductUri();
        if (productUri != null) {
            showWebView(productUri);
        }
    }

    /* Other */

    private void showHelpMessage(String message) {
        showHelpMessage(message, -1);
    }

    /**
     * autohideTimeout is in milliseconds; zero or a negative value keeps the message until
     * something hides it. The plane discovery hint is hidden first so the two messages never show
     * together.
     */
    private void showHelpMessage(String message, int autohideTimeout) {
        hidePlaneDiscoveryHelpMessage();

        mHelpMessage.setText(message);
        mHelpMessageContainer.setVisibility(View.VISIBLE);

        if (autohideTimeout > 0) {
            MyApplication app = (MyApplication) getApplication();
            app.getMainHandler().postDelayed(this::hideHelpMessage, autohideTimeout);
        }
    }

    private void hideHelpMessage() {
        mHelpMessageContainer.setVisibility(View.GONE);
        mHelpMessage.setText(null);
    }

    private void showPlaneDiscoveryHelpMessage() {
        showPlaneDiscoveryHelpMessage(-1);
    }

    /**
     * Mirrors showHelpMessage: the general help message is hidden first, and only a positive
     * timeout schedules the automatic hide.
     */
    private void showPlaneDiscoveryHelpMessage(int autohideTimeout) {
        hideHelpMessage();

        mPlaneDiscoveryHelpMessage.setVisibility(View.VISIBLE);

        if (autohideTimeout > 0) {
            MyApplication app = (MyApplication) getApplication();
            app.getMainHandler().postDelayed(this::hidePlaneDiscoveryHelpMessage, autohideTimeout < 0 ? 0 : autohideTimeout);
        }
    }

    private void hidePlaneDiscoveryHelpMessage() {
        mPlaneDiscoveryHelpMessage.setVisibility(View.GONE);
    }

    /* Inner classes */

    /**
     * ArFragment delegate implementation
     */
    private class ArFragmentDelegate implements ArAdapter.Delegate {

        /**
         * Progress indicator toggle
         */
        private boolean mModelLoadingInProgress = false;

        @Override
        public void onArSessionInitialized(final Session session) {
            // Turns off the adapter's selection visualizer as soon as the session is ready.
            mArFragment.getArAdapter().setSelectionVisualizerType(ArAdapter.SelectionVisualizerType.NONE);
        }

        @Override
        public void onArError(Throwable err) {
            showSimpleDialog(getString(R.string.error), err.getMessage());
        }

        @Override
        public void onArCriticalError(Throwable err) {
            // The third argument is a callback that finishes the activity, so a critical AR error
            // ends the screen rather than leaving it open.
            showSimpleDialog(
                    getString(R.string.error),
                    "Critical error: " + err.getMessage(),
                    () -> ArActivity.this.finish()
            );
        }

        @Override
        public void onPlaneDetected(Plane plane, Anchor anchor) {
            // Only the first detected plane receives the model; later detections return here
            // because mInitialComponent is cleared below.
            if (mInitialComponent == null) return;

            ArAdapter adapter = mArFragment.getArAdapter();
            adapter.disablePlaneDiscoveryInstruction();

            // Create the anchor node.
            AnchorNode anchorNode = new AnchorNode(anchor);
            // Attaching the anchor node to the scene is what makes the model added under it
            // visible.
            anchorNode.setParent(adapter.getArSceneView().getScene());

            // Add component model to AR session
            adapter.addComponentModel(
                    mInitialComponent,
                    anchorNode,
                    null,
                    null,
                    null,
                    true
            );

            // Avoid re-adding of the initial model
            mInitialComponent = null;
        }

        @Override
        public void onPlaneDiscoveryInstructionShown() {
            // The scan hint is shown at once; the plane discovery hint replaces it after 5000 ms.
            showHelpMessage(getString(R.string.ar_scan_environment_help_message));

            // Show plane discovery help message with slight delay
            MyApplication app = (MyApplication) getApplication();
            app.getMainHandler().postDelayed(() -> {
                // Checked when the delay ends, not when it is scheduled: if a plane was found and
                // the model placed within the 5000 ms, the hint is not shown.
                if (mInitialComponent != null) {
                    showPlaneDiscoveryHelpMessage();
                }
            }, 5000);
        }

        @Override
        public void onPlaneDiscoveryInstructionHidden() {
            hidePlaneDiscoveryHelpMessage();
        }

        @Override
        public void onPlaneTapped(HitResult hitResult, Plane plane, MotionEvent motionEvent) {

        }

        @Override
        public void onComponentModelAdded(ComponentModelNode componentModelNode, Exception err) {
            if (err != null) {
                Log.e(TAG, "Unable to add componentModel due error", err);
                // In release builds the real error is replaced by a generic message before being
                // routed through onArError to the error dialog; the original is still logged.
                onArError(io.pridevo.android.Utils.isRelease() ? new RuntimeException(getString(R.string.error_something_goes_wrong)) : err);
            }
        }

        @Override
        public void onComponentModelSelected(ComponentModelNode componentModelNode) {
            // The placement hint hides itself after 5000 ms.
            showHelpMessage(getString(R.string.ar_place_product_help_message), 5000);
        }

        @Override
        public void onComponentModelDeselected(ComponentModelNode componentModelNode) {

        }

        @Override
        public void onComponentModelDeleted(ComponentModelNode componentModelNode) {

        }

        @Override
        public void onComponentModelLoadingProgress(ComponentModelNode componentModelNode, double progress) {
            // The flag makes show and hide fire once per transition, for example progress 0.2 then
            // 0.6 calls showProgressIndicator once, and 1.0 then calls hideProgressIndicator once.
            // One flag covers every model, so overlapping loads share a single indicator.
            if (progress < 1.0) {
                if (!mModelLoadingInProgress) {
                    ArActivity.this.showProgressIndicator();
                    mModelLoadingInProgress = true;
                }
            } else {
                if (mModelLoadingInProgress) {
                    ArActivity.this.hideProgressIndicator();
                    mModelLoadingInProgress = false;
                }
            }
        }
    }
}
