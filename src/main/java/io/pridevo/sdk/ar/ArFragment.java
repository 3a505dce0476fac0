/*
 * Hosts an AR scene view in a fragment and builds an ArAdapter around the inflated scene view and
 * a plane-discovery instruction view. The adapter's session is started, stopped and destroyed from
 * the fragment's resume, pause and destroy callbacks. The fragment registers itself as the
 * adapter's delegate and passes each callback on to an optional outer delegate set through
 * setDelegate, dropping it when none is set. While the scene view's window has focus, a listener
 * keeps the activity in immersive fullscreen with the screen on. Permission results are handed to
 * the adapter.
 */
package io.pridevo.sdk.ar;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;

import io.pridevo.sdk.R;

public class ArFragment extends Fragment implements ArAdapter.Delegate {
    /**
     * Runs on every window focus change but acts only when focus is gained, so the flags are put
     * back each time the window returns to focus; losing focus changes nothing, and the
     * keep-screen-on flag is never cleared here.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener mOnFocusListener =
            hasFocus -> {
                Activity activity = getActivity();
                if (hasFocus && activity != null) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            };

    /**
     * Outer receiver for adapter callbacks; while null, each forwarded callback is silently
     * dropped.
     */
    private ArAdapter.Delegate mDelegate;

    /**
     * Stays null until onCreateView finds a scene view, which is why every lifecycle method checks
     * it first.
     */
    private ArAdapter mArAdapter;

    /**
     * Throws when called before onCreateView has built an adapter, or when the layout had no scene
     * view.
     */
    public ArAdapter getArAdapter() throws IllegalStateException {
        if (mArAdapter == null) {
            throw new IllegalStateException("ArAdapter not initialized.");
        }
        return mArAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        FrameLayout frameLayout = (FrameLayout)
                inflater.inflate(R.layout.sceneform_ux_fragment_layout, container, false);

        ArSceneView arSceneView = frameLayout.findViewById(R.id.sceneform_ar_scene_view);

        // Without a scene view the layout is returned as is and no adapter is built, so lifecycle
        // and permission calls skip session work.
        if (arSceneView == null) {
            return frameLayout;
        }

        // Added after the scene view, so the instruction is drawn on top of the camera image.
        View instructionView = inflater.inflate(R.layout.view_plane_discovery_instruction, container, false);
        if (instructionView != null) {
            frameLayout.addView(instructionView);
        }

        // A view created again replaces the adapter, and the old one's session goes with its view.
        if (mArAdapter != null) {
            mArAdapter.destroyArSession();
        }
        mArAdapter = new ArAdapter(requireActivity(), requireContext(), arSceneView, instructionView);
        mArAdapter.setDelegate(this);

        // Removed again in onDestroyView through the adapter's scene view, which only works
        // because the adapter holds this same scene view.
        arSceneView.getViewTreeObserver().addOnWindowFocusChangeListener(mOnFocusListener);

        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mArAdapter != null) {
            // Unregisters the focus listener so a destroyed view no longer changes the activity's
            // window flags; the session itself is kept until onDestroy or the next onCreateView.
            mArAdapter.getArSceneView().getViewTreeObserver().removeOnWindowFocusChangeListener(mOnFocusListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mArAdapter != null) {
            // Each resume restarts the session paused in onPause.
            mArAdapter.startArSession();
        }
    }

    @Override
    public void onPause() {
        if (mArAdapter != null) {
            // The session is stopped before super.onPause runs, so the camera is released while
            // the fragment is still resumed.
            mArAdapter.stopArSession();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mArAdapter != null) {
            // Session teardown runs before super.onDestroy.
            mArAdapter.destroyArSession();
        }
        super.onDestroy();
    }

    public void setDelegate(ArAdapter.Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (mArAdapter != null) {
            mArAdapter.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    @Override
    public void onArSessionInitialized(Session session) {
        if (mDelegate != null) {
            mDelegate.onArSessionInitialized(session);
        }
    }

    @Override
    public void onArError(Throwable error) {
        if (mDelegate != null) {
            mDelegate.onArError(error);
        }
    }

    @Override
    public void onArCriticalError(Throwable error) {
        if (mDelegate != null) {
            mDelegate.onArCriticalError(error);
        }
    }

    @Override
    public void onPlaneDetected(Plane plane, Anchor anchor) {
        if (mDelegate != null) {
            mDelegate.onPlaneDetected(plane, anchor);
        }
    }

    @Override
    public void onPlaneTapped(HitResult hitResult, Plane plane, MotionEvent motionEvent) {
        if (mDelegate != null) {
            mDelegate.onPlaneTapped(hitResult, plane, motionEvent);
        }
    }

    @Override
    public void onPlaneDiscoveryInstructionShown() {
        if (mDelegate != null) {
            mDelegate.onPlaneDiscoveryInstructionShown();
        }
    }

    @Override
    public void onPlaneDiscoveryInstructionHidden() {
        if (mDelegate != null) {
            mDelegate.onPlaneDiscoveryInstructionHidden();
        }
    }

    @Override
    public void onComponentModelAdded(ComponentModelNode componentModelNode, Exception exception) {
        if (mDelegate != null) {
            mDelegate.onComponentModelAdded(componentModelNode, exception);
        }
    }

    @Override
    public void onComponentModelDeleted(ComponentModelNode componentModelNode) {
        if (mDelegate != null) {
            mDelegate.onComponentModelDeleted(componentModelNode);
        }
    }

    @Override
    public void onComponentModelSelected(ComponentModelNode componentModelNode) {
        if (mDelegate != null) {
            mDelegate.onComponentModelSelected(componentModelNode);
        }
    }

    @Override
    public void onComponentModelDeselected(ComponentModelNode componentModelNode) {
        if (mDelegate != null) {
            mDelegate.onComponentModelDeselected(componentModelNode);
        }
    }

    @Override
    public void onComponentModelLoadingProgress(ComponentModelNode componentModelNode, double progress) {
        if (mDelegate != null) {
            mDelegate.onComponentModelLoadingProgress(componentModelNode, progress);
        }
    }
}
