// Stand-in for the Parse Android SDK's task library (com.parse.boltsinternal): the continuation type.
package com.parse.boltsinternal;

public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
