/*
 * Settings screen with one switch that subscribes the device to, or unsubscribes it from, a
 * per-company Firebase Cloud Messaging test topic. The switch's starting state comes from the
 * topic name stored in the application object, where non-empty means subscribed, and each finished
 * subscription change writes that stored name back. The company id used to build the topic is
 * reloaded from the current user on every resume, and until it is known, switch changes are
 * ignored.
 */
package io.pridevo.android.presentation.settings;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import io.pridevo.android.MyApplication;
import io.pridevo.android.R;
import io.pridevo.android.Utils;
import io.pridevo.android.presentation.ToolbarAwareBaseActivity;
import io.pridevo.sdk.domain.CompanyEntity;
import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.services.AuthService;

public class SettingsActivity extends ToolbarAwareBaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private SwitchCompat mTestPushMessagesSwitch;

    /**
     * Empty while loadData() has found no company; toggles then are ignored.
     */
    private String mCompanyId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication)getApplication();

        mTestPushMessagesSwitch = findViewById(R.id.testPushMessagesSwitch);

        // The checked state is restored before the listener is attached, so restoring it does not
        // trigger a subscribe or unsubscribe.
        mTestPushMessagesSwitch.setChecked(!app.getFcmSubscribedTopicTest().isEmpty());
        mTestPushMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The switch still shows the new position in this case even though no request is sent.
            if (mCompanyId.isEmpty()) {
                return;
            }

            if (isChecked) {
                // For a company id of abc this yields company-abc-test.
                final String topic = "company-" + mCompanyId + "-test";

                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "FCM: Unable to subscribe on '" + topic + "' topic due error", task.getException());

                        // A failed subscribe stores an empty name, which the switch reads as
                        // unsubscribed the next time the screen is created.
                        app.setFcmSubscribedTopicTest("");

                        return;
                    }

                    Log.d(TAG, "FCM: Subscribed on '" + topic + "' topic.");

                    app.setFcmSubscribedTopicTest(topic);
                });
            }
            else {
                // Unsubscribing uses the stored name instead of rebuilding it, so it targets
                // whichever topic was last subscribed.
                final String topic = app.getFcmSubscribedTopicTest();

                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "FCM: Unable to unsubscribe from '" + topic + "' topic due error", task.getException());
                    }
                    else {
                        Log.d(TAG, "FCM: Unsubscribed from '" + topic + "' topic.");
                    }

                    // The stored name is cleared whether or not unsubscribing succeeded.
                    app.setFcmSubscribedTopicTest("");
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on each resume picks up a changed user or company.
        loadData();
    }

    private void loadData() {
        showProgressIndicator();

        AuthService.getInstance().currentUser().continueWith(task -> {
            // Hiding the indicator before any branch means cancel, error and success all remove
            // it.
            hideProgressIndicator();

            if (task.isCancelled()) {
                showSimpleDialog(getString(R.string.warning), getString(R.string.invocation_canceled));

                return null;
            }

            if (task.isFaulted()) {
                final Exception e = task.getError();

                // Release builds show a generic message instead of the exception text.
                showSimpleDialog(getString(R.string.error), Utils.isRelease() ? getString(R.string.error_something_goes_wrong) : e.getMessage());

                Log.e(TAG, "Unable to get current user due error", e);

                return null;
            }

            // A user without a company, or none, leaves no earlier company's id behind.
            mCompanyId = "";
            final UserEntity user = task.getResult();
            if (user != null) {
                final CompanyEntity company = user.getCompany();
                if (company != null) {
                    mCompanyId = company.getObjectId();
                }
            }

            return null;
        });
    }

    @Override
    protected int contentViewResId() {
        return R.layout.activity_settings;
    }
}
