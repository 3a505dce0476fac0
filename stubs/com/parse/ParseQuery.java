// Stand-in for the Parse Android SDK (com.parse.ParseQuery): builds a REST "where" constraint that
// the in-process LocalBackend evaluates on its data; results may be kept in a query-result cache.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseQuery<T extends ParseObject> {
    /**
     * Parse's CachePolicy also has IGNORE_CACHE, CACHE_ONLY, NETWORK_ELSE_CACHE and
     * CACHE_THEN_NETWORK, and IGNORE_CACHE is its default. In this stub, a null policy takes the
     * part of IGNORE_CACHE.
     */
    public enum CachePolicy {
        NETWORK_ONLY,
        CACHE_ELSE_NETWORK
    }

    // Query (with session) → the backend's answer in JSON.
    private static final Map<String, String> resultCache = new ConcurrentHashMap<>();

    private final String className;
    private final JSONObject where = new JSONObject();
    private final JSONArray include = new JSONArray();
    private final JSONArray order = new JSONArray();
    private JSONArray keys;
    private int limit = -1;
    private int skip = 0;
    private CachePolicy cachePolicy;

    ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(Class<T> subclass) {
        return new ParseQuery<>(ParseObject.getClassName(subclass));
    }

    public static void clearAllCachedResults() {
        resultCache.clear();
    }

    String getClassName() {
        return className;
    }

    JSONObject getWhere() {
        return where;
    }

    /**
     * Each call replaces the key's whole condition. Parse instead merges operator conditions such
     * as $in and $exists on one key into a single constraint, so there both are kept.
     */
    private ParseQuery<T> where(String key, Object condition) {
        try {
            where.put(key, condition);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        return where(key, ParseCodec.encode(value, false));
    }

    public ParseQuery<T> whereContainedIn(String key, Collection<?> values) {
        try {
            return where(key, new JSONObject().put("$in", ParseCodec.encode(new ArrayList<>(values), false)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ParseQuery<T> whereDoesNotExist(String key) {
        try {
            return where(key, new JSONObject().put("$exists", false));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    ParseQuery<T> whereRelatedTo(ParseObject parent, String key) {
        try {
            return where("$relatedTo", new JSONObject().put("object", ParseCodec.encode(parent, false)).put("key", key));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ParseQuery<T> include(String key) {
        include.put(key);
        return this;
    }

    public ParseQuery<T> orderByAscending(String key) {
        // This stub appends the key, so two calls sort by both keys in call order, unlike Parse,
        // where orderByAscending replaces any earlier sort key.
        order.put(key);
        return this;
    }

    public ParseQuery<T> selectKeys(Collection<String> keys) {
        this.keys = new JSONArray(keys);
        return this;
    }

    public ParseQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ParseQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public ParseQuery<T> setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
        return this;
    }

    private JSONObject request(int limit, boolean count) {
        try {
            JSONObject request = new JSONObject()
                    .put("className", className)
                    .put("where", new JSONObject(where.toString()))
                    .put("include", new JSONArray(include.toString()))
                    .put("order", new JSONArray(order.toString()))
                    .put("limit", count ? 0 : limit)
                    .put("skip", skip)
                    .put("count", count);
            if (keys != null) {
                request.put("keys", keys);
            }
            return request;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the backend, or first the cache under CACHE_ELSE_NETWORK; any policy saves the
     * answer to the cache.
     */
    private Task<JSONObject> run(JSONObject request) {
        final CachePolicy policy = cachePolicy;
        final String token = ParseUser.getCurrentSessionToken();
        final String cacheKey = request + "|" + token;
        return Task.callInBackground(() -> {
            if (policy == CachePolicy.CACHE_ELSE_NETWORK) {
                String cached = resultCache.get(cacheKey);
                if (cached != null) {
                    return new JSONObject(cached);
                }
            }
            JSONObject answer = LocalBackend.get().query(request, token);
            if (policy != null) {
                resultCache.put(cacheKey, answer.toString());
            }
            return answer;
        });
    }

    @SuppressWarnings("unchecked")
    private List<T> toObjects(JSONObject answer) {
        JSONArray results = answer.optJSONArray("results");
        List<T> list = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            list.add((T) ParseObject.fromJson(className, results.optJSONObject(i), keys == null));
        }
        return list;
    }

    public Task<List<T>> findInBackground() {
        return run(request(limit, false)).onSuccessTask(task -> Task.forResult(toObjects(task.getResult())));
    }

    public Task<Integer> countInBackground() {
        return run(request(0, true)).onSuccessTask(task -> Task.forResult(task.getResult().getInt("count")));
    }

    public Task<T> getFirstInBackground() {
        return run(request(1, false)).onSuccessTask(task -> {
            List<T> list = toObjects(task.getResult());
            if (list.isEmpty()) {
                return Task.forError(new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query"));
            }
            return Task.forResult(list.get(0));
        });
    }

    public Task<T> getInBackground(String objectId) {
        where("objectId", objectId);
        return getFirstInBackground();
    }
}
