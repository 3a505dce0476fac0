/*
 * Builds the process-wide state at start. onCreate sets the release flag in Utils from the
 * debuggable flag, opens the private preferences file, reads the manifest meta-data, initializes
 * PrideVoSDK in its B2C variant and creates the PiggyRepository that screens reach through the
 * getters. The same preferences instance holds the installation id and the subscribed test topic
 * here, and is also handed to the repository. onCreate must run before any getter, since every
 * field is null or false until then.
 */
package io.pridevo.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.pridevo.android.data.repository.PiggyRepository;
import io.pridevo.sdk.PrideVoSDK;

import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The application: it initializes the SDK from the manifest's meta-data and holds what the screens
 * share.
 */
public class MyApplication extends Application {

    /**
     * Preference keys; both live in the one file opened in onCreate.
     */
    private static final String PREF_UDID = "udid";
    private static final String PREF_FCM_SUBSCRIBED_TOPIC_TEST = "fcmSubscribedTopicTest";

    private Handler mMainHandler;
    private SharedPreferences mSharedPrefs;
    private PiggyRepository mPiggyRepository;
    private boolean mShowPoweredBy;

    @Override
    public void onCreate() {
        super.onCreate();

        // A clear FLAG_DEBUGGABLE means a release build, so error dialogs on the screens show a
        // generic text instead of the exception message.
        Utils.setRelease((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);

        mMainHandler = new Handler(Looper.getMainLooper());
        // The file is named after the package plus "_preferences"; the repository receives this
        // same instance.
        mSharedPrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        final Bundle metaData;
        try {
            // GET_META_DATA is needed for metaData to be filled in; the lookup is for the app's
            // own package, and its checked exception is only rethrown unchecked.
            metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // An absent key defaults to true, so the powered-by mark shows unless the manifest turns
        // it off.
        mShowPoweredBy = metaData.getBoolean("showPoweredBy", true);

        PrideVoSDK.initialize(new PrideVoSDK.Builder(this)
                .testEnvironment(metaData.getBoolean("testEnvironment", false))
                .sdkVariant(PrideVoSDK.SdkVariant.B2C)
                .companyAuthToken(metaData.getString("companyAuthToken")));

        // getUdid runs here, so on the first start the installation id is created and stored
        // before the repository gets it; a missing client id or secret becomes "", and the
        // repository gets its own single-thread executor.
        mPiggyRepository = new PiggyRepository(
                metaData.getString("piggyClientId", ""),
                metaData.getString("piggyClientSecret", ""),
                getUdid(),
                this,
                mSharedPrefs,
                Executors.newSingleThreadExecutor());
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public PiggyRepository getPiggyRepository() {
        return mPiggyRepository;
    }

    public boolean isShowPoweredBy() {
        return mShowPoweredBy;
    }

    /**
     * "" when no test topic is subscribed.
     */
    public String getFcmSubscribedTopicTest() {
        return mSharedPrefs.getString(PREF_FCM_SUBSCRIBED_TOPIC_TEST, "");
    }

    public void setFcmSubscribedTopicTest(String topic) {
        mSharedPrefs.edit().putString(PREF_FCM_SUBSCRIBED_TOPIC_TEST, topic).apply();
    }

    /**
     * This installation's id: created on the first start, then kept in the preferences.
     */
    private String getUdid() {
        // An empty stored value counts as absent: on the first start the default "" leads to a
        // random UUID, saved with apply, and later starts return the saved one.
        String udid = mSharedPrefs.getString(PREF_UDID, "");
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            mSharedPrefs.edit().putString(PREF_UDID, udid).apply();
        }
        return udid;
    }
}
