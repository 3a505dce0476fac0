/*
 * Downloads files identified by string keys into an app-private local cache directory: a Parse
 * Cloud function returns a signed URL for each key, and a background task then streams the HTTP
 * body to disk. A single shared instance must be created by initialize before getInstance works;
 * its constructor also installs an HttpResponseCache for HttpURLConnection. A single-key download
 * returns an existing cached file at once; otherwise it follows redirects (natively or by hand,
 * passing cookies along) and writes to the path that getLocallyCachedFile checks. A multi-key
 * download runs these per-key downloads either at once or chained in order, averages their
 * progress, and gathers the non-null files into a map. cleanCache clears the HTTP cache and the
 * local directory, then reinstalls the HTTP cache.
 */
package io.pridevo.sdk.services;

import android.content.Context;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.parse.ParseCloud;
import com.parse.boltsinternal.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;

public class DownloadingService {
    private static final String TAG = DownloadingService.class.getSimpleName();

    /**
     * Maximum capacity of the downloading cache
     */
    private static final long DOWNLOADING_CACHE_SIZE = 100 * 1024 * 1024; // 100MB

    /**
     * Set only by initialize; each call replaces it with a fresh instance and installs the HTTP
     * cache again.
     */
    private static DownloadingService instance;

    /**
     * Directory under the context cache dir that backs the HttpResponseCache; it is separate from
     * the downloaded files themselves.
     */
    private final File downloadingCacheDir;
    /**
     * Root under the files dir where each key maps to a relative path; getLocallyCachedFile
     * rejects paths that leave it.
     */
    private final File localCacheDir;
    /**
     * True lets HttpURLConnection follow redirects itself; false uses the manual loop in download,
     * which forwards each response's Set-Cookie value as the next request's Cookie.
     */
    private boolean builtInRedirection = true;

    /**
     * downloadingCacheDir is assigned before initializeDownloadingCache runs, because that method
     * reads the field.
     */
    private DownloadingService(final Context context, final boolean builtInRedirection) {
        downloadingCacheDir = new File(context.getCacheDir(), "downloading-cache");
        initializeDownloadingCache();
        localCacheDir = new File(context.getFilesDir(), "local-cache");
        this.builtInRedirection = builtInRedirection;
    }

    /**
     * Runs only if the collector finalizes this object, which cannot happen while the static
     * instance field still holds it.
     */
    @Override
    protected void finalize() throws Throwable {

        flushCache();

        super.finalize();
    }

    /**
     * Throws IllegalStateException until initialize has been called at least once.
     */
    public static DownloadingService getInstance() {
        if (instance == null) {

            throw new IllegalStateException(String.format("%s has not been initialized.", TAG));

        }

        return instance;
    }

    public static void initialize(final Context context, final boolean builtInRedirection) {

        instance = new DownloadingService(context, builtInRedirection);
        Log.d(TAG, String.format("%s has been initialized", TAG));

    }

    /**
     * HttpResponseCache.install makes the cache the process-wide default for HttpURLConnection; an
     * IOException is only logged, so downloads still run, just without the HTTP cache.
     */
    private void initializeDownloadingCache() {

        try {

            HttpResponseCache.install(downloadingCacheDir, DOWNLOADING_CACHE_SIZE);

        } catch (final IOException e) {

            Log.e(TAG, "Unable to initialize (install) downloading cache due error", e);

        }

    }

    /**
     * Writes pending cache entries to disk; does nothing when no cache is installed.
     */
    public void flushCache() {

        final HttpResponseCache cache = HttpResponseCache.getInstalled();

        if (cache != null) {

            cache.flush();

        }

    }

    /**
     * Order matters: the flush precedes delete, which also uninstalls the cache; local files are
     * wiped next, and the cache is reinstalled last so later connections are cached again.
     */
    public void cleanCache() {

        flushCache();

        final HttpResponseCache cache = HttpResponseCache.getInstalled();

        if (cache != null) {

            try {

                cache.delete();

            } catch (final IOException e) {

                Log.e(TAG, "Unable to delete (uninstall) downloading cache due error", e);

            }

        }

        // Removes localCacheDir itself as well; download recreates the needed directories with
        // mkdirs.
        deleteRecursive(localCacheDir);
        initializeDownloadingCache();

    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * that failure is reported as a false return value and is ignored, so the catch sees only
     * thrown exceptions.
     */
    private void deleteRecursive(final File fileOrDirectory) {

        if (fileOrDirectory == null) {

            return;

        }

        if (fileOrDirectory.isDirectory()) {

            final File[] children = fileOrDirectory.listFiles();

            if (children != null) {

                for (final File child : children) {

                    deleteRecursive(child);

                }

            }

        }

        try {

            fileOrDirectory.delete();

        } catch (final Exception e) {

            Log.e(TAG, String.format("Unable to delete '%s' due error", fileOrDirectory.getPath()), e);

        }

    }

    /**
     * Defaults to sequential mode with no progress callback.
     */
    public Task<Map<String, File>> download(final @NonNull Collection<String> fileKeys) {

        return download(fileKeys, false, null);

    }

    public Task<Map<String, File>> download(final @NonNull Collection<String> fileKeys, final @Nullable ProgressDelegate progressDelegate) {

        return download(fileKeys, false, progressDelegate);

    }

    /**
     * Each key's per-key task is wrapped so that cancellation or an error is only logged:
     * getResult is then null and the key is left out of the map instead of failing the batch.
     * Overall progress is the mean of the per-key slots; with three keys at 1, 0.5 and 0 it
     * reports 0.5.
     */
    public Task<Map<String, File>> download(final @NonNull Collection<String> fileKeys, final boolean parallel, final @Nullable ProgressDelegate progressDelegate) {

        // Synchronized because continuations for parallel keys may put entries concurrently.
        final Map<String, File> results = Collections.synchronizedMap(new HashMap<>());

        if (parallel) {

            final List<Task<File>> tasks = new ArrayList<>();
            int index = 0;
            final int count = fileKeys.size();
            // One progress slot per key, in iteration order; each callback updates only its own
            // slot and then re-sums all of them.
            final double[] progresses = new double[count];

            for (final String fileKey : fileKeys) {

                // An effectively final copy of the index is needed because the lambdas below
                // capture it.
                final int innerIndex = index;

                tasks.add(download(fileKey, (float progress) -> {

                    progresses[innerIndex] = progress;

                    if (progressDelegate != null) {

                        progressDelegate.onProgress((float) DoubleStream.of(progresses).sum() / count);

                    }

                }).continueWithTask(innerTask -> {

                    if (innerTask.isCancelled()) {

                        Log.w(TAG, String.format("Downloading CANCELED '%s'", fileKey));

                    }

                    if (innerTask.isFaulted()) {

                        final Exception err = innerTask.getError();
                        Log.w(TAG, String.format("Downloading ERROR '%s'", fileKey), err);

                    }

                    if (!innerTask.isCompleted()) {

                        Log.w(TAG, String.format("Downloading NOT COMPLETED '%s'", fileKey));

                    }

                    final File result = innerTask.getResult();

                    if (result == null) {

                        Log.w(TAG, String.format("Downloaded FILE IS NULL: '%s'", fileKey));

                    } else {

                        results.put(fileKey, result);

                    }

                    return Task.forResult(result);

                }));

                ++index;

            }

            // Each inner task has already been turned into a result, so whenAll completes
            // normally; a final progress of 1 is reported before the map is returned.
            return Task.whenAll(tasks).continueWithTask(task -> {

                if (progressDelegate != null) {

                    progressDelegate.onProgress(1);

                }

                return Task.forResult(results);

            });

        } else {

            // The chain starts from a completed task. Each step uses continueWithTask, so the next
            // key starts after the previous one finishes, whether or not it succeeded.
            Task<File> previousTask = Task.forResult(null);
            int index = 0;
            final int count = fileKeys.size();
            final double[] progresses = new double[count];

            for (final String fileKey : fileKeys) {

                final int innerIndex = index;

                previousTask = previousTask.continueWithTask(task -> download(fileKey, (float progress) -> {

                    progresses[innerIndex] = progress;

                    if (progressDelegate != null) {

                        progressDelegate.onProgress((float) DoubleStream.of(progresses).sum() / count);

                    }

                }).continueWithTask(innerTask -> {

                    if (innerTask.isCancelled()) {

                        Log.w(TAG, String.format("Downloading CANCELED '%s'", fileKey));

                    }

                    if (innerTask.isFaulted()) {

                        final Exception err = innerTask.getError();
                        Log.w(TAG, String.format("Downloading ERROR '%s'", fileKey), err);

                    }

                    if (!innerTask.isCompleted()) {

                        Log.w(TAG, String.format("Downloading NOT COMPLETED '%s'", fileKey));

                    }

                    final File result = innerTask.getResult();

                    if (result == null) {

                        Log.w(TAG, String.format("Downloaded FILE IS NULL: '%s'", fileKey));

                    } else {

                        results.put(fileKey, result);

                    }

                    return Task.forResult(result);

                }));

                ++index;

            }

            // Only the last step's outcome reaches onSuccessTask; if that step faulted, for
            // example because download threw for its key, the returned task faults and the map is
            // not delivered.
            return previousTask.onSuccessTask(task -> {

                if (progressDelegate != null) {

                    progressDelegate.onProgress(1);

                }

                return Task.forResult(results);

            });

        }

    }

    public Task<File> download(final @NonNull String fileKey) {

        return download(fileKey, null);

    }

    /**
     * Keys that resolve outside the cache make getLocallyCachedFile throw IllegalArgumentException
     * here, synchronously, before any task exists.
     */
    public Task<File> download(final @NonNull String fileKey, final @Nullable ProgressDelegate progressDelegate) {

        if (isLocallyCachedFileExists(fileKey)) {

            // A cached file is complete at once, so a multi-key download counts it as done.
            if (progressDelegate != null) {

                progressDelegate.onProgress(1);

            }

            return Task.forResult(getLocallyCachedFile(fileKey));

        }

        // If the Cloud call fails, onSuccessTask skips this block and the returned task carries
        // that error.
        return getDownloadingUrl(fileKey).onSuccessTask(task -> {

            final String signedUrl = task.getResult();

            if (TextUtils.isEmpty(signedUrl)) {

                Log.e(TAG, String.format("Downloading ERROR '%s': signedUrl is blank.", fileKey));
                throw new RuntimeException(String.format("Unable to download '%s' due signedUrl is blank.", fileKey));

            }

            // Network and disk work run on the Bolts background executor rather than on the
            // caller's thread.
            return Task.callInBackground(() -> {

                Log.d(TAG, String.format("Downloading START '%s'", fileKey));

                HttpURLConnection connection = null;
                String redirectedUrlStr = null;
                String redirectedCookie = null;

                InputStream inputStream = null;
                final File localFile;
                OutputStream outputStream = null;

                try {

                    if (builtInRedirection) {

                        // setFollowRedirects is a static default that affects connections created
                        // afterwards in the whole process, and each download sets it again.
                        HttpURLConnection.setFollowRedirects(true);
                        connection = (HttpURLConnection) new URL(signedUrl).openConnection();
                        connection.setInstanceFollowRedirects(true);
                        connection.connect();

                    } else {

                        HttpURLConnection.setFollowRedirects(false);

                        // Each 3xx response with a Location header leads to a new connection to
                        // the resolved URL. Any other response, including a 3xx without Location,
                        // ends the loop and is checked below.
                        while (true) {

                            final URL url = new URL(redirectedUrlStr != null ? redirectedUrlStr : signedUrl);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setInstanceFollowRedirects(false);

                            if (!TextUtils.isEmpty(redirectedCookie)) {

                                try {

                                    connection.setRequestProperty("Cookie", redirectedCookie);

                                } catch (final Exception e) {

                                    Log.w(TAG, String.format("Downloading WARNING (Unable to set 'Cookie' in redirection HTTP request) '%s'", fileKey), e);

                                }

                            }

                            connection.connect();

                            boolean isRedirect = false;
                            final int responseCode = connection.getResponseCode();

                            if (responseCode >= 300 && responseCode < 400) {

                                final String locationHeader = connection.getHeaderField("Location");
                                // Replaced on every hop, so only the latest response's cookie
                                // value goes into the next request.
                                redirectedCookie = connection.getHeaderField("Set-Cookie");

                                if (!TextUtils.isEmpty(locationHeader)) {

                                    // A relative Location resolves against the URL that answered.
                                    redirectedUrlStr = new URL(url, locationHeader).toString();
                                    isRedirect = true;
                                    connection.disconnect();
                                    connection = null;

                                }

                            }

                            if (!isRedirect) {

                                break;

                            }

                        }

                    }

                    // Both branches leave connection set to the final response: the manual loop
                    // clears it only on a redirect and then opens another connection.
                    final int responseCode = connection.getResponseCode();

                    if (!(responseCode >= 200 && responseCode < 300)) {

                        throw new RuntimeException(String.format("HTTP response code [%d] '%s'", responseCode, fileKey));

                    }

                    // Returns -1 when the server sends no length; progress is then not reported
                    // during the copy, only as 1 in finally.
                    final long totalSize = connection.getContentLengthLong();

                    inputStream = new BufferedInputStream(connection.getInputStream(), 8192);

                    // The same checked path that isLocallyCachedFileExists inspects, so a finished
                    // file is served on the next call without a network request.
                    localFile = getLocallyCachedFile(fileKey);

                    final File localFileDir = localFile.getParentFile();

                    if (localFileDir != null) {

                        // Needed for keys with subdirectories and after cleanCache has deleted the
                        // whole root.
                        localFileDir.mkdirs();

                    }

                    outputStream = new BufferedOutputStream(new FileOutputStream(localFile), 8192);

                    final byte[] buffer = new byte[4096];

                    long totalCount = 0;
                    int count;

                    while ((count = inputStream.read(buffer)) != -1) {

                        totalCount += count;

                        outputStream.write(buffer, 0, count);

                        if (progressDelegate != null && totalSize > 0) {

                            // Fraction of bytes received, for example 2048 of 8192 bytes gives
                            // 0.25.
                            final float progress = (float) (totalCount / (double) (totalSize));

                            progressDelegate.onProgress(progress);

                        }

                    }

                    // Flushed here, so a failed write of the last bytes fails the download.
                    outputStream.flush();

                    Log.d(TAG, String.format("Downloading DONE '%s'", fileKey));

                } catch (final Exception e) {

                    Log.e(TAG, String.format("Downloading ERROR '%s': %s", fileKey, e.getMessage()));
                    // A file cut short is not left at the cache path, where it would pass as cached.
                    if (outputStream != null) {

                        getLocallyCachedFile(fileKey).delete();

                    }
                    // Rethrowing faults the returned task with this exception, which the multi-key
                    // wrappers log.
                    throw e;

                } finally {

                    // Reported even on failure, so in a batch this key's slot reaches full and the
                    // overall bar can still reach 1.
                    if (progressDelegate != null) {

                        progressDelegate.onProgress(1);

                    }

                    // Streams are closed before the connection is disconnected.
                    if (outputStream != null) {

                        try {

                            outputStream.flush();
                            outputStream.close();

                        } catch (final IOException e) {

                            Log.e(TAG, String.format("Unable to flush / close output stream '%s' due error", fileKey), e);

                        }

                    }

                    if (inputStream != null) {

                        try {

                            inputStream.close();

                        } catch (final IOException e) {

                            Log.e(TAG, String.format("Unable to close input stream '%s' due error", fileKey), e);

                        }

                    }

                    if (connection != null) {

                        connection.disconnect();

                    }

                }

                // Reached only when the try block completed, so localFile is always assigned here.
                return localFile;
            });

        });

    }

    /**
     * Builds localCacheDir plus the key, then compares canonical paths: "a/b.png" passes, while
     * "../x" resolves outside the root and throws IllegalArgumentException, as does a path that
     * cannot be resolved.
     */
    public File getLocallyCachedFile(final @NonNull String fileKey) {

        final File file = new File(localCacheDir, fileKey);

        try {

            final String basePath = localCacheDir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();

            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {

                throw new IllegalArgumentException(String.format("File key '%s' resolves outside of local cache", fileKey));

            }

        } catch (final IOException e) {

            throw new IllegalArgumentException(String.format("Unable to resolve file key '%s' in local cache", fileKey), e);

        }

        return file;

    }

    /**
     * A directory at the key's path does not count as a cached file.
     */
    public boolean isLocallyCachedFileExists(final @NonNull String fileKey) {

        final File localFile = getLocallyCachedFile(fileKey);

        return localFile.exists() && localFile.isFile();

    }

    /**
     * Returns false when there is no such file or when deletion fails.
     */
    public boolean deleteLocallyCachedFile(final @NonNull String fileKey) {

        if (!isLocallyCachedFileExists(fileKey)) {

            return false;

        }

        final File localFile = getLocallyCachedFile(fileKey);
        boolean result = false;

        try {

            result = localFile.delete();

        } catch (final Exception e) {

            Log.e(TAG, String.format("Unable to delete '%s' from local cache due error", localFile.getPath()), e);

        }

        return result;

    }

    /**
     * Per-key results are ignored; a key that resolves outside the cache throws and stops the
     * loop.
     */
    public void deleteLocallyCachedFiles(final @NonNull Collection<String> fileKeys) {

        for (final String fileKey : fileKeys) {

            deleteLocallyCachedFile(fileKey);

        }

    }

    /**
     * Uri.encode leaves ':' and '/' unescaped, so path separators in the key reach the Cloud
     * function as they are. A response without signedUrl yields null, which download rejects as
     * blank.
     */
    public Task<String> getDownloadingUrl(final @NonNull String fileKey) {

        final Map<String, String> params = new HashMap<>();

        params.put("file_key", Uri.encode(fileKey, ":/"));

        return ParseCloud.<Map<String, String>>callFunctionInBackground("getSignedUrlToDownloadByKey", params).onSuccessTask(task -> {

            final Map<String, String> result = task.getResult();

            return Task.forResult(result.get("signedUrl"));

        });

    }

}
