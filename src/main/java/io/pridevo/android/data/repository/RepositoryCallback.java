/*
 * Receives the outcome of an asynchronous repository operation, success or error, as a single
 * Result.
 */
package io.pridevo.android.data.repository;

import io.pridevo.android.data.Result;

public interface RepositoryCallback<T> {
    void onComplete(Result<T> result);
}
