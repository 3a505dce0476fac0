/*
 * Checks that the downloading service fetches files into its local cache, serves cached files
 * without fetching again, and reports progress. It also checks that it refuses keys that would
 * escape the cache, and leaves no file behind when a download fails. Downloaded bytes are compared
 * with the reference files under stubs/parse-data/files. Progress callbacks are collected in a
 * synchronized list shared by each test.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitError;
import static io.pridevo.sdk.SdkTestSupport.context;
import static io.pridevo.sdk.SdkTestSupport.init;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.pridevo.sdk.services.DownloadingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 16: downloads through signed URLs into the local cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadingServiceTest {
    private static final List<String> KEYS = Arrays.asList("models/chair.gltf", "models/lamp.glb");
    /**
     * Synchronized so that callbacks from parallel downloads can append safely.
     */
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<>());
    private DownloadingService downloads;

    @Before
    public void setUp() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        // Fetched after init, because init runs for every test.
        downloads = DownloadingService.getInstance();
    }

    /**
     * The path is relative to the working directory the tests run in.
     */
    private static byte[] stored(String key) throws IOException {
        return Files.readAllBytes(new File("stubs/parse-data/files", key).toPath());
    }

    @Test
    public void downloadsSequentiallyAndInParallelWithProgressEndingAtOne() throws IOException {
        // Runs the same checks sequentially and then in parallel. Clearing the cache first makes
        // the second pass download again instead of reading the first pass's files.
        for (boolean parallel : new boolean[] {false, true}) {
            downloads.cleanCache();
            progress.clear();
            Map<String, File> files = await(downloads.download(KEYS, parallel, progress::add));
            assertEquals(2, files.size());
            for (String key : KEYS) {
                assertArrayEquals(stored(key), Files.readAllBytes(files.get(key).toPath()));
                assertTrue(downloads.isLocallyCachedFileExists(key));
            }
            // More than two values means progress is reported beyond one value per file.
            assertTrue(progress.size() > 2);
            // The final value must be exactly 1, because the tolerance is zero.
            assertEquals(1f, progress.get(progress.size() - 1), 0f);
        }
    }

    @Test
    public void cachedFileIsServedLocallyAndEscapingKeyRefused() throws IOException {
        File cached = downloads.getLocallyCachedFile("models/lamp.glb");
        cached.getParentFile().mkdirs();
        // A single byte, 42, planted at the cache path; download must return it instead of
        // fetching the stored lamp.
        Files.write(cached.toPath(), new byte[] {42});
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(await(downloads.download("models/lamp.glb")).toPath()));

        // The refusal is thrown directly by the download call, not reported through a faulted
        // task.
        assertThrows(IllegalArgumentException.class, () -> downloads.download("../../escape.glb"));
    }

    @Test
    public void redirectsFollowedByHandAndFailedDownloadsLeaveNoFile() throws IOException {
        // Re-initialized with false, so the instance is fetched again before use.
        DownloadingService.initialize(context(), false);
        downloads = DownloadingService.getInstance();
        assertArrayEquals(stored("models/chair.bin"), Files.readAllBytes(await(downloads.download("models/chair.bin")).toPath()));

        Exception e = awaitError(downloads.download("models/missing.glb", progress::add));
        // The message carries the HTTP status code and the key.
        assertEquals("HTTP response code [404] 'models/missing.glb'", e.getMessage());
        // A failed download still reports progress exactly once, with the value 1.
        assertEquals(Arrays.asList(1f), progress);
        // A download cut short once its bytes are written (by its first progress callback).
        progress.clear();
        // The callback throws on its first invocation only, which makes the download task fault.
        awaitError(downloads.download("models/cushion.glb", p -> {
            if (progress.add(p) && progress.size() == 1) throw new IllegalStateException("Cut short.");
        }));
        assertFalse(downloads.isLocallyCachedFileExists("models/cushion.glb"));
        // In a batch, a missing key is dropped from the result map instead of faulting the whole
        // task.
        assertEquals(Collections.singleton("models/lamp.glb"),
                await(downloads.download(Arrays.asList("models/missing.glb", "models/lamp.glb"))).keySet());
    }

    @Test
    public void deleteAndCleanCache() {
        await(downloads.download("models/chair.bin"));
        assertTrue(downloads.deleteLocallyCachedFile("models/chair.bin"));
        // A second delete finds nothing and returns false.
        assertFalse(downloads.deleteLocallyCachedFile("models/chair.bin"));

        await(downloads.download(KEYS));
        downloads.cleanCache();
        assertFalse(downloads.isLocallyCachedFileExists(KEYS.get(0)) || downloads.isLocallyCachedFileExists(KEYS.get(1)));
    }
}
