/*
 * Checks that the model service loads and downloads the models of components and anchor objects,
 * and that it accepts only glTF and GLB model files. Every test signs in after init, because the
 * chair, lamp and anchor object are read through the services.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitError;
import static io.pridevo.sdk.SdkTestSupport.context;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.services.AnchorObjectService;
import io.pridevo.sdk.services.ComponentService;
import io.pridevo.sdk.services.DownloadingService;
import io.pridevo.sdk.services.ModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 17: model loading and downloads, and the model format rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelServiceTest {
    /**
     * Obtained when the test instance is built, before setUp runs init.
     */
    private final ModelService models = ModelService.getInstance();

    @Before
    public void setUp() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        signIn(TOKEN, TOKEN);
    }

    @Test
    public void loadsAndDownloadsComponentAndAnchorObjectModels() {
        ComponentEntity chair = await(ComponentService.getInstance().obtainComponentById("comp_chair"));
        ComponentEntity lamp = await(ComponentService.getInstance().obtainComponentById("comp_lamp"));
        assertNotNull(await(models.loadComponentModel(context(), chair)));
        // Loading the chair's model also leaves models/chair.bin in the cache.
        assertTrue(DownloadingService.getInstance().isLocallyCachedFileExists("models/chair.bin"));
        assertNotNull(await(models.loadAnchorObjectModel(context(),
                await(AnchorObjectService.getInstance().obtainAnchorObjectById("a1")))));

        List<Float> progress = Collections.synchronizedList(new ArrayList<>());
        // The result is keyed by component id, not by file key.
        Map<String, File> files = await(models.downloadComponentsModels(Arrays.asList(chair, lamp), progress::add));
        assertEquals(new HashSet<>(Arrays.asList("comp_chair", "comp_lamp")), files.keySet());
        assertEquals(1f, progress.get(progress.size() - 1), 0f);

    }

    @Test
    public void onlyGltfAndGlbModelsLoad() {
        ComponentEntity component = new ComponentEntity();
        // A component with no model path loads as null, without faulting.
        assertNull(await(models.loadComponentModel(context(), component)));
        component.put("androidModelFilePath", "models/chair.fbx");
        // An .fbx path faults with the localized unsupported-format message, not with null.
        assertEquals(context().getString(R.string.sdk_error_model_unsupported_3d_model_format),
                awaitError(models.loadComponentModel(context(), component)).getMessage());
    }
}
