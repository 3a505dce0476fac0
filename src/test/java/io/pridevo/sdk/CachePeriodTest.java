/*
 * Checks how ComponentService serves reads from its cache for the dbAccessPeriod given to
 * SdkTestSupport.init, and how a session error signs the user out. The first test changes a
 * component on the backend and reads it back, so each read shows whether the cache or the backend
 * answered. resetLastDbAccessTimestamp and sign-out each force a fresh read. The second test uses
 * a zero period and deletes the current user to end its session.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitError;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.moveProcessTo;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.lifecycle.Lifecycle;

import com.parse.ParseException;
import com.parse.ParseUser;

import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.eventbus.SignOutEvent;
import io.pridevo.sdk.services.AuthService;
import io.pridevo.sdk.services.ComponentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 18: reads use the cache within dbAccessPeriod; session errors sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachePeriodTest {
    /**
     * Collects SignOutEvent posts; it is closed in tearDown.
     */
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();
    private final ComponentService components = ComponentService.getInstance();

    @After
    public void tearDown() {
        events.close();
    }

    // A component of another catalog: its changes clear no cache through live updates.
    private String sofaName() {
        // Each call is a read through obtainComponentById, so the name shows whether the cache or
        // the backend answered.
        return await(components.obtainComponentById("comp_other")).getName();
    }

    @Test
    public void readsUseCacheWithinPeriodUntilSignOutResetsIt() {
        // A period of 60_000 keeps cached reads valid for the whole test.
        init(PrideVoSDK.SdkVariant.B2C, 60_000);
        moveProcessTo(Lifecycle.State.CREATED);
        moveProcessTo(Lifecycle.State.STARTED);
        signIn(TOKEN, TOKEN);
        ComponentEntity sofa = await(components.obtainComponentById("comp_other"));
        sofa.put("name", "Corner Sofa");
        await(sofa.saveInBackground());
        // The saved name is not seen, because the read still comes from the cache filled just
        // before the save.
        assertEquals("Other Sofa", sofaName());

        components.resetLastDbAccessTimestamp();
        // Resetting the last access timestamp makes the next read go to the backend and refill the
        // cache.
        assertEquals("Corner Sofa", sofaName());
        sofa.put("name", "Day Bed");
        await(sofa.saveInBackground());
        // The refilled cache again hides the later save.
        assertEquals("Corner Sofa", sofaName());

        AuthService.getInstance().signOut();
        assertNotNull(events.next(SignOutEvent.class));
        signIn(TOKEN, TOKEN);
        // After signing out and in again, the read sees the last save, so sign-out reset the cache
        // period.
        assertEquals("Day Bed", sofaName());
    }

    @Test
    public void sessionErrorSignsOutButMissingObjectDoesNot() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        signIn(TOKEN, TOKEN);
        // A missing object comes back as null without an error, and the user stays signed in.
        assertNull(await(components.obtainComponentById("missing")));
        assertNotNull(ParseUser.getCurrentUser());

        // Deleting the user ends its session on the backend.
        await(ParseUser.getCurrentUser().deleteInBackground());
        Exception e = awaitError(components.obtainComponentById("comp_lamp"));
        // With the session gone, the read fails with INVALID_SESSION_TOKEN, and the service signs
        // out and posts SignOutEvent.
        assertEquals(ParseException.INVALID_SESSION_TOKEN, ((ParseException) e).getCode());
        assertNotNull(events.next(SignOutEvent.class));
        assertNull(ParseUser.getCurrentUser());
    }
}
