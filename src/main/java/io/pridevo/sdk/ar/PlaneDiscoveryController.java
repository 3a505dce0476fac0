/*
 * Shows and hides a plane discovery view and reports each visibility change to an optional
 * delegate. While the controller is disabled, show and hide do nothing. Disable hides the view
 * first and then blocks further changes until enable is called.
 */
package io.pridevo.sdk.ar;

import android.view.View;

class PlaneDiscoveryController {
    interface Delegate {
        void onPlaneDiscoveryShown();
        void onPlaneDiscoveryHidden();
    }

    public PlaneDiscoveryController(View planeDiscoveryView) {
        this.planeDiscoveryView = planeDiscoveryView;
    }

    private View planeDiscoveryView;
    public void setPlaneDiscoveryView(View view) {
        planeDiscoveryView = view;
    }

    private boolean mEnabled = true;
    private Delegate mDelegate;
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void show() {
        // The delegate is notified only when the controller is enabled and the view is set.
        if (!mEnabled) return;
        if (planeDiscoveryView == null) {
            return;
        }

        planeDiscoveryView.setVisibility(View.VISIBLE);

        if (mDelegate != null) {
            mDelegate.onPlaneDiscoveryShown();
        }
    }

    public void hide() {
        if (!mEnabled) return;
        if (planeDiscoveryView == null) {
            return;
        }

        planeDiscoveryView.setVisibility(View.GONE);

        if (mDelegate != null) {
            mDelegate.onPlaneDiscoveryHidden();
        }
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        // Hide must run before the flag is cleared, because hide returns early once the controller
        // is disabled.
        hide();
        mEnabled = false;
    }
}
