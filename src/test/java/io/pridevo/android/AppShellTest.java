/*
 * Drives the app under Robolectric from the launcher intent through the splash and main screens
 * into settings, checking sign-in, the delayed hand-off to the main screen, the push-launch
 * tracking request, list navigation and the test-push switch. Tests share the one application
 * instance; some edit its meta-data, set system properties or its remembered topic and call its
 * onCreate before launching, and tearDown clears the properties afterwards. The helpers wait on
 * the main looper until a screen has loaded before acting on it.
 */
package io.pridevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.ParseUser;

import io.pridevo.android.presentation.ar.ArActivity;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardActivity;
import io.pridevo.android.presentation.main.MainActivity;
import io.pridevo.android.presentation.main.SplashActivity;
import io.pridevo.android.presentation.settings.SettingsActivity;
import io.pridevo.sdk.domain.ComponentEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 1-4 from the app's start (launcher → splash → main screen), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private final MyApplication mApp = (MyApplication)RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the properties some tests set, the parse data file and the HTTPS proxy, so the
        // next test starts without them.
        System.clearProperty("parse.data");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Job 1: the splash shows "powered by" and the indicator, signs in, opens main 1 s later. */
    @Test
    public void launchSignsInWithCompanyTokenAndOpensMainAfterOneSecond() {
        Activity splash = AppRun.launch(AppRun.launcherIntent()).get();
        assertTrue(splash instanceof SplashActivity);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.poweredByContainer).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressIndicator).getVisibility());

        // Detection can lag sign-in by up to one 50 ms idle step of idleUntil, which is why the
        // gap below is checked against 950 rather than 1000.
        assertTrue(AppRun.idleUntil(() -> ParseUser.getCurrentUser() != null, 5000));
        long signedIn = SystemClock.uptimeMillis();
        Intent next = AppRun.awaitStarted(splash, 5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // idleFor advances Robolectric's clock, so this measures simulated time: main must not
        // start sooner than about a second after sign-in.
        assertTrue(SystemClock.uptimeMillis() - signedIn >= 950);
        assertTrue(splash.isFinishing());
        assertEquals("b2c-company-auth-token", ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void poweredByHiddenAsSetAndTokenUserWithoutCompanyGetsErrorDialogThenSignOut() {
        // Edits the app's meta-data in place, then re-runs onCreate before launching, so the
        // splash is created after the change.
        Bundle metaData = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("companyAuthToken", "no-company-token");
        metaData.putBoolean("showPoweredBy", false);
        mApp.onCreate();

        Activity splash = AppRun.launch(AppRun.launcherIntent()).get();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.poweredByContainer).getVisibility());
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.error_something_goes_wrong),
                ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("no-company-token", ParseUser.getCurrentUser().getUsername());

        // Advances the clock a further second before waiting for the sign-out; no next screen may
        // have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(AppRun.idleUntil(() -> ParseUser.getCurrentUser() == null, 5000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Job 2: only a launch with "google.message_id" sends the request; its failure is only logged. */
    @Test
    public void pushLaunchSendsTrackingRequestAndOnlyLogsItsFailure() throws Exception {
        // A loopback server, set below as the HTTPS proxy, records the first line of each
        // connection and closes it, so a request through it fails after its CONNECT line is seen.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<String> requests = new CopyOnWriteArrayList<>();
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = proxy.accept()) {
                        requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    }
                    catch (IOException e) {
                        // Closing the server socket at the end of the try block makes accept
                        // throw, which ends the thread.
                        return;
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

            // A launch with another push extra but no message id must start main without a
            // request; the single recorded line below shows only the pushed launch connected.
            Activity plain = AppRun.launch(AppRun.launcherIntent().putExtra("google.sent_time", 1L)).get();
            assertNotNull(AppRun.awaitStarted(plain, 5000));

            Activity pushed = AppRun.launch(AppRun.launcherIntent().putExtra("google.message_id", "0:1")).get();
            // The failed request must show up only as an error with a throwable logged under the
            // SplashActivity tag, after which main still opens.
            assertTrue(AppRun.idleUntil(() -> ShadowLog.getLogsForTag("SplashActivity").stream()
                    .anyMatch(item -> item.type == Log.ERROR && item.throwable != null), 10000));
            assertEquals(List.of("CONNECT app.shop.example:443 HTTP/1.1"), requests);
            assertEquals(MainActivity.class.getName(), AppRun.awaitStarted(pushed, 5000).getComponent().getClassName());
        }
    }

    /** Job 3: one level by index; navigation item → its children; main product → AR; Settings, Loyalty card. */
    @Test
    public void mainScreenListsOneLevelAndLeadsOnward() {
        MainActivity main = startMain();
        // The main screen shows one level of entries as plain strings, read by labels().
        assertEquals(List.of("Living room", "Pendant Lamp"), labels(main));

        shadowOf((ListView)main.findViewById(R.id.appListView)).performItemClick(0);
        // Robolectric records the started intent rather than opening it, so the child screen is
        // built from that intent.
        MainActivity children = (MainActivity)AppRun.launch(shadowOf(main).getNextStartedActivity()).get();
        assertTrue(AppRun.idleUntil(() -> !labels(children).isEmpty(), 5000));
        assertEquals(List.of("Lounge Chair", "Lounge Chair Red"), labels(children));

        shadowOf((ListView)children.findViewById(R.id.appListView)).performItemClick(1);
        Intent ar = shadowOf(children).getNextStartedActivity();
        assertEquals(ArActivity.class.getName(), ar.getComponent().getClassName());
        // The second child entry opens the AR screen with that entry's component passed as a
        // parcelable extra.
        assertEquals("comp_chair_red", ((ComponentEntity)ar.getParcelableExtra(ArActivity.EXTRA_COMPONENT)).getObjectId());

        main.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.loyaltyCardButton).performClick();
        assertEquals(LoyaltyCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: on subscribes company-<id>-test and remembers it; the switch starts from it; off forgets it. */
    @Test
    public void testPushSwitchSubscribesRemembersAndUnsubscribes() {
        startMain();
        // Each openSettings() builds a new settings screen, so the second one shows whether the
        // subscription was remembered.
        SwitchCompat on = openSettings();
        assertFalse(on.isChecked());
        on.setChecked(true);
        // Runs the posted subscription work before checking the stored topic and the subscribed
        // topics.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("company-c1-test", mApp.getFcmSubscribedTopicTest());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("company-c1-test"));

        SwitchCompat off = openSettings();
        assertTrue(off.isChecked());
        off.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning off leaves an empty remembered topic and drops the subscription.
        assertEquals("", mApp.getFcmSubscribedTopicTest());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("company-c1-test"));
    }

    @Test
    public void switchIgnoresTogglesBeforeCompanyAndForgetsTopicWhenUnsubscribeFails() {
        // Opened before startMain, so no company is loaded yet; the toggle must leave nothing
        // remembered.
        SwitchCompat noCompany = openSettings();
        noCompany.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mApp.getFcmSubscribedTopicTest());

        startMain();
        // A remembered value alone makes the switch start checked; a name with spaces is not a
        // valid topic, and turning off must still clear it.
        mApp.setFcmSubscribedTopicTest("not a topic");
        SwitchCompat restored = openSettings();
        assertTrue(restored.isChecked());
        restored.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mApp.getFcmSubscribedTopicTest());
    }

    @Test
    public void failedSubscribeForgetsRememberedTopic() throws Exception {
        // Copies the stub data with the company id changed to contain a space, sets parse.data to
        // the copy and re-runs onCreate, so a topic built from that id is invalid.
        String data = new String(Files.readAllBytes(new File("stubs/parse-data/parse-data.json").toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("parse-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.replace("\"c1\"", "\"c 1\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("parse.data", file.getPath());
        mApp.onCreate();

        startMain();
        SwitchCompat sw = openSettings();
        // Remembered only after the screen is built; the failed subscribe must clear it.
        mApp.setFcmSubscribedTopicTest("company-c1-test");
        sw.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mApp.getFcmSubscribedTopicTest());
    }

    private MainActivity startMain() {
        Activity splash = AppRun.launch(AppRun.launcherIntent()).get();
        MainActivity main = (MainActivity)AppRun.launch(AppRun.awaitStarted(splash, 5000)).get();
        // Waits until the list has entries, since the main screen fills it after it starts.
        assertTrue(AppRun.idleUntil(() -> !labels(main).isEmpty(), 5000));
        return main;
    }

    private SwitchCompat openSettings() {
        Activity settings = AppRun.launch(new Intent(mApp, SettingsActivity.class)).get();
        View indicator = settings.findViewById(R.id.progressIndicator);
        // The indicator turns GONE once settings finish loading; the switch is only returned after
        // that.
        assertTrue(AppRun.idleUntil(() -> indicator.getVisibility() == View.GONE, 5000));
        return settings.findViewById(R.id.testPushMessagesSwitch);
    }

    private static List<String> labels(Activity activity) {
        ListView list = activity.findViewById(R.id.appListView);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            result.add((String)list.getItemAtPosition(i));
        }
        return result;
    }
}
