// Stand-in for the Parse Android SDK (com.parse.Parse): initialize() starts the in-process backend
// (LocalBackend) from the data file named by the system property "parse.data".
package com.parse;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;

public class Parse {
    public static final int LOG_LEVEL_DEBUG = Log.DEBUG;

    private static int logLevel = Log.ERROR;

    public static final class Configuration {
        final String applicationId;
        final String clientKey;
        final String server;

        private Configuration(Builder builder) {
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static final class Builder {
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Builder clientBuilder(OkHttpClient.Builder clientBuilder) {
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }

    /**
     * Loads the backend afresh from its data file; the signed-in user and the query cache are
     * dropped.
     */
    public static void initialize(Configuration configuration) {
        if (configuration.applicationId == null || configuration.server == null) {
            throw new IllegalArgumentException("applicationId and server are required.");
        }
        ParseUser.setCurrentUser(null);
        ParseQuery.clearAllCachedResults();
        LocalBackend.start();
        log(Log.DEBUG, "Initialized " + configuration.applicationId + " at " + configuration.server
                + " (in-process backend: " + LocalBackend.get().dataFile + ")");
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static void log(int level, String message) {
        if (level >= logLevel) {
            Log.println(level, "com.parse", message);
        }
    }
}
