/*
 * Image view that starts an endlessly repeating HandMotionAnimation each time it is attached to a
 * window. The animation circles the view inside the plane discovery instruction layout.
 */
package io.pridevo.sdk.ar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import io.pridevo.sdk.R;

public class HandMotionView extends AppCompatImageView {
    private static final long ANIMATION_SPEED_MS = 2500; // Duration of one full motion cycle

    private HandMotionAnimation animation;

    public HandMotionView(Context context) {
        super(context);
    }

    public HandMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Drops any animation left from an earlier attachment before a fresh one is built.
        clearAnimation();

        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity)getContext();
        FrameLayout containerLayout = activity.findViewById(R.id.plane_discovery_instruction_layout);

        animation = new HandMotionAnimation(containerLayout, this);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(ANIMATION_SPEED_MS);
        // Each loop takes 2.5 s, and the first loop begins only after a one-second delay.
        animation.setStartOffset(1000);  // wait a bit to begin animation

        startAnimation(animation);
    }
}
