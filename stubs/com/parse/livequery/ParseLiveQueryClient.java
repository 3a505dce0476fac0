// Stand-in for the Parse LiveQuery Android client (com.parse.livequery.ParseLiveQueryClient): once
// connected, every save or delete in the in-process backend is matched against each subscription's
// query before and after the change and dispatched as CREATE / ENTER / UPDATE / LEAVE / DELETE.
package com.parse.livequery;

import com.parse.LocalBackend;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ParseLiveQueryClient implements LocalBackend.ChangeListener {
    public static class Factory {
        public static ParseLiveQueryClient getClient() {
            return new ParseLiveQueryClient();
        }
    }

    private final Map<ParseQuery<?>, SubscriptionHandling<?>> subscriptions = new ConcurrentHashMap<>();
    // One thread, so events reach the handlers in the order of the changes.
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "live-query");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean connected;

    private ParseLiveQueryClient() {
    }

    /**
     * Opens no socket, unlike the library, which connects to a LiveQuery server over a WebSocket;
     * here it only registers with the in-process backend.
     */
    public void connectIfNeeded() {
        if (connected) {
            return;
        }
        connected = true;
        LocalBackend.get().addListener(this);
        for (SubscriptionHandling<?> handling : subscriptions.values()) {
            dispatcher.execute(handling::didSubscribe);
        }
    }

    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query);
        subscriptions.put(query, handling);
        if (connected) {
            dispatcher.execute(handling::didSubscribe);
        }
        return handling;
    }

    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        SubscriptionHandling<?> handling = subscriptions.remove(query);
        if (handling != null && connected) {
            dispatcher.execute(handling::didUnsubscribe);
        }
    }

    @Override
    public void onChange(String className, JSONObject before, JSONObject after) {
        for (SubscriptionHandling<?> handling : subscriptions.values()) {
            if (LocalBackend.getClassName(handling.query).equals(className)) {
                dispatcher.execute(() -> dispatch(handling, className, before, after));
            }
        }
    }

    /**
     * Here the client picks the event from whether the query matched before and after the change;
     * in the library the LiveQuery server sends the event.
     */
    private <T extends ParseObject> void dispatch(SubscriptionHandling<T> handling, String className,
                                                  JSONObject before, JSONObject after) {
        boolean wasIn = LocalBackend.matches(handling.query, before);
        boolean isIn = LocalBackend.matches(handling.query, after);
        SubscriptionHandling.Event event;
        if (after == null) {
            event = wasIn ? SubscriptionHandling.Event.DELETE : null;
        } else if (before == null) {
            event = isIn ? SubscriptionHandling.Event.CREATE : null;
        } else if (wasIn) {
            event = isIn ? SubscriptionHandling.Event.UPDATE : SubscriptionHandling.Event.LEAVE;
        } else {
            event = isIn ? SubscriptionHandling.Event.ENTER : null;
        }
        if (event != null && subscriptions.get(handling.query) == handling) {
            T object = LocalBackend.toObject(className, after != null ? after : before);
            handling.didEvent(event, object);
        }
    }
}
