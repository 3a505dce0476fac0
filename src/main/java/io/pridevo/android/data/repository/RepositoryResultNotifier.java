/*
 * Posts a Result to a Handler, so the callback runs on that Handler's thread rather than on the
 * thread that produced it.
 */
package io.pridevo.android.data.repository;

import android.os.Handler;

import io.pridevo.android.data.Result;

class RepositoryResultNotifier<T> {

    private final Handler mHandler;

    RepositoryResultNotifier(Handler handler) {
        mHandler = handler;
    }

    void notifyResult(
            final Result<T> result,
            final RepositoryCallback<T> callback) {

        mHandler.post(() -> {
            callback.onComplete(result);
        });
    }

}
