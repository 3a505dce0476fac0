/*
 * Checks AuthService's sign-in, sign-out, password reset and role queries after
 * SdkTestSupport.init sets up the B2C or B2B variant. Each test calls init first, then drives the
 * service's task-returning methods through await and awaitError. The Events helper collects
 * event-bus posts so a test can check which events were posted, and tearDown closes it.
 */
package io.pridevo.sdk;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.awaitError;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.parse.ParseException;

import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.eventbus.SignInEvent;
import io.pridevo.sdk.eventbus.SignOutEvent;
import io.pridevo.sdk.services.AuthService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthServiceTest {
    /**
     * Opened once per test instance and closed in tearDown.
     */
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();
    /**
     * The shared service instance; each test calls init before using it.
     */
    private final AuthService auth = AuthService.getInstance();

    @After
    public void tearDown() {
        events.close();
    }

    @Test
    public void signInAndSignOutPostTheirEvents() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        UserEntity user = signIn(TOKEN, TOKEN);
        assertNotNull(events.next(SignInEvent.class));
        assertEquals(TOKEN, await(auth.currentUser()).getUsername());
        // The signed-in user carries its company, whose object id is c1.
        assertEquals("c1", user.getCompany().getObjectId());

        auth.signOut();
        assertNotNull(events.next(SignOutEvent.class));
        assertNull(await(auth.currentUser()));
    }

    @Test
    public void signInFailsForWrongPasswordOrUserWithoutCompany() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        // A wrong password surfaces as ParseException.OBJECT_NOT_FOUND.
        Exception wrong = awaitError(auth.signIn(TOKEN, "nope"));
        assertEquals(ParseException.OBJECT_NOT_FOUND, ((ParseException) wrong).getCode());

        // In B2C mode, a user without a bound company is refused. Neither failure posts any event.
        Exception noCompany = awaitError(auth.signIn("no-company-token", "no-company-token"));
        assertEquals("Wrong authorization (no bound company) in B2C mode.", noCompany.getMessage());
        assertTrue(events.isEmpty());
    }

    @Test
    public void resetPasswordRules() {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        // B2C refuses a password reset outright. B2B rejects a blank email with a message and an
        // unknown address with SCRIPT_ERROR.
        assertEquals("Not permitted to ResetPassword in B2C mode.",
                awaitError(auth.resetPassword("manager@pridevo.example")).getMessage());

        init(PrideVoSDK.SdkVariant.B2B, 0);
        assertEquals("Invalid email: Please type correct email address.", awaitError(auth.resetPassword("  ")).getMessage());
        assertEquals(ParseException.SCRIPT_ERROR, ((ParseException) awaitError(auth.resetPassword("nobody@x.example"))).getCode());
        // The address has spaces around it and still succeeds, so it is trimmed before use.
        await(auth.resetPassword(" manager@pridevo.example "));
    }

    @Test
    public void roleChecks() {
        init(PrideVoSDK.SdkVariant.B2B, 0);
        UserEntity token = signIn(TOKEN, TOKEN);
        // A user signed in with TOKEN counts as a company auth token but not as a manager, and a
        // fresh UserEntity is not an auth token.
        assertTrue(await(auth.isCompanyAuthToken(token)));
        assertFalse(await(auth.isCompanyManager(token)));

        UserEntity manager = signIn("manager@pridevo.example", "manager-pass");
        assertTrue(await(auth.isCompanyManager(manager)));
        assertFalse(await(auth.isCompanyEmployee(manager)));
        assertFalse(await(auth.isCompanyAuthToken(new UserEntity())));
    }
}
