// Stand-in for the Parse Android SDK (com.parse.ParseCloud): runs the in-process backend's cloud
// functions (getSignedUrlToDownloadByKey, requestPasswordReset).
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.Map;

public class ParseCloud {
    private ParseCloud() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Task<T> callFunctionInBackground(String name, Map<String, ?> params) {
        final String token = ParseUser.getCurrentSessionToken();
        return Task.callInBackground(() -> (T) LocalBackend.get().callFunction(name, params, token));
    }
}
