// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable: a glTF 2.0 model (.gltf
// JSON or .glb), read on a background thread; the future completes on the main looper. Anything that
// is not a glTF 2.0 model fails the future. The collision shape is the box of the model's bounds.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.collision.Box;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModelRenderable extends Renderable {
    private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ModelRenderable loader");
        thread.setDaemon(true);
        return thread;
    });

    private ModelRenderable(Box bounds) {
        super(bounds);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private RenderableSource source;

        public Builder setSource(Context context, RenderableSource source) {
            this.source = source;
            return this;
        }

        /** A raw resource holding a .gltf or .glb model. */
        public Builder setSource(Context context, int resourceId) {
            this.source = RenderableSource.builder()
                    .setSource(context, () -> context.getResources().openRawResource(resourceId), null)
                    .build();
            return this;
        }

        /** Sceneform caches by this id; the stand-in reads the model again on each build. */
        public Builder setRegistryId(Object registryId) {
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            if (source == null) {
                future.completeExceptionally(new IllegalStateException("ModelRenderable source is not set."));
                return future;
            }
            RenderableSource modelSource = source;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            LOADER.execute(() -> {
                try {
                    ModelRenderable renderable = new ModelRenderable(modelSource.readBounds());
                    mainHandler.post(() -> future.complete(renderable));
                } catch (Throwable error) {
                    mainHandler.post(() -> future.completeExceptionally(error));
                }
            });
            return future;
        }
    }
}
