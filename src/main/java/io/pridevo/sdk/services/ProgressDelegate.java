/*
 * Callback receiving a float progress value from the model download methods.
 */
package io.pridevo.sdk.services;

public interface ProgressDelegate {
    void onProgress(float progress);
}
