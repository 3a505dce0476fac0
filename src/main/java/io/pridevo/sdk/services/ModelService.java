/*
 * Downloads the 3D model files of components and anchor objects through DownloadingService and
 * turns them into Sceneform ModelRenderable objects. Each single download has two steps, first the
 * extra asset files and then the main model file, and reports their averaged progress to an
 * optional ProgressDelegate. The batch methods chain single downloads one after another and
 * collect the files in a map keyed by object id. The load methods check the file extension,
 * download, build the renderable on the UI thread and bridge Sceneform's CompletableFuture back
 * into a Bolts Task.
 */
package io.pridevo.sdk.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.sceneform.assets.RenderableSource;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.parse.boltsinternal.Task;
import com.parse.boltsinternal.TaskCompletionSource;

import io.pridevo.sdk.R;
import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.ComponentEntity;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.DoubleStream;

public class ModelService {

    private static final String TAG = ModelService.class.getSimpleName();

    private static ModelService instance;

    /**
     * Creates the only instance lazily. The instance holds no per-call state, because progress
     * arrays and result maps are local to each call.
     */
    public static ModelService getInstance() {
        if (instance == null) {
            instance = new ModelService();
        }
        return instance;
    }


    private ModelService() {}

    public Task<ModelRenderable> loadComponentModel(@NonNull Context context, @NonNull ComponentEntity component) {
        return loadComponentModel(context, component, null);
    }
    /**
     * Returns a task with a null result when the component has no Android model path. It fails
     * without downloading when the extension is neither .gltf nor .glb. onSuccessTask skips
     * loading if the download task failed, so that error reaches the caller unchanged.
     */
    public Task<ModelRenderable> loadComponentModel(@NonNull Context context, @NonNull ComponentEntity component, @Nullable ProgressDelegate progress) {
        String modelUri = component.getAndroidModelFilePath();
        if (modelUri == null) {
            return Task.forResult(null);
        }
        RenderableSource.SourceType modelSourceType = renderableSourceTypeFromModelUri(modelUri);
        if (modelSourceType == null) {
            return Task.forError(new RuntimeException(context.getString( R.string.sdk_error_model_unsupported_3d_model_format)));
        }
        // The continuation runs on Task.UI_THREAD_EXECUTOR, so the Sceneform builder is started
        // from the UI thread.
        return downloadComponentModel(component, progress).onSuccessTask(modelFile -> {
            // A null file from the download step is turned into an error here, so loading never
            // starts from a null file.
            if (modelFile.getResult() == null) {
                return Task.forError(new RuntimeException(context.getString(R.string.sdk_error_model_file_empty)));
            }
            Uri uri = Uri.fromFile(modelFile.getResult());
            TaskCompletionSource<ModelRenderable> renderableLoading = new TaskCompletionSource<>();
            // Sceneform returns a CompletableFuture. The TaskCompletionSource adapts it, setting
            // the renderable as the result or wrapping any throwable in a RuntimeException as the
            // error. The file URI serves as the registry id, and the model keeps scale 1 with ROOT
            // recentring.
            ModelRenderable.builder()
                    .setSource(context,
                            RenderableSource.builder().setSource(context, uri, modelSourceType)
                                    .setScale(1f)
                                    .setRecenterMode(RenderableSource.RecenterMode.ROOT)
                                    .build())
                    .setRegistryId(uri)
                    .build()
                    .thenAcceptAsync(renderable -> renderableLoading.setResult(renderable))
                    .exceptionally(throwable -> {
                        renderableLoading.setError(new RuntimeException(throwable));
                        return null;
                    });
            return renderableLoading.getTask();
        }, Task.UI_THREAD_EXECUTOR);
    }

    public Task<File> downloadComponentModel(@NonNull ComponentEntity component, @Nullable ProgressDelegate delegate) {
        String modelUri = component.getAndroidModelFilePath();
        if (modelUri == null) {
            return Task.forResult(null);
        }
        // Holds the progress of the two steps, assets then model file, and the delegate gets their
        // mean. With the assets at 1.0 and the model at 0.4 it receives (1.0 + 0.4) / 2 = 0.7. An
        // array is used so the lambdas can update its elements, since they cannot reassign a
        // captured local.
        double[] progresses = {0, 0};
        return  DownloadingService.getInstance().download(component.getAndroidModelAssetFilePaths(), (progress) -> {
                    progresses[0] = progress;
                    if (delegate != null) {
                        delegate.onProgress((float) DoubleStream.of(progresses).sum() / 2);
                    }
                })
                .continueWithTask(download -> {
                    // continueWithTask runs this whether the asset download succeeded, failed or
                    // was cancelled. The checks only log and the model file is downloaded
                    // regardless, so a failed asset step never fails the returned task.
                    if (download.isCancelled()) {
                        Log.w(TAG, String.format("Model assets downloading of '%s' component is canceled.", component.getGenericName()));
                    }
                    if (download.isFaulted()) {
                        Exception exception = download.getError();
                        Log.w(TAG, String.format("Unable to download model assets of '%s' due error", component.getGenericName()), exception);
                    }
                    if (!download.isCompleted()) {
                        Log.w(TAG, String.format("Model assets downloading of '%s' component has not been completed.", component.getGenericName()));
                    }
                    // The returned task is the model file download itself, so its file or error
                    // becomes this method's result.
                    return  DownloadingService.getInstance().download(modelUri, (progress) -> {
                        progresses[1] = progress;
                        if (delegate != null) {
                            delegate.onProgress((float) DoubleStream.of(progresses).sum() / 2);
                        }
                    });
                });
    }

    /**
     * Downloads one component at a time. Each download is chained onto the previous task, so it
     * starts only after the one before has finished.
     */
    public Task<Map<String, File>> downloadComponentsModels(@NonNull Collection<ComponentEntity> components, @Nullable ProgressDelegate delegate) {
        Map<String, File> models = Collections.synchronizedMap(new HashMap<>());
        // Gives each component one progress slot, averaged over the count. With three components
        // where the first is done and the second is at 0.5, the delegate gets (1.0 + 0.5 + 0) / 3
        // = 0.5. An empty collection never reaches the division and ends with an empty map and a
        // final 1.0.
        double[] progresses = new double[components.size()];
        Task<File> previousTask = Task.forResult(null);
        int index = 0;
        for (ComponentEntity component : components) {
            // A fresh variable per iteration gives the lambda an effectively final index.
            int currentIndex = index++;
            // continueWithTask starts the next download even if the previous one failed or was
            // cancelled, so one bad component does not stop the rest.
            previousTask = previousTask.continueWithTask(continuation -> downloadComponentModel(component, (progress) -> {
                progresses[currentIndex] = progress;
                if (delegate != null) {
                    delegate.onProgress((float) DoubleStream.of(progresses).sum() / components.size());
                }
            })).continueWithTask(task -> {
                if (task.isCancelled()) {
                    Log.w(TAG, String.format("Model downloading CANCELED - '%s' component", component.getGenericName()));
                }
                if (task.isFaulted()) {
                    Exception exception = task.getError();
                    Log.w(TAG, String.format("Model downloading ERROR - '%s' component", component.getGenericName()), exception);
                }
                if (!task.isCompleted()) {
                    Log.w(TAG, String.format("Model downloading NOT COMPLETED - '%s' component", component.getGenericName()));
                }
                // For a failed or cancelled task getResult gives null, so that component is only
                // logged and left out of the map. Components with the same objectId overwrite each
                // other, and the later one wins.
                File model = task.getResult();
                if (model == null) {
                    Log.w(TAG, String.format("Downloaded model FILE IS NULL - '%s' component", component.getGenericName()));
                } else {
                    models.put(component.getObjectId(), model);
                }
                return Task.forResult(model);
            });
        }
        // Each step above ends in Task.forResult, so failed single downloads do not block this.
        // The delegate gets a final 1.0 before the map is returned.
        return previousTask.onSuccessTask(download -> {
            if (delegate != null) {
                delegate.onProgress(1.0f);
            }
            return Task.forResult(models);
        });
    }


    public Task<ModelRenderable> loadAnchorObjectModel(@NonNull Context context, @NonNull AnchorObjectEntity anchorObject) {
        return loadAnchorObjectModel(context, anchorObject, null);
    }
    /**
     * Same flow as loadComponentModel, but the path and the download come from the anchor object.
     */
    public Task<ModelRenderable> loadAnchorObjectModel(@NonNull Context context, @NonNull AnchorObjectEntity anchorObject, @Nullable ProgressDelegate progress) {
        String modelUri = anchorObject.getAndroidModelFilePath();
        if (modelUri == null) {
            return Task.forResult(null);
        }
        RenderableSource.SourceType modelSourceType = renderableSourceTypeFromModelUri(modelUri);
        if (modelSourceType == null) {
            return Task.forError(new RuntimeException(context.getString( R.string.sdk_error_model_unsupported_3d_model_format)));
        }
        return downloadAnchorObjectModel(anchorObject, progress).onSuccessTask(modelFile -> {
            if (modelFile.getResult() == null) {
                return Task.forError(new RuntimeException(context.getString(R.string.sdk_error_model_file_empty)));
            }
            Uri uri = Uri.fromFile(modelFile.getResult());
            TaskCompletionSource<ModelRenderable> renderableLoading = new TaskCompletionSource<>();
            ModelRenderable.builder()
                    .setSource(context,
                            RenderableSource.builder().setSource(context, uri, modelSourceType)
                                    .setScale(1f)
                                    .setRecenterMode(RenderableSource.RecenterMode.ROOT)
                                    .build())
                    .setRegistryId(uri)
                    .build()
                    .thenAcceptAsync(renderable -> renderableLoading.setResult(renderable))
                    .exceptionally(throwable -> {
                        renderableLoading.setError(new RuntimeException(throwable));
                        return null;
                    });
            return renderableLoading.getTask();
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Same two-step download and averaged progress as downloadComponentModel, logging with the
     * anchor object's name.
     */
    public Task<File> downloadAnchorObjectModel(@NonNull AnchorObjectEntity anchorObject, @Nullable ProgressDelegate delegate) {
        String modelUri = anchorObject.getAndroidModelFilePath();
        if (modelUri == null) {
            return Task.forResult(null);
        }
        double[] progresses = {0, 0};
        return  DownloadingService.getInstance().download(anchorObject.getAndroidModelAssetFilePaths(), (progress) -> {
            progresses[0] = progress;
            if (delegate != null) {
                delegate.onProgress((float) DoubleStream.of(progresses).sum() / 2);
            }
        })
        .continueWithTask(download -> {
            if (download.isCancelled()) {
                Log.w(TAG, String.format("Model assets downloading of '%s' anchorObject is canceled.", anchorObject.getName()));
            }
            if (download.isFaulted()) {
                Exception exception = download.getError();
                Log.w(TAG, String.format("Unable to download model assets of '%s' due error", anchorObject.getName()), exception);
            }
            if (!download.isCompleted()) {
                Log.w(TAG, String.format("Model assets downloading of '%s' anchorObject has not been completed.", anchorObject.getName()));
            }
            return  DownloadingService.getInstance().download(modelUri, (progress) -> {
                progresses[1] = progress;
                if (delegate != null) {
                    delegate.onProgress((float) DoubleStream.of(progresses).sum() / 2);
                }
            });
        });
    }

    /**
     * Same sequential chaining, per-item progress average and objectId-keyed map as
     * downloadComponentsModels.
     */
    public Task<Map<String, File>> downloadAnchorObjectsModels(@NonNull Collection<AnchorObjectEntity> anchorObjects, @Nullable ProgressDelegate delegate) {
        Map<String, File> models = Collections.synchronizedMap(new HashMap<>());
        double[] progresses = new double[anchorObjects.size()];
        Task<File> previousTask = Task.forResult(null);
        int index = 0;
        for (AnchorObjectEntity anchorObject : anchorObjects) {
            int currentIndex = index++;
            previousTask = previousTask.continueWithTask(continuation -> downloadAnchorObjectModel(anchorObject, (progress) -> {
                progresses[currentIndex] = progress;
                if (delegate != null) {
                    delegate.onProgress((float) DoubleStream.of(progresses).sum() / anchorObjects.size());
                }
            })).continueWithTask(task -> {
                if (task.isCancelled()) {
                    Log.w(TAG, String.format("Model downloading CANCELED - '%s' anchorObject", anchorObject.getName()));
                }
                if (task.isFaulted()) {
                    Exception exception = task.getError();
                    Log.w(TAG, String.format("Model downloading ERROR - '%s' anchorObject", anchorObject.getName()), exception);
                }
                if (!task.isCompleted()) {
                    Log.w(TAG, String.format("Model downloading NOT COMPLETED - '%s' anchorObject", anchorObject.getName()));
                }
                File model = task.getResult();
                if (model == null) {
                    Log.w(TAG, String.format("Downloaded model FILE IS NULL - '%s' anchorObject", anchorObject.getName()));
                } else {
                    models.put(anchorObject.getObjectId(), model);
                }
                return Task.forResult(model);
            });
        }
        return previousTask.onSuccessTask(download -> {
            if (delegate != null) {
                delegate.onProgress(1.0f);
            }
            return Task.forResult(models);
        });
    }


    /**
     * Picks the Sceneform source type from the path's ending after trimming and lowercasing, so "
     * Chair.GLB " gives GLB and "scene.gltf" gives GLTF2. An empty path, or one with text after
     * the extension such as "model.glb?x=1", gives null. Callers turn null into an
     * unsupported-format error.
     */
    private RenderableSource.SourceType renderableSourceTypeFromModelUri(@Nullable String modelUri) {
        String loweredUri = (modelUri != null ? modelUri.trim().toLowerCase() : "");
        if (loweredUri.isEmpty()) {
            return null;
        }
        if (loweredUri.endsWith(".gltf")) {
            return RenderableSource.SourceType.GLTF2;
        }
        if (loweredUri.endsWith(".glb")) {
            return RenderableSource.SourceType.GLB;
        }
        return null;
    }
}
