/*
 * Checks how the SDK responds to the process lifecycle and to bad environments. Moving the process
 * to STARTED after sign-in subscribes to the current catalog, so its live changes reach EventBus.
 * Moving back to CREATED unregisters the SDK from EventBus. initialize refuses a build whose
 * prod.server meta-data is empty. Foregrounding on a device whose build tags contain test-keys
 * signs the user out and throws.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitLog;
import static io.pridevo.sdk.SdkTestSupport.context;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.moveProcessTo;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import com.parse.ParseUser;

import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.eventbus.ComponentCreatedEvent;
import io.pridevo.sdk.services.CatalogService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrideVoSDKTest {
    /**
     * Built with the test instance; tearDown closes it, which also unregisters the SDK from
     * EventBus.
     */
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();

    @After
    public void tearDown() {
        events.close();
    }

    @Test
    public void foregroundConnectsLiveQueriesAndSubscribesToCurrentCatalog() {
        PrideVoSDK sdk = init(PrideVoSDK.SdkVariant.B2C, 0);
        moveProcessTo(Lifecycle.State.CREATED);
        signIn(TOKEN, TOKEN);
        // The subscription starts on the move to STARTED, which comes after sign-in, and the log
        // wait confirms it.
        moveProcessTo(Lifecycle.State.STARTED);
        awaitLog("Components - subscribed.");

        CatalogEntity catalog = await(CatalogService.getInstance().obtainCurrentCatalog());
        ComponentEntity component = new ComponentEntity();
        component.put("catalog", catalog);
        component.put("name", "Side Table");
        await(component.saveInBackground());

        assertNotNull(events.next(ComponentCreatedEvent.class));

        moveProcessTo(Lifecycle.State.CREATED);
        // Returning to CREATED must unregister the SDK from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(sdk));
    }

    @Test
    public void initializeRefusesBuildWithoutServer() {
        // An empty prod.server value in the package's meta-data must make initialize fail.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.metaData.putString("prod.server", "");

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> PrideVoSDK.initialize(new PrideVoSDK.Builder(context())));
        assertEquals("Unable to initialize PrideVoSDK due incorrect SDK build.", e.getMessage());
    }

    @Test
    public void rootedDeviceSignsOutAndStops() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        PrideVoSDK sdk = init(PrideVoSDK.SdkVariant.B2C, 0);
        moveProcessTo(Lifecycle.State.CREATED);
        signIn(TOKEN, TOKEN);
        String tags = Build.TAGS;
        // Build tags containing test-keys are what foregrounding must reject.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            RuntimeException e = assertThrows(RuntimeException.class, sdk::onAppForegrounded);
            assertEquals("MISSION IMPOSSIBLE - your device is jail broken :(", e.getMessage());
            // The user is signed out as well as the exception being thrown.
            assertNull(ParseUser.getCurrentUser());
        } finally {
            // Restored in finally so that later tests see the original tags even if an assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }
}
