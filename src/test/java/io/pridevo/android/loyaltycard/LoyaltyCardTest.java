/*
 * Runs the loyalty card screens and PiggyRepository against a local server on a loopback port.
 * setPiggyServer fixes the server URL in the piggy.server property before any test runs. Each test
 * starts a fresh server with one contact on that port and stops it afterwards. UI tests open the
 * card screen the way a user does: from the splash, through the main screen's button, then waiting
 * for fragments and dialogs by polling. Repository tests take the server's recorded request list,
 * sliced from an index remembered before the action, and compare it with the expected sequence of
 * endpoints.
 */
package io.pridevo.android.loyaltycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.pridevo.android.AppRun;
import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.data.PiggyException;
import io.pridevo.android.data.Result;
import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardActivity;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardInfoFragment;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardSignInFragment;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardVerifyEmailFragment;
import io.pridevo.stubs.piggy.PiggyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * Jobs 5 and 6 (loyalty card sign-in and card info) against the Piggy API stand-in on 127.0.0.1.
 * PiggyRepository reads piggy.server once, when its class loads; the extra instrumented package
 * gives these tests their own sandbox, so that happens after setPiggyServer() has set it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.pridevo.android.loyaltycard.sandbox")
public class LoyaltyCardTest {

    /**
     * The server is built with this client id and secret. piggyErrorCodesShowTheirMessages starts
     * it with another secret so the app's credentials become unknown.
     */
    private static final String CLIENT_ID = "pridevo-piggy-client";
    private static final String CLIENT_SECRET = "pridevo-piggy-secret";
    private static final String EMAIL = "anna@example.com";
    /**
     * Each request constant is a method-and-path string in the form mServer.requests() records, so
     * request sequences can be compared as lists.
     */
    private static final String TOKEN = "POST /oauth/token";
    private static final String FIND_OR_CREATE = "GET /api/v3/oauth/clients/contacts/find-or-create";
    private static final String SEND = "POST /api/v3/oauth/clients/contact-verification/send";
    private static final String VERIFY = "POST /api/v3/oauth/clients/contact-verification/verify";
    private static final String FIND_ID = "GET /api/v3/oauth/clients/contact-identifiers/find";
    private static final String CREATE_ID = "POST /api/v3/oauth/clients/contact-identifiers";

    /**
     * The port parsed from piggy.server. Every server in these tests binds it, including the
     * silent socket, because the repository reads the URL only once.
     */
    private static int sPort;

    private PiggyServer mServer;

    @BeforeClass
    public static void setPiggyServer() {
        // A preset piggy.server property wins. Otherwise, binding port 0 on loopback finds a free
        // port, the socket is closed, and the URL is stored before PiggyRepository loads.
        String server = System.getProperty("piggy.server");
        if (server == null) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                server = "http://127.0.0.1:" + socket.getLocalPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("piggy.server", server);
        }
        // The port is the text after the last colon; a value ending in ":5123" gives 5123.
        sPort = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }

    @Before
    public void setUp() throws Exception {
        // Tokens live 3600 seconds here, so none expire during a test unless expireTokens is
        // called.
        startServer(CLIENT_SECRET, 3600);
    }

    @After
    public void tearDown() {
        // Stopping the server frees sPort for the next test's server.
        mServer.stop();
    }

    private void startServer(String clientSecret, long tokenLifetimeSeconds) throws Exception {
        // Registers the single contact the tests sign in with, holding 1500 points, which the card
        // info shows as "1,500 points".
        mServer = new PiggyServer(CLIENT_ID, clientSecret, tokenLifetimeSeconds);
        mServer.addContact(EMAIL, 1500, 0);
        mServer.start(sPort);
    }

    private static PiggyRepository repository() {
        // This is the app's own repository instance, so a sign-in made here is what the screens
        // see.
        return ((MyApplication) RuntimeEnvironment.getApplication()).getPiggyRepository();
    }

    /** Signs in through the repository, with the code from the stand-in's outbox. */
    private void signIn() throws Exception {
        // The first call makes the server issue a code; verifyLoginCode must then return true with
        // that code for the repository to count as signed in.
        repository().signIn(EMAIL).getData();
        assertTrue(repository().verifyLoginCode(EMAIL, mServer.lastLoginCode(EMAIL)).getData());
    }

    /** The app's start: splash, main screen, then its Loyalty card button. */
    private static FragmentActivity openLoyaltyCard() {
        // The main screen is whatever the splash starts. Its button must start
        // LoyaltyCardActivity, which is then launched from the recorded intent.
        Activity splash = AppRun.launch(AppRun.launcherIntent()).get();
        Activity main = AppRun.launch(AppRun.awaitStarted(splash, 20_000)).get();
        main.findViewById(R.id.loyaltyCardButton).performClick();
        Intent intent = AppRun.awaitStarted(main, 5_000);
        assertEquals(LoyaltyCardActivity.class.getName(), intent.getComponent().getClassName());
        return (FragmentActivity) AppRun.launch(intent).get();
    }

    private static void awaitFragment(FragmentActivity activity, Class<? extends Fragment> cls) {
        // Polls the fragment container until it holds an instance of the class; on failure, the
        // message names the fragment that never arrived.
        assertTrue("no " + cls.getSimpleName(), AppRun.idleUntil(() -> cls.isInstance(
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view)), 10_000));
    }

    /**
     * Types the text and clicks the button with no wait afterwards, so callers then wait for the
     * resulting fragment or dialog.
     */
    private static void enter(Activity activity, int editTextId, String text, int buttonId) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
        activity.findViewById(buttonId).performClick();
    }

    private static AlertDialog awaitDialog(Activity activity, int messageId) {
        // Matches the latest showing dialog by its message text, so an older dialog with a
        // different message does not satisfy the wait. The cast expects an AppCompat AlertDialog.
        String message = activity.getString(messageId);
        assertTrue("no dialog: " + message, AppRun.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // An absent or dismissed dialog counts as no match rather than failing the test.
            TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return view != null && message.equals(view.getText().toString());
        }, 10_000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> requestsSince(int from) {
        // Tests record the list size before an action and pass it here, so only that action's
        // requests are compared.
        List<String> requests = mServer.requests();
        return requests.subList(from, requests.size());
    }

    @Test
    public void emailGetsCodeAndCodeOpensCardInfo() throws Exception {
        // The email is entered with spaces around it, and the help text must show the bare
        // address, so the sign-in trims it.
        FragmentActivity activity = openLoyaltyCard();
        awaitFragment(activity, LoyaltyCardSignInFragment.class);

        enter(activity, R.id.emailEditText, " " + EMAIL + " ", R.id.signInButton);
        awaitFragment(activity, LoyaltyCardVerifyEmailFragment.class);
        TextView help = activity.findViewById(R.id.helpMessageTextView);
        assertEquals(activity.getString(R.string.email_verification_help_message, EMAIL), help.getText().toString());

        // The code is the one the server last recorded sending to this email.
        enter(activity, R.id.codeEditText, mServer.lastLoginCode(EMAIL), R.id.verifyButton);
        awaitFragment(activity, LoyaltyCardInfoFragment.class);
        TextView balance = activity.findViewById(R.id.creditBalanceTextView);
        ImageView qr = activity.findViewById(R.id.qrImageView);
        // The QR bitmap arrives asynchronously, and the balance is compared only after it shows.
        assertTrue(AppRun.idleUntil(() -> qr.getDrawable() instanceof BitmapDrawable, 10_000));
        assertEquals("1,500 points", balance.getText().toString());
        assertTrue(repository().isSignedIn());
    }

    @Test
    public void signedInUserSeesBalanceAndQrOfThisDeviceThenSignsOutAfterConfirming() throws Exception {
        // Signing in through the repository first makes the card screen open straight on the card
        // info.
        signIn();
        FragmentActivity activity = openLoyaltyCard();
        awaitFragment(activity, LoyaltyCardInfoFragment.class);

        TextView balance = activity.findViewById(R.id.creditBalanceTextView);
        ImageView qr = activity.findViewById(R.id.qrImageView);
        assertTrue(AppRun.idleUntil(() -> qr.getDrawable() instanceof BitmapDrawable
                && balance.getText().length() > 0, 10_000));
        assertEquals("1,500 points", balance.getText().toString());
        // The QR bitmap's pixels are decoded with ZXing to check the text it encodes.
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String encoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The default shared-preferences file is named after the package plus "_preferences". Its
        // udid value is what the QR must encode.
        String udid = RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .getString("udid", "");
        assertEquals(udid, encoded);

        activity.findViewById(R.id.signOutButton).performClick();
        // Sign-out asks for confirmation. The dialog's positive button signs out and returns the
        // screen to the sign-in fragment.
        awaitDialog(activity, R.string.are_you_sure_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitFragment(activity, LoyaltyCardSignInFragment.class);
        assertFalse(repository().isSignedIn());
    }

    @Test
    public void blankEmailAndBlankCodeAreRefusedBeforeAnyRequest() {
        // Blank input must be refused by the screen itself.
        FragmentActivity activity = openLoyaltyCard();
        awaitFragment(activity, LoyaltyCardSignInFragment.class);

        enter(activity, R.id.emailEditText, "  ", R.id.signInButton);
        awaitDialog(activity, R.string.email_must_not_be_blank_message);
        // The server has recorded no request at all, not even a token fetch.
        assertEquals(List.of(), mServer.requests());

        enter(activity, R.id.emailEditText, EMAIL, R.id.signInButton);
        awaitFragment(activity, LoyaltyCardVerifyEmailFragment.class);
        // The requests from the valid email step are counted off, so only those after the blank
        // code are checked.
        int sent = mServer.requests().size();
        enter(activity, R.id.codeEditText, " ", R.id.verifyButton);
        awaitDialog(activity, R.string.code_must_not_be_blank_message);
        assertEquals(List.of(), requestsSince(sent));
    }

    @Test
    public void piggyErrorCodesShowTheirMessages() throws Exception {
        // 55032 from the token endpoint: the app's client credentials are not known.
        mServer.stop();
        // The new server uses the same port, so the app's repository reaches it without any
        // change.
        startServer("another-secret", 3600);
        FragmentActivity activity = openLoyaltyCard();
        awaitFragment(activity, LoyaltyCardSignInFragment.class);
        enter(activity, R.id.emailEditText, EMAIL, R.id.signInButton);
        awaitDialog(activity, R.string.piggy_error_app_not_found);

        // 1003 on find-or-create: the email is not valid.
        mServer.stop();
        // Back to the right secret. The steps below run on the same activity, which is still on
        // the sign-in fragment because the first attempt failed.
        startServer(CLIENT_SECRET, 3600);
        enter(activity, R.id.emailEditText, "anna.example.com", R.id.signInButton);
        awaitDialog(activity, R.string.email_invalid_address_message);

        // 1003 on verify: a wrong code.
        enter(activity, R.id.emailEditText, EMAIL, R.id.signInButton);
        awaitFragment(activity, LoyaltyCardVerifyEmailFragment.class);
        // Picks whichever of the two values differs from the real code, so the code is wrong in
        // every run.
        String wrongCode = mServer.lastLoginCode(EMAIL).equals("111111") ? "222222" : "111111";
        enter(activity, R.id.codeEditText, wrongCode, R.id.verifyButton);
        awaitDialog(activity, R.string.piggy_error_invalid_verification_code);
        // A failed verification leaves the repository signed out.
        assertFalse(repository().isSignedIn());
    }

    @Test
    public void answersThatArriveAfterTheScreenIsLeftAreDropped() throws Exception {
        // The sign-in happens while the working server is up, so the screen opens on card info and
        // its requests then hit the silent socket.
        signIn();
        // A server that takes the requests and never answers, until it closes.
        mServer.stop();
        // Binding sPort right after stop lets the repository connect here. The backlog of 10
        // leaves room for the pending connections.
        try (ServerSocket silent = new ServerSocket(sPort, 10, InetAddress.getLoopbackAddress())) {
            FragmentActivity activity = openLoyaltyCard();
            awaitFragment(activity, LoyaltyCardInfoFragment.class);
            // The user leaves the card info (contact and QR pending), then the sign-in (its code pending).
            repository().signOut();
            // commitNow swaps the fragment synchronously, so the card info fragment is gone before
            // any of its answers could arrive.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_view, LoyaltyCardSignInFragment.class, null).commitNow();
            enter(activity, R.id.emailEditText, EMAIL, R.id.signInButton);
            // Removing the sign-in fragment leaves the container empty while its code request is
            // still pending.
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view)).commitNow();
        }
        // The closed server fails the three requests; their answers reach no fragment.
        AppRun.idleUntil(() -> false, 1_000);
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestRetriedOnce() throws Exception {
        // The first sign-in fetches the app token; expireTokens then invalidates that token on the
        // server without the repository knowing.
        repository().signIn(EMAIL).getData();
        mServer.expireTokens();
        int from = mServer.requests().size();
        repository().signIn(EMAIL).getData();
        // The sequence shows find-or-create being refused, one new token being fetched, and the
        // retried call going through, after which the code is sent.
        assertEquals(List.of(FIND_OR_CREATE, TOKEN, FIND_OR_CREATE, SEND), requestsSince(from));

        // Tokens that are expired at once: the retry fails too, and no third try follows.
        mServer.stop();
        // A token lifetime of 0 makes every new token expired from the start.
        startServer(CLIENT_SECRET, 0);
        from = mServer.requests().size();
        Result<String> result = repository().signIn(EMAIL);
        assertEquals(List.of(FIND_OR_CREATE, TOKEN, FIND_OR_CREATE), requestsSince(from));
        // The failure comes back as a Result.Error wrapping a PiggyException whose error response
        // carries the server's 401.
        assertEquals(401, ((PiggyException) ((Result.Error<String>) result).e).errorResponse.statusCode);
    }

    @Test
    public void identifierIsCreatedWhenNotFoundThenCachedAndKeptAcrossSignOut() throws Exception {
        signIn();
        int from = mServer.requests().size();
        // The first QR lookup finds no identifier, so the repository creates one.
        assertTrue(repository().getQrImage(100).getData() != null);
        assertEquals(List.of(FIND_ID, CREATE_ID), requestsSince(from));

        from = mServer.requests().size();
        // The second call is served by the repository without any request.
        repository().getQrImage(100).getData();
        assertEquals(List.of(), requestsSince(from));

        // Sign-out drops the contact, not the app token; the next QR finds the created identifier.
        repository().signOut();
        from = mServer.requests().size();
        signIn();
        repository().getQrImage(100).getData();
        // The checks here are that TOKEN and CREATE_ID are both absent from this sequence.
        assertEquals(List.of(FIND_OR_CREATE, SEND, VERIFY, FIND_ID), requestsSince(from));
    }
}
