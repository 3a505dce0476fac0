/*
 * Base for services that read and write Parse entities as background Tasks, choosing per read
 * between Parse's cache-else-network policy and network-only by a time window kept in one shared
 * timestamp. Each read method compares the current time with the last network read plus the SDK's
 * access period; inside the window it reads via cache, otherwise it records the new time and
 * queries the network. Results pass through one of three normalisers that turn cancellation,
 * OBJECT_NOT_FOUND and CACHE_MISS into an empty value (null, empty list or zero) and pass other
 * failures on. Failures with any of a fixed set of codes sign the user out through
 * performErrorCode first. List reads page through results by advancing skip until a short page
 * arrives.
 */
package io.pridevo.sdk.services;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;
import com.parse.boltsinternal.TaskCompletionSource;

import io.pridevo.sdk.PrideVoSDK;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class DaoAwareService {
    private static final String TAG = DaoAwareService.class.getSimpleName();
    /**
     * Page size used when no limit is given, and also the size iterateAllQuery compares each page
     * against to decide whether another page follows.
     */
    private static final int QUERY_LIMIT = 100;

    /**
     * Milliseconds of the last read sent to the network; zero means none yet, so the first read
     * after construction or reset goes online. Shared by every read method of one instance.
     */
    private final AtomicLong atomicLastDbAccessTimestamp = new AtomicLong(0);

    protected DaoAwareService() {
    }

    /**
     * Set last DB access timestamp to zero, thus forcing an online DB access on
     * next get operation
     */
    public void resetLastDbAccessTimestamp() {
        atomicLastDbAccessTimestamp.set(0);
    }

    protected <ENTITY extends ParseObject> ParseQuery<ENTITY> queryCachedDatastore(ParseQuery<ENTITY> query) {
        // A miss in both cache and network surfaces as CACHE_MISS, which the normalisers below
        // treat as an empty result.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        return query;
    }

    protected <ENTITY extends ParseObject> ParseQuery<ENTITY> queryRemoteDatastore(ParseQuery<ENTITY> query) {
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        return query;
    }

    /**
     * Save or update entity
     */
    protected <ENTITY extends ParseObject> Task<ENTITY> saveOrUpdateEntity(final ENTITY entity) {
        // The save callback completes this source, so callers get a Task holding the same entity
        // object on success.
        final TaskCompletionSource<ENTITY> tcs = new TaskCompletionSource<>();

        entity.saveInBackground(e -> {
            if (e != null) {
                // Runs before the error is set, so a session-ending code signs out before any
                // continuation sees the failure.
                performErrorCode(e.getCode());
                tcs.setError(e);
                return;
            }

            tcs.setResult(entity);
        });

        return tcs.getTask();
    }

    /**
     * Delete entity
     */
    protected <ENTITY extends ParseObject> Task<ENTITY> deleteEntity(final ENTITY entity) {
        final TaskCompletionSource<ENTITY> tcs = new TaskCompletionSource<>();

        entity.deleteInBackground(e -> {
            if (e != null) {
                // Same order as in saveOrUpdateEntity: the sign-out check first, then the Task
                // fails with the original ParseException.
                performErrorCode(e.getCode());
                tcs.setError(e);
                return;
            }

            tcs.setResult(entity);
        });

        return tcs.getTask();
    }

    /**
     * Obtain entity count which matches a given query
     */
    protected <ENTITY extends ParseObject> Task<Integer> obtainCountByQuery(final ParseQuery<ENTITY> query) {
        final long current = System.currentTimeMillis();
        // Example: period 60000 and last network read at 1000; a call at 30000 gives 30000 < 61000
        // and uses the cache, a call at 70000 fails the test and goes online.
        if (current < atomicLastDbAccessTimestamp.get() + PrideVoSDK.getInstance().getDdbAccessPeriod()) {
            return queryCachedDatastore(query).countInBackground()
                    .continueWithTask(this::processCountResult);
        } else {
            // Stored before the request is issued, so reads during the next period use the cache
            // even if this network call fails.
            atomicLastDbAccessTimestamp.set(current);

            return queryRemoteDatastore(query).countInBackground()
                    .continueWithTask(this::processCountResult);
        }
    }

    /**
     * Obtain entity by an object ID
     */
    protected <ENTITY extends ParseObject> Task<ENTITY> obtainById(final String objectId,
                                                                   final Class<ENTITY> type) {
        // Blank or whitespace-only ids resolve to null without any query; a null id would throw
        // here instead.
        if (objectId.trim().isEmpty()) {
            return Task.forResult(null);
        }

        // A new query per call, so the cache policy set below does not carry over to other reads.
        final ParseQuery<ENTITY> query = ParseQuery.getQuery(type);

        final long current = System.currentTimeMillis();
        if (current < atomicLastDbAccessTimestamp.get() + PrideVoSDK.getInstance().getDdbAccessPeriod()) {
            return queryCachedDatastore(query).getInBackground(objectId)
                    .continueWithTask(this::processResult);
        } else {
            atomicLastDbAccessTimestamp.set(current);

            return queryRemoteDatastore(query).getInBackground(objectId)
                    .continueWithTask(this::processResult);
        }
    }

    /**
     * Obtain entity by a given query
     */
    protected <ENTITY extends ParseObject> Task<ENTITY> obtainByQuery(final ParseQuery<ENTITY> query) {
        final long current = System.currentTimeMillis();
        if (current < atomicLastDbAccessTimestamp.get() + PrideVoSDK.getInstance().getDdbAccessPeriod()) {
            // When nothing matches, getFirst fails with OBJECT_NOT_FOUND, which processResult
            // turns into a null result.
            return queryCachedDatastore(query).getFirstInBackground()
                    .continueWithTask(this::processResult);
        } else {
            atomicLastDbAccessTimestamp.set(current);

            return queryRemoteDatastore(query).getFirstInBackground()
                    .continueWithTask(this::processResult);
        }
    }

    protected <ENTITY extends ParseObject> Task<List<ENTITY>> obtainAllByQuery(final ParseQuery<ENTITY> query) {
        // Null skip and limit mean QUERY_LIMIT per page, starting from whatever skip the query
        // already has.
        return obtainAllByQuery(query, null, null);
    }

    /**
     * Obtain all entities matching a given Parse query
     */
    protected <ENTITY extends ParseObject> Task<List<ENTITY>> obtainAllByQuery(final ParseQuery<ENTITY> query,
                                                                               final Integer skip,
                                                                               final Integer limit) {
        final long current = System.currentTimeMillis();
        // Same window check as obtainCountByQuery; the policy chosen here stays on the query for
        // every later page fetched by iterateAllQuery.
        if (current < atomicLastDbAccessTimestamp.get() + PrideVoSDK.getInstance().getDdbAccessPeriod()) {
            return _retrieveAllByQuery(queryCachedDatastore(query), skip, limit);
        } else {
            atomicLastDbAccessTimestamp.set(current);

            return _retrieveAllByQuery(queryRemoteDatastore(query), skip, limit);
        }
    }

    /**
     * Method that actually fetches all pages
     */
    private <ENTITY extends ParseObject> Task<List<ENTITY>> _retrieveAllByQuery(final ParseQuery<ENTITY> query,
                                                                                final Integer skip,
                                                                                final Integer limit) {
        // This changes the caller's query object, as does setSkip below.
        query.setLimit(limit != null ? limit : QUERY_LIMIT);
        if (skip != null) {
            query.setSkip(skip);
        }

        // Collects every page; passed to iterateAllQuery as the aggregator.
        final List<ENTITY> results = new ArrayList<>();
        final TaskCompletionSource<List<ENTITY>> tcs = new TaskCompletionSource<>();
        query.findInBackground().continueWithTask(DaoAwareService.this::processAllResult)
                .continueWith(task -> {
                    // A cancelled task resolves with the list gathered so far, which is still
                    // empty here, instead of an error.
                    if (task.isCancelled()) {
                        tcs.setResult(results);
                        return null;
                    } else if (task.isFaulted()) {
                        tcs.setError(task.getError());
                        return null;
                    }

                    // Completion of tcs moves into this callback, which runs after the last page
                    // or the first failed page.
                    iterateAllQuery(results, task.getResult(), query, (allResults, e) -> {
                        if (e != null) {
                            tcs.setError(e);
                        } else {
                            tcs.setResult(allResults);
                        }
                    });
                    return null;
                });
        return tcs.getTask();
    }

    /**
     * Normalises a single-entity read: cancellation, not-found and cache-miss give null, other
     * failures stay failures, success passes the entity through.
     */
    protected <ENTITY extends ParseObject> Task<ENTITY> processResult(final Task<ENTITY> task) {
        return task.continueWithTask(t -> {
            if (t.isCancelled()) {
                return Task.forResult(null);
            } else if (t.isFaulted()) {
                final Exception e = t.getError();
                if (e instanceof ParseException) {
                    final int code = ((ParseException) e).getCode();
                    switch (code) {
                        case ParseException.OBJECT_NOT_FOUND:
                            // NOTE: this case is not an error - there is just no object in local DDB
                        case ParseException.CACHE_MISS:
                            // NOTE: this case is not an error - there are no online DDBs reachable
                            // and local copy is empty
                            return Task.forResult(null);
                        // Any other Parse code is checked for sign-out, then the error is returned
                        // unchanged; non-Parse exceptions skip the check.
                        default:
                            performErrorCode(code);
                            break;
                    }
                }
                return Task.forError(e);
            }

            return Task.forResult(task.getResult());
        });
    }

    /**
     * Same mapping as processResult but for lists; it uses continueWith, so a failure is rethrown
     * and Bolts records it as the faulted result.
     */
    private <ENTITY extends ParseObject> Task<List<ENTITY>> processAllResult(final Task<List<ENTITY>> task) {
        return task.continueWith(t -> {
            if (t.isCancelled()) {
                return new ArrayList<ENTITY>();
            } else if (t.isFaulted()) {
                final Exception e = t.getError();
                if (e instanceof ParseException) {
                    final int code = ((ParseException) e).getCode();
                    switch (code) {
                        case ParseException.OBJECT_NOT_FOUND:
                            // NOTE: this case is not an error - there is just no object in local DDB
                        case ParseException.CACHE_MISS:
                            // NOTE: this case is not an error - there are no online DDBs reachable
                            // and local copy is empty
                            return new ArrayList<ENTITY>();
                        default:
                            performErrorCode(code);
                            break;
                    }
                }
                throw e;
            }

            final List<ENTITY> list = t.getResult();
            // A null list becomes empty so iterateAllQuery can safely call addAll and size on it.
            return list == null ? new ArrayList<>() : list;
        });
    }

    /**
     * Count variant: cancellation, not-found and cache-miss all yield 0, so callers cannot tell an
     * empty match from an unreachable source.
     */
    private Task<Integer> processCountResult(final Task<Integer> task) {
        return task.continueWithTask(t -> {
            if (t.isCancelled()) {
                return Task.forResult(0);
            } else if (t.isFaulted()) {
                final Exception e = t.getError();
                if (e instanceof ParseException) {
                    final int code = ((ParseException) e).getCode();
                    switch (code) {
                        case ParseException.OBJECT_NOT_FOUND:
                            // NOTE: this case is not an error - there is just no object in local DDB
                        case ParseException.CACHE_MISS:
                            // NOTE: this case is not an error - there are no online DDBs reachable
                            // and local copy is empty
                            return Task.forResult(0);
                        default:
                            performErrorCode(code);
                            break;
                    }
                }
                throw e;
            }

            return Task.forResult(t.getResult());
        });
    }

    private <ENTITY extends ParseObject> void iterateAllQuery(final List<ENTITY> aggregator,
                                                              final List<ENTITY> results,
                                                              final ParseQuery<ENTITY> query,
                                                              final FindCallback<ENTITY> callback) {
        aggregator.addAll(results);
        // Example with skip set to 0: pages of 100, 100 and 37 make three fetches with skip 0, 100
        // and 200, and the callback gets 237 entities. A last page of exactly 100 causes one more
        // fetch that returns an empty page.
        if (results.size() < QUERY_LIMIT) {
            callback.done(aggregator, null);
        } else {
            // The next page starts after the page just read.
            query.setSkip(query.getSkip() + results.size());

            // Every later page reuses this same query and its cache policy, so all pages of one
            // call come from the source chosen in obtainAllByQuery.
            query.findInBackground().continueWithTask(DaoAwareService.this::processAllResult)
                    .continueWith(task -> {
                        if (task.isCancelled()) {
                            callback.done(aggregator, null);
                            return null;
                        } else if (task.isFaulted()) {
                            final Exception e = task.getError();
                            if (e instanceof ParseException) {
                                // The callback still gets the aggregator, but _retrieveAllByQuery
                                // then sets an error on its Task, so the partial entities are not
                                // returned.
                                callback.done(aggregator, (ParseException) e);
                            } else {
                                // Non-Parse exceptions are wrapped because the FindCallback
                                // signature only carries a ParseException.
                                callback.done(aggregator, new ParseException(e));
                            }

                            return null;
                        }

                        // Recurses with the new page; the aggregator, query and callback are
                        // shared by every level.
                        iterateAllQuery(aggregator, task.getResult(), query, callback);

                        return null;
                    });
        }
    }

    private void performErrorCode(final int code) {
        // Rebuilt on each call; membership is the only test applied to the code.
        final Set<Integer> errorsToLogout = new HashSet<>();

        // Parse error codes that invalidate the current session
        errorsToLogout.add(ParseException.INVALID_SESSION_TOKEN);
        errorsToLogout.add(ParseException.SESSION_MISSING);
        // Raw numeric codes are matched exactly like the named constants.
        errorsToLogout.add(251);
        errorsToLogout.add(119);
        errorsToLogout.add(ParseException.EXCEEDED_QUOTA);
        errorsToLogout.add(155);

        if (errorsToLogout.contains(code)) {
            // Only signs out; the caller's Task still fails with the original error.
            AuthService.getInstance().signOut();
        }
    }
}
