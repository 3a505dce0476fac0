/*
 * Process-wide SDK entry point: a Builder collects options, initialize builds the shared instance,
 * and getInstance hands it out, throwing until initialize has run. Construction registers the
 * Parse entity subclasses, reads Parse credentials from the app's manifest metadata, adds version
 * headers to every HTTP request, and initializes Parse and the live-query client. The instance
 * then observes the process lifecycle: on foreground it registers for EventBus events, runs a root
 * check, connects live query and subscribes the catalog; on background it unregisters and flushes
 * the download cache. Sign-in and sign-out events, received only while registered, resubscribe the
 * catalog or unsubscribe it and reset the services' database-access timestamps.
 */
package io.pridevo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.livequery.ParseLiveQueryClient;

import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.AppListItemEntity;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.CompanyEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.domain.MaterialEntity;
import io.pridevo.sdk.domain.SceneEntity;
import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.eventbus.SignInEvent;
import io.pridevo.sdk.eventbus.SignOutEvent;
import io.pridevo.sdk.services.AnchorObjectService;
import io.pridevo.sdk.services.AppListItemService;
import io.pridevo.sdk.services.AuthService;
import io.pridevo.sdk.services.CatalogService;
import io.pridevo.sdk.services.CompanyService;
import io.pridevo.sdk.services.ComponentService;
import io.pridevo.sdk.services.DaoAwareService;
import io.pridevo.sdk.services.DownloadingService;
import io.pridevo.sdk.services.MaterialService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrideVoSDK implements LifecycleObserver {
    private static final String TAG = PrideVoSDK.class.getSimpleName();

    public enum SdkVariant { B2B, B2C }

    /**
     * Collects options with defaults; each setter returns the builder for chaining, and build
     * hands it to the private constructor.
     */
    public static class Builder {
        private final Context context;

        private boolean testEnvironment = false;
        private SdkVariant sdkVariant = SdkVariant.B2B;
        private String companyAuthToken = "";
        private boolean debugLogging = false;
        private boolean debug3d = false;
        private boolean lightEstimateEnabled = true;
        private long dbAccessPeriod = 0;
        /**
         * Default of 400 MiB: 400 × 1024 × 1024 = 419,430,400 bytes.
         */
        private long lowMemoryThresholdInBytes = 400L * 1024L * 1024L;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder testEnvironment(boolean testEnvironment) {
            this.testEnvironment = testEnvironment;

            return this;
        }

        public Builder sdkVariant(SdkVariant sdkVariant) {
            this.sdkVariant = sdkVariant;

            return this;
        }

        public Builder companyAuthToken(String companyAuthToken) {
            // Null becomes an empty string and surrounding whitespace is trimmed, so a token of "
            // abc " is stored as "abc".
            this.companyAuthToken = companyAuthToken != null ? companyAuthToken.trim() : "";

            return this;
        }

        public Builder debugLogging(boolean debugLogging) {
            this.debugLogging = debugLogging;

            return this;
        }

        public Builder debug3d(boolean debug3d) {
            this.debug3d = debug3d;

            return this;
        }

        public Builder lightEstimateEnabled(boolean lightEstimateEnabled) {
            this.lightEstimateEnabled = lightEstimateEnabled;

            return this;
        }

        public Builder dbAccessPeriod(long dbAccessPeriod) {
            this.dbAccessPeriod = dbAccessPeriod;

            return this;
        }

        public Builder lowMemoryThresholdInBytes(long lowMemoryThresholdInBytes) {
            this.lowMemoryThresholdInBytes = lowMemoryThresholdInBytes;

            return this;
        }

        public PrideVoSDK build() {
            return new PrideVoSDK(this);
        }
    }

    /**
     * Set only by initialize, which replaces it with a fresh instance on each call.
     */
    private static PrideVoSDK instance;

    public static PrideVoSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException(TAG + " has not been initialized.");
        }

        return instance;
    }


    private final String androidId;

    private final SdkVariant sdkVariant;
    private final String companyAuthToken;
    private final boolean debugLogging;
    private final boolean debug3d;
    private final boolean lightEstimateEnabled;
    private final long dbAccessPeriod;
    private final long lowMemoryThresholdInBytes;
    private final ParseLiveQueryClient parseLiveQueryClient;

    private PrideVoSDK(Builder builder) {
        final Context context = builder.context;

        // Read once here and used later by the root check in onAppForegrounded.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        sdkVariant = builder.sdkVariant;
        companyAuthToken = builder.companyAuthToken;
        debugLogging = builder.debugLogging;
        debug3d = builder.debug3d;
        lightEstimateEnabled = builder.lightEstimateEnabled;
        dbAccessPeriod = builder.dbAccessPeriod;
        lowMemoryThresholdInBytes = builder.lowMemoryThresholdInBytes;

        // Parse expects ParseObject subclasses to be registered before Parse.initialize runs
        // further down.
        ParseObject.registerSubclass(UserEntity.class);
        ParseObject.registerSubclass(CompanyEntity.class);
        ParseObject.registerSubclass(CatalogEntity.class);
        ParseObject.registerSubclass(ComponentEntity.class);
        ParseObject.registerSubclass(AnchorObjectEntity.class);
        ParseObject.registerSubclass(MaterialEntity.class);
        ParseObject.registerSubclass(SceneEntity.class);
        ParseObject.registerSubclass(AppListItemEntity.class);

        String applicationId;
        String clientKey;
        String server;
        try {
            final Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // Keys are prefixed by environment, for example test.applicationId or
            // prod.applicationId, and a missing key yields an empty string.
            applicationId = metaData.getString((builder.testEnvironment ? "test." : "prod.") + "applicationId", "");
            if (applicationId.isEmpty()) {
                throw new RuntimeException("Unable to initialize PrideVoSDK due applicationId is blank.");
            }

            clientKey = metaData.getString((builder.testEnvironment ? "test." : "prod.") + "clientKey", "");
            if (clientKey.isEmpty()) {
                throw new RuntimeException("Unable to initialize PrideVoSDK due clientKey is blank.");
            }

            server = metaData.getString((builder.testEnvironment ? "test." : "prod.") + "server", "");
            if (server.isEmpty()) {
                throw new RuntimeException("Unable to initialize PrideVoSDK due server is blank.");
            }
        }
        catch (Exception e) {
            // This catch also receives the blank-value exceptions above and a failure from a null
            // metadata bundle, so every one of them surfaces as this single message with no cause
            // attached.
            throw new RuntimeException("Unable to initialize PrideVoSDK due incorrect SDK build.");
        }

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Each request is copied with both headers set, replacing any existing values of
                // the same name, and keeps its original method and body.
                final Request original = chain.request();
                final Request.Builder builder = original.newBuilder()
                        .header("x-user-agent-platform", "ANDROID_SDK")
                        .header("x-user-agent-version", getVersionName())
                        .method(original.method(), original.body());

                final Request request = builder.build();

                return chain.proceed(request);
            }
        });

        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(applicationId)
                .clientKey(clientKey)
                .server("https://" + server)
                .clientBuilder(httpClientBuilder)
        .build());

        // Integer.MAX_VALUE lies above every Parse log level, so with debugLogging off Parse logs
        // nothing.
        Parse.setLogLevel(debugLogging ? Parse.LOG_LEVEL_DEBUG : Integer.MAX_VALUE);

        // Created once per instance and reused on every foreground start through connectIfNeeded.
        parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();

        DownloadingService.initialize(context, true);
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the app's first activity starts; registering with
     * EventBus first means sign-in and sign-out events reach this instance from here until
     * ON_STOP.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        EventBus.getDefault().register(this);

        // A rooted result clears caches and the session and then throws, so live query and the
        // catalog subscription are not started.
        if (Utils.isRooted(androidId)) {
            missionImpossible("MISSION IMPOSSIBLE - your device is jail broken :(");

            return;
        }

        parseLiveQueryClient.connectIfNeeded();

        CatalogService.getInstance().subscribeIfNeeded();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // Pairs with the registration in onAppForegrounded, so events are only handled while the
        // app is in the foreground.
        EventBus.getDefault().unregister(this);

        DownloadingService.getInstance().flushCache();
    }

    /**
     * Cached downloads, Parse's cached query results and the signed-in session are all cleared
     * before the throw, so that state is gone even though the exception ends the caller; a null
     * message falls back to a generic one.
     */
    private void missionImpossible(String errorMessage) {
        DownloadingService.getInstance().cleanCache();

        ParseQuery.clearAllCachedResults();

        AuthService.getInstance().signOut();

        throw new RuntimeException(errorMessage == null ? "MISSION IMPOSSIBLE - critical state :(" : errorMessage);
    }

    /**
     * BACKGROUND mode calls this on a background thread when the event is posted from the main
     * thread, and on the posting thread otherwise.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventSignOut(SignOutEvent e) {
        // The catalog's live subscription is dropped first, then each of the seven listed services
        // has its last database-access timestamp reset.
        CatalogService.getInstance().unsubscribe();

        for (DaoAwareService s : new DaoAwareService[] {
                AuthService.getInstance(),
                CompanyService.getInstance(),
                CatalogService.getInstance(),
                ComponentService.getInstance(),
                AnchorObjectService.getInstance(),
                MaterialService.getInstance(),
                AppListItemService.getInstance()}) {
            s.resetLastDbAccessTimestamp();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventSignIn(SignInEvent e) {
        CatalogService.getInstance().subscribeIfNeeded();
    }

    public boolean isB2C() {
        return sdkVariant == SdkVariant.B2C;
    }

    public boolean isB2B() {
        return sdkVariant == SdkVariant.B2B;
    }

    public String getCompanyAuthToken() {
        return companyAuthToken;
    }

    public boolean isDebug3d() {
        return debug3d;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public boolean isLightEstimateEnabled() {
        return lightEstimateEnabled;
    }

    public long getDdbAccessPeriod() {
        return dbAccessPeriod;
    }

    public long getLowMemoryThresholdInBytes() {
        return lowMemoryThresholdInBytes;
    }

    public ParseLiveQueryClient getParseLiveQueryClient() {
        return parseLiveQueryClient;
    }


    /**
     * May be called more than once; each call builds a new instance, reading the metadata and
     * initializing Parse again.
     */
    public static void initialize(Builder builder) {
        if (instance != null) {
            // The old instance is detached first so only the newest instance receives lifecycle
            // and EventBus events.
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance);
            EventBus.getDefault().unregister(instance);
        }

        instance = builder.build();

        // A lifecycle observer added while the process is already started is brought up to the
        // current state, so onAppForegrounded can run right away here.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);

        Log.d(TAG, String.format("%s v%s has been initialized", TAG, instance.getVersionName()));
    }

    /**
     * Fixed string sent in the x-user-agent-version header and written to the initialization log.
     */
    public String getVersionName() {
        return "1.4.2";
    }
}
