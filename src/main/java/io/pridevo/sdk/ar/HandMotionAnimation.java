/*
 * Moves a view around an ellipse centered in a container view, one full loop per animation cycle.
 * It sets the view's position directly instead of using the Transformation.
 */
package io.pridevo.sdk.ar;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class HandMotionAnimation extends Animation {
    private final static float TWO_PI = (float) Math.PI * 2.0f;
    private final static float HALF_PI = (float) Math.PI / 2.0f;

    private final View handImageView;
    private final View containerView;

    public HandMotionAnimation(View containerView, View handImageView) {
        this.handImageView = handImageView;
        this.containerView = containerView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float handWidth = handImageView.getWidth();

        final float radius = 25 * handImageView.getResources().getDisplayMetrics().density; // 25 dp
        // At time 0 the angle is π/2, so cos is 0 and sin is 1: the hand starts centered
        // horizontally, one radius below center, since screen Y grows downward.
        final float angle = HALF_PI + interpolatedTime * TWO_PI;
        // The horizontal half-axis is twice the vertical one, giving a path 100 dp wide and 50 dp
        // tall.
        float x = radius * 2f * (float) Math.cos(angle);
        float y = radius * (float) Math.sin(angle);

        x += containerView.getWidth() / 2f;
        y += containerView.getHeight() / 2f;
        // Subtracting half the hand's size puts the hand's center, not its top-left corner, on the
        // ellipse.
        y -= handImageView.getHeight() / 2f;

        x -= handWidth / 2f;

        handImageView.setX(x);
        handImageView.setY(y);
        handImageView.invalidate();
    }
}
