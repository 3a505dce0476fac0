// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView: a SurfaceView (so it lays out and
// PixelCopy takes it) showing a Scene over an ARCore session. While resumed it runs a frame loop on the
// main looper, every FRAME_INTERVAL_MS: session.update() (with the view's size as display geometry),
// then the scene's update. Touches go to the scene (see Scene). Nothing is rendered.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SurfaceView {
    public static final long FRAME_INTERVAL_MS = 33;

    private final Scene scene = new Scene(this);
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameLoop = this::doFrame;
    private Session session;
    private Frame arFrame;
    private boolean resumed = false;

    public ArSceneView(Context context) {
        super(context);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public void resume() throws CameraNotAvailableException {
        if (resumed) {
            return;
        }
        if (session != null) {
            session.resume();
        }
        resumed = true;
        handler.postDelayed(frameLoop, FRAME_INTERVAL_MS);
    }

    public void pause() {
        handler.removeCallbacks(frameLoop);
        if (session != null) {
            session.pause();
        }
        resumed = false;
    }

    public void destroy() {
        pause();
        if (session != null) {
            session.close();
        }
    }

    /** The latest frame, or null before the first update. */
    public Frame getArFrame() {
        return arFrame;
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    /** Nothing is drawn here, so there are no debug visuals to switch. */
    public void enableDebug(boolean enable) {
    }

    private void doFrame() {
        if (session != null) {
            session.setDisplayGeometry(getDisplay() != null ? getDisplay().getRotation() : 0, getWidth(), getHeight());
            arFrame = session.update();
        }
        scene.dispatchUpdate(new FrameTime());
        if (resumed) {
            handler.postDelayed(frameLoop, FRAME_INTERVAL_MS);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scene.dispatchTouchEvent(motionEvent);
        return true;
    }
}
