// Stand-in for the Parse Android SDK (com.parse.ParseObject): a keyed record of a backend class,
// saved to, deleted from and fetched out of the in-process LocalBackend; Parcelable for Intents.
package com.parse;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.boltsinternal.Task;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseObject implements Parcelable {
    private static final Map<String, Class<? extends ParseObject>> subclasses = new ConcurrentHashMap<>();

    static {
        subclasses.put("_User", ParseUser.class);
        subclasses.put("_Role", ParseRole.class);
    }

    private final String className;
    private String objectId;
    // True when every key is known: a new object, or one fetched in full.
    private boolean complete;
    private final Map<String, Object> data = new HashMap<>();
    private final Set<String> dirtyKeys = new HashSet<>();

    protected ParseObject() {
        this.className = getClassName(getClass());
        this.complete = true;
    }

    public ParseObject(String className) {
        this.className = className;
        this.complete = true;
    }

    static String getClassName(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            ParseClassName name = c.getAnnotation(ParseClassName.class);
            if (name != null) {
                return name.value();
            }
        }
        throw new IllegalArgumentException("No @ParseClassName on " + type.getName());
    }

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        subclasses.put(getClassName(subclass), subclass);
    }

    static ParseObject create(String className) {
        Class<? extends ParseObject> type = subclasses.get(className);
        if (type == null) {
            return new ParseObject(className);
        }
        try {
            Constructor<? extends ParseObject> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + type.getName(), e);
        }
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = create(className);
        object.objectId = objectId;
        object.complete = false;
        return object;
    }

    /**
     * Builds an object of the registered subclass from its REST JSON form.
     */
    static ParseObject fromJson(String className, JSONObject json, boolean complete) {
        ParseObject object = create(className);
        object.objectId = json.optString("objectId", null);
        object.complete = complete;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!LocalBackend.RESERVED_KEYS.contains(key)) {
                object.data.put(key, ParseCodec.decode(json.opt(key), object, key));
            }
        }
        if (object instanceof ParseUser) {
            ((ParseUser) object).setSessionToken(json.optString("sessionToken", null));
        }
        return object;
    }

    JSONObject toJson(boolean full) {
        JSONObject json = new JSONObject();
        try {
            json.put("className", className);
            if (objectId != null) {
                json.put("objectId", objectId);
            }
            synchronized (data) {
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    json.put(e.getKey(), ParseCodec.encode(e.getValue(), full));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    boolean isComplete() {
        return complete;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    private Object get(String key) {
        synchronized (data) {
            if (!complete && !data.containsKey(key)) {
                throw new IllegalStateException("ParseObject has no data for '" + key
                        + "'. Call fetchIfNeeded() to get the data.");
            }
            return data.get(key);
        }
    }

    /**
     * Here a key stored as null reads as absent, whereas Parse's has is the same as containsKey.
     */
    public boolean has(String key) {
        synchronized (data) {
            return data.get(key) != null;
        }
    }

    /**
     * This stub stores a null value and marks the key dirty, unlike Parse, whose put rejects a
     * null value with an IllegalArgumentException.
     */
    public void put(String key, Object value) {
        synchronized (data) {
            data.put(key, value);
            dirtyKeys.add(key);
        }
    }

    public void remove(String key) {
        synchronized (data) {
            data.remove(key);
            dirtyKeys.add(key);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public Number getNumber(String key) {
        Object value = get(key);
        return value instanceof Number ? (Number) value : null;
    }

    public int getInt(String key) {
        Number value = getNumber(key);
        return value != null ? value.intValue() : 0;
    }

    public double getDouble(String key) {
        Number value = getNumber(key);
        return value != null ? value.doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = get(key);
        return value instanceof List ? (List<T>) value : null;
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return value instanceof Collection ? (JSONArray) ParseCodec.encode(value, true) : null;
    }

    public ParseObject getParseObject(String key) {
        Object value = get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> ParseRelation<T> getRelation(String key) {
        Object value = get(key);
        if (value instanceof ParseRelation) {
            return (ParseRelation<T>) value;
        }
        ParseRelation<T> relation = new ParseRelation<>(this, key, LocalBackend.get().relationTargetClass(className, key));
        synchronized (data) {
            data.put(key, relation);
        }
        return relation;
    }

    /**
     * Sends the changed keys; a new object gets its objectId from the backend.
     */
    public Task<Void> saveInBackground() {
        final JSONObject changes = new JSONObject();
        try {
            synchronized (data) {
                for (String key : dirtyKeys) {
                    Object value = data.get(key);
                    if (value instanceof ParseRelation) {
                        continue;
                    }
                    // Unlike Parse, which saves unsaved nested objects before their parent, this
                    // stub's encoding throws for an unsaved nested ParseObject. The task then
                    // fails with a ParseException of code OTHER_CAUSE, and nothing is sent.
                    changes.put(key, data.containsKey(key) ? ParseCodec.encode(value, false)
                            : new JSONObject().put("__op", "Delete"));
                }
            }
        } catch (JSONException | IllegalStateException e) {
            return Task.forError(new ParseException(e));
        }
        final String token = ParseUser.getCurrentSessionToken();
        return Task.callInBackground(() -> {
            objectId = LocalBackend.get().save(className, objectId, changes, token);
            synchronized (data) {
                dirtyKeys.clear();
            }
            return null;
        });
    }

    public void saveInBackground(SaveCallback callback) {
        saveInBackground().continueWith(task -> {
            callback.done(toParseException(task));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public Task<Void> deleteInBackground() {
        final String token = ParseUser.getCurrentSessionToken();
        return Task.callInBackground(() -> {
            LocalBackend.get().delete(className, objectId, token);
            return null;
        });
    }

    public void deleteInBackground(DeleteCallback callback) {
        deleteInBackground().continueWith(task -> {
            callback.done(toParseException(task));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private static ParseException toParseException(Task<?> task) {
        Exception e = task.getError();
        if (e == null || e instanceof ParseException) {
            return (ParseException) e;
        }
        return new ParseException(e);
    }

    /**
     * Loads the fields from the backend unless they are known already.
     */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> Task<T> fetchIfNeededInBackground() {
        if (complete) {
            return Task.forResult((T) this);
        }
        final String token = ParseUser.getCurrentSessionToken();
        return Task.callInBackground(() -> {
            JSONObject json = LocalBackend.get().fetch(className, objectId, token);
            ParseObject fetched = fromJson(className, json, true);
            synchronized (data) {
                for (Map.Entry<String, Object> e : fetched.data.entrySet()) {
                    if (!dirtyKeys.contains(e.getKey())) {
                        Object value = e.getValue();
                        data.put(e.getKey(), value instanceof ParseRelation
                                ? new ParseRelation<>(this, e.getKey(), ((ParseRelation<?>) value).getTargetClass()) : value);
                    }
                }
                complete = true;
            }
            return (T) this;
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeInt(complete ? 1 : 0);
        dest.writeString(toJson(true).toString());
    }

    public static final Creator<ParseObject> CREATOR = new Creator<ParseObject>() {
        @Override
        public ParseObject createFromParcel(Parcel source) {
            String className = source.readString();
            boolean complete = source.readInt() == 1;
            try {
                return fromJson(className, new JSONObject(source.readString()), complete);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ParseObject[] newArray(int size) {
            return new ParseObject[size];
        }
    };
}
