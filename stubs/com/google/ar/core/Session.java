// Stand-in for ARCore's com.google.ar.core.Session. No camera or tracking runs here: the world is a
// fixed virtual camera (see Camera) above one horizontal, upward-facing floor plane of 2 m x 2 m
// centred at (0, 0, -1). The camera tracks from the first update; the floor is detected (TRACKING,
// reported once in the frame's updated trackables) on update PLANE_DETECTION_UPDATE when the config
// looks for horizontal planes. resume() needs the camera permission. The virtual camera gives no image
// to estimate environmental HDR light from, so configure() refuses ENVIRONMENTAL_HDR.
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnsupportedConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Session {
    public enum Feature {
        FRONT_CAMERA, SHARED_CAMERA
    }

    public static final int PLANE_DETECTION_UPDATE = 3;

    private final Context context;
    private final Plane floor = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING,
            new Pose(new float[] {0f, 0f, -1f}, new float[] {0f, 0f, 0f, 1f}), 2f, 2f);
    private final List<Anchor> newAnchors = new ArrayList<>();
    private Config config = new Config(this);
    private boolean resumed = false;
    private int updateCount = 0;
    private int viewportWidth = 0;
    private int viewportHeight = 0;

    public Session(Context context, Set<Feature> features) {
        this.context = context;
    }

    public void configure(Config config) {
        if (config.getLightEstimationMode() == Config.LightEstimationMode.ENVIRONMENTAL_HDR) {
            throw new UnsupportedConfigurationException("ENVIRONMENTAL_HDR light estimation is not supported.");
        }
        this.config = config;
    }

    public void resume() throws CameraNotAvailableException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new CameraNotAvailableException("Camera permission is not granted.");
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        pause();
        newAnchors.clear();
    }

    boolean isResumed() {
        return resumed;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        viewportWidth = widthPx;
        viewportHeight = heightPx;
    }

    public Frame update() {
        if (!resumed) {
            throw new IllegalStateException("Session is paused.");
        }
        updateCount++;
        List<Trackable> updated = new ArrayList<>();
        Config.PlaneFindingMode mode = config.getPlaneFindingMode();
        boolean findsFloor = mode == Config.PlaneFindingMode.HORIZONTAL
                || mode == Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL;
        if (findsFloor && floor.trackingState != TrackingState.TRACKING && updateCount >= PLANE_DETECTION_UPDATE) {
            floor.trackingState = TrackingState.TRACKING;
            updated.add(floor);
        }
        List<Anchor> updatedAnchors = new ArrayList<>(newAnchors);
        newAnchors.clear();
        return new Frame(this, new Camera(TrackingState.TRACKING, viewportWidth, viewportHeight), updated, updatedAnchors);
    }

    public Anchor createAnchor(Pose pose) {
        Anchor anchor = new Anchor(this, pose);
        newAnchors.add(anchor);
        return anchor;
    }

    public <T extends Trackable> List<T> getAllTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        if (filterType.isInstance(floor) && floor.trackingState == TrackingState.TRACKING) {
            result.add(filterType.cast(floor));
        }
        return result;
    }
}
