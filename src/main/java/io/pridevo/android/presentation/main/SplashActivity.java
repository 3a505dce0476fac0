/*
 * Launch screen that shows a progress indicator and an optional powered-by view while the base
 * activity handles sign-in, then opens the main screen one second after sign-in completes. When
 * started from a push message whose extras carry a message-id key, it makes one background HTTP
 * GET to a fixed URL and only logs the response code or the failure. The overrides at the end
 * supply fixed settings to the base activity.
 */
package io.pridevo.android.presentation.main;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.parse.boltsinternal.Task;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.presentation.BaseActivity;

import java.net.HttpURLConnection;
import java.net.URL;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    private View mPoweredByContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();

        // Without extras there is nothing to inspect, so no tracking request is made.
        if (extras != null) {
            String fcmMessageId = null;
            for (String key : extras.keySet()) {
                if ("google.message_id".equals(key)) {
                    // Only the presence of the key matters here; the variable holds the key name
                    // rather than its value and acts as a found flag.
                    fcmMessageId = key;

                    break;
                }
            }

            if (fcmMessageId != null) {
                // The request runs on a background task, and a failure is only logged, so the
                // splash flow is never held up by it.
                trackPushMessage().continueWith(task -> {
                    if (task.isFaulted()) {
                        Log.e(TAG, "Unable to track push message due error", task.getError());
                    }

                    return null;
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPoweredByContainer = findViewById(R.id.poweredByContainer);
        // INVISIBLE rather than GONE keeps the container's layout space when it is hidden.
        mPoweredByContainer.setVisibility(((MyApplication)getApplication()).isShowPoweredBy() ? View.VISIBLE : View.INVISIBLE);

        showProgressIndicator();
    }

    @Override
    protected void onStop() {
        hideProgressIndicator(View.INVISIBLE);

        super.onStop();
    }

    /**
     * After the base sign-in handling, gotoMain is posted to the app's main handler to run one
     * second later.
     */
    @Override
    protected void onPostSignIn() {
        super.onPostSignIn();

        ((MyApplication)getApplication()).getMainHandler().postDelayed(this::gotoMain, 1000L);
    }

    private Task<Void> trackPushMessage() {
        return Task.callInBackground(() -> {
            HttpURLConnection conn = null;

            try {
                // The static call sets the default for connections created afterwards in the
                // process; the instance call below turns redirects back on for this one
                // connection.
                HttpURLConnection.setFollowRedirects(false);

                final URL url = new URL("https://app.shop.example/?utm_source=ShopApp&utm_medium=referral&utm_campaign=ShopApp_DinsdagDeal&utm_channel=android");

                conn = (HttpURLConnection)url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                // getResponseCode waits for the reply; the code is only logged, and any
                // IOException fails the returned task.
                final int responseCode = conn.getResponseCode();

                Log.d(TAG, String.format("trackPushMessage response: [%d]", responseCode));
            }
            finally {
                // conn stays null if building the URL or opening the connection throws, hence the
                // check before disconnecting.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        });
    }

    @Override
    protected boolean isVerifyIfAuthorized() {
        return true;
    }

    @Override
    protected boolean isProgressIndicatorAvailableOnVerifyAuthorizationStep() {
        return false;
    }

    @Override
    protected long postDelayedMillisToSignOut() {
        return 1000L;
    }

    @Override
    protected int contentViewResId() {
        return R.layout.activity_splash;
    }
}
