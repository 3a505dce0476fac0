/*
 * Shared screen base. onCreate sets the subclass's layout, lays a full-screen progress overlay
 * over it and, when a subclass opts in through isVerifyIfAuthorized, runs the authorization chain.
 * That chain reuses the SDK's current user or signs in with the company auth token. Then, on the
 * main thread, it either calls onPostSignIn or shows an error and schedules signOut on the
 * application's main handler after postDelayedMillisToSignOut. The dialog, toast and progress
 * methods wrap their work in runOnUiThread, so background task continuations can call them
 * directly.
 */
package io.pridevo.android.presentation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.boltsinternal.Task;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.Utils;
import io.pridevo.android.presentation.main.MainActivity;
import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.services.AuthService;

/**
 * Base of the app's screens: content view, progress indicator, dialogs and the optional
 * authorization step. The show / hide methods may be called from any thread.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Callbacks of showConfirmDialog: onOk or onCancel for the pressed button, and onClosed
     * whenever the dialog is dismissed, which also follows a button press.
     */
    public interface ConfirmDialogDelegate {
        void onOk();

        void onCancel();

        void onClosed();
    }

    /**
     * Overlay over the content; it starts GONE and changes only through the show and hide methods.
     */
    private View mProgressIndicator;

    protected abstract int contentViewResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(contentViewResId());

        // Inflated with no parent, because addContentView supplies the MATCH_PARENT params that
        // make it cover the whole content.
        mProgressIndicator = getLayoutInflater().inflate(R.layout.view_progress_indicator, null);
        mProgressIndicator.setVisibility(View.GONE);
        addContentView(mProgressIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs after the overlay exists, because verifyAuthorization may show it right away.
        if (isVerifyIfAuthorized()) {
            verifyAuthorization();
        }
    }

    /* Authorization */

    protected boolean isVerifyIfAuthorized() {
        // Subclasses return true to require a signed-in user before onPostSignIn runs.
        return false;
    }

    /**
     * Subclasses can return false to keep the overlay hidden during the authorization step.
     */
    protected boolean isProgressIndicatorAvailableOnVerifyAuthorizationStep() {
        return true;
    }

    /**
     * Delay before signOut after a failed authorization; with 0 it runs on a later pass of the
     * main loop.
     */
    protected long postDelayedMillisToSignOut() {
        return 0L;
    }

    /**
     * Called on the main thread once a user with a company is signed in.
     */
    protected void onPostSignIn() {
    }

    private void verifyAuthorization() {
        // Read once, so the hide after the chain matches the show before it.
        final boolean progressIndicator = isProgressIndicatorAvailableOnVerifyAuthorizationStep();
        if (progressIndicator) {
            showProgressIndicator();
        }

        final AuthService authService = AuthService.getInstance();
        final String token = PrideVoSDK.getInstance().getCompanyAuthToken();

        // onSuccessTask runs only when currentUser succeeded; a null user means nobody is signed
        // in, so signIn is called with the company token as both arguments.
        authService.currentUser().onSuccessTask(task -> {
            final UserEntity user = task.getResult();
            return user != null ? Task.forResult(user) : authService.signIn(token, token);
        }).continueWith(task -> {
            if (progressIndicator) {
                hideProgressIndicator();
            }

            // A cancelled task carries no error, so e can be null here.
            if (task.isCancelled() || task.isFaulted()) {
                final Exception e = task.getError();
                Log.e(TAG, "Unable to authorize due error", e);

                // Release builds, or a missing exception, get the generic text instead of
                // e.getMessage(); the sign-out that follows goes through the application's main
                // handler, delayed by postDelayedMillisToSignOut.
                showSimpleDialog(getString(R.string.error),
                        Utils.isRelease() || e == null ? getString(R.string.error_something_goes_wrong) : e.getMessage());

                ((MyApplication)getApplication()).getMainHandler().postDelayed(
                        () -> AuthService.getInstance().signOut(), postDelayedMillisToSignOut());

                return null;
            }

            // Reached only on success, already on the main thread.
            onPostSignIn();

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Opens the main screen and closes this one.
     */
    protected void gotoMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so Back does not return to it.
        finish();
    }

    /* Progress indicator */

    public void showProgressIndicator() {
        // runOnUiThread runs the change at once on the main thread and posts it from any other
        // thread.
        runOnUiThread(() -> mProgressIndicator.setVisibility(View.VISIBLE));
    }

    public void hideProgressIndicator() {
        hideProgressIndicator(View.GONE);
    }

    /**
     * @param visibility View.GONE or View.INVISIBLE
     */
    public void hideProgressIndicator(int visibility) {
        // The value is applied as given: INVISIBLE keeps the overlay's space in the layout, while
        // GONE does not.
        runOnUiThread(() -> mProgressIndicator.setVisibility(visibility));
    }

    /* Dialogs and messages */

    public void showSimpleDialog(String title, String message) {
        showSimpleDialog(title, message, null);
    }

    /**
     * @param onClosed run when the dialog closes, or null
     */
    public void showSimpleDialog(String title, String message, Runnable onClosed) {
        // The OK button needs no listener: tapping it dismisses the dialog, and the dismiss
        // listener then calls onClosed.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // This also runs when the dialog is dismissed by Back or an outside tap, not
                    // only by OK.
                    if (onClosed != null) {
                        onClosed.run();
                    }
                })
                .show());
    }

    public void showConfirmDialog(String title, String message, String ok, String cancel, ConfirmDialogDelegate delegate) {
        // delegate must be non-null, since both buttons and the dismissal call it; after onOk or
        // onCancel the dialog dismisses, so onClosed follows.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> delegate.onOk())
                .setNegativeButton(cancel, (dialog, which) -> delegate.onCancel())
                .setOnDismissListener(dialog -> delegate.onClosed())
                .show());
    }

    public void showMessage(String message) {
        // The toast is posted to the UI thread, so background continuations can call this.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void showWebView(Uri uri) {
        // ACTION_VIEW lets the system pick an app that can open the URI.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
