// Stand-in for the Parse LiveQuery Android client (com.parse.livequery.SubscriptionHandling): the
// callbacks of one subscription.
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.EnumMap;
import java.util.Map;

public class SubscriptionHandling<T extends ParseObject> {
    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    public interface HandleSubscribeCallback<T extends ParseObject> {
        void onSubscribe(ParseQuery<T> query);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    public interface HandleErrorCallback<T extends ParseObject> {
        void onError(ParseQuery<T> query, LiveQueryException exception);
    }

    final ParseQuery<T> query;
    private final Map<Event, HandleEventCallback<T>> eventCallbacks = new EnumMap<>(Event.class);
    private HandleSubscribeCallback<T> subscribeCallback;
    private HandleUnsubscribeCallback<T> unsubscribeCallback;
    private HandleErrorCallback<T> errorCallback;
    private boolean subscribed;

    SubscriptionHandling(ParseQuery<T> query) {
        this.query = query;
    }

    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        eventCallbacks.put(event, callback);
        return this;
    }

    /**
     * A callback set after the subscription was confirmed hears of it at once.
     */
    public synchronized SubscriptionHandling<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
        subscribeCallback = callback;
        if (subscribed) {
            callback.onSubscribe(query);
        }
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        unsubscribeCallback = callback;
        return this;
    }

    /**
     * The error callback is stored but never called in this stub, unlike the library, which calls
     * it when the server reports a subscription error.
     */
    public SubscriptionHandling<T> handleError(HandleErrorCallback<T> callback) {
        errorCallback = callback;
        return this;
    }

    synchronized void didSubscribe() {
        subscribed = true;
        if (subscribeCallback != null) {
            subscribeCallback.onSubscribe(query);
        }
    }

    void didUnsubscribe() {
        if (unsubscribeCallback != null) {
            unsubscribeCallback.onUnsubscribe(query);
        }
    }

    void didEvent(Event event, T object) {
        HandleEventCallback<T> callback = eventCallbacks.get(event);
        if (callback != null) {
            callback.onEvent(query, object);
        }
    }
}
