// Stand-in for ARCore's com.google.ar.core.Config: the session settings the SDK sets.
package com.google.ar.core;

public class Config {
    public enum LightEstimationMode {
        DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR
    }

    public enum PlaneFindingMode {
        DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL
    }

    public enum UpdateMode {
        BLOCKING, LATEST_CAMERA_IMAGE
    }

    private LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode updateMode = UpdateMode.BLOCKING;

    public Config(Session session) {
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public LightEstimationMode getLightEstimationMode() {
        return lightEstimationMode;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }

    /**
     * The mode is stored but never read, since this stub has no getUpdateMode, unlike ARCore's
     * Config.
     */
    public Config setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }
}
