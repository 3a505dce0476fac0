package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitError;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.parse.ParseException;
import com.parse.ParseUser;

import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.eventbus.SignOutEvent;
import io.pridevo.sdk.services.AuthService;
import io.pridevo.sdk.services.ComponentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 18: reads use the cache within dbAccessPeriod; session errors sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachePeriodTest {
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();
    private final ComponentService components = ComponentService.getInstance();

    @After
    public void tearDown() {
        events.close();
    }

    private String lampName() {
        return await(components.obtainComponentById("comp_lamp")).getName();
    }

    @Test
    public void readsUseCacheWithinPeriodUntilSignOutResetsIt() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        init(PrideVoSDK.SdkVariant.B2C, 60_000);
        Robolectric.buildActivity(Activity.class).setup();
        signIn(TOKEN, TOKEN);
        ComponentEntity lamp = await(components.obtainComponentById("comp_lamp"));
        lamp.put("name", "Ceiling Lamp");
        await(lamp.saveInBackground());
        assertEquals("Pendant Lamp", lampName());

        components.resetLastDbAccessTimestamp();
        assertEquals("Ceiling Lamp", lampName());
        lamp.put("name", "Wall Lamp");
        await(lamp.saveInBackground());
        assertEquals("Ceiling Lamp", lampName());

        AuthService.getInstance().signOut();
        assertNotNull(events.next(SignOutEvent.class));
        signIn(TOKEN, TOKEN);
        assertEquals("Wall Lamp", lampName());
    }

    @Test
    public void sessionErrorSignsOutButMissingObjectDoesNot() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        signIn(TOKEN, TOKEN);
        assertNull(await(components.obtainComponentById("missing")));
        assertNotNull(ParseUser.getCurrentUser());

        // Deleting the user ends its session on the backend.
        await(ParseUser.getCurrentUser().deleteInBackground());
        Exception e = awaitError(components.obtainComponentById("comp_lamp"));
        assertEquals(ParseException.INVALID_SESSION_TOKEN, ((ParseException) e).getCode());
        assertNotNull(events.next(SignOutEvent.class));
        assertNull(ParseUser.getCurrentUser());
    }
}
