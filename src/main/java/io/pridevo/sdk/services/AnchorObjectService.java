package io.pridevo.sdk.services;

import android.util.Log;

import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;
import com.parse.livequery.SubscriptionHandling;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.eventbus.AnchorObjectCreatedEvent;
import io.pridevo.sdk.eventbus.AnchorObjectDeletedEvent;
import io.pridevo.sdk.eventbus.AnchorObjectUpdatedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Anchor object management service.
 * <p>
 * Obtains {@link AnchorObjectEntity} entities and feeds live changes to {@link EventBus}.
 */
public class AnchorObjectService extends DaoAwareService {
    private static final String TAG = AnchorObjectService.class.getSimpleName();
    private static AnchorObjectService instance;
    private ParseQuery<AnchorObjectEntity> subscriptionQuery;
    private SubscriptionHandling<AnchorObjectEntity> subscriptionHandling;

    /**
     * Created on the first call and reused afterwards, so subscription state is shared by every
     * caller.
     */
    public static AnchorObjectService getInstance() {
        if (instance == null) {
            instance = new AnchorObjectService();
        }
        return instance;
    }

    private AnchorObjectService() {

    }

    /**
     * Obtains object by identifier.
     *
     * @param objectId The identifier.
     * @return The instance of {@link AnchorObjectEntity} or {@code null}.
     */
    public Task<AnchorObjectEntity> obtainAnchorObjectById(String objectId) {
        return obtainById(objectId, AnchorObjectEntity.class);
    }

    /**
     * Obtains objects by identifiers.
     *
     * @param anchorObjectIds The identifiers of objects.
     * @return The list of {@link AnchorObjectEntity} or empty list.
     */
    public Task<List<AnchorObjectEntity>> obtainAllAnchorObjectsByIds(Collection<String> anchorObjectIds) {
        ParseQuery<AnchorObjectEntity> query = queryAnchorObjectFindByIds(anchorObjectIds);
        return obtainAllByQuery(query);
    }

    /**
     * Obtains list of objects without skip/limit support.
     *
     * @param catalog The instance of {@link CatalogEntity} or {@code null}.
     * @return The list of {@link AnchorObjectEntity} or empty list.
     */
    public Task<List<AnchorObjectEntity>> obtainAllAnchorObjectsByCatalog(CatalogEntity catalog) {
        return obtainAllAnchorObjectsByCatalog(catalog, null, null);
    }

    /**
     * Obtains list of objects.
     *
     * @param catalog The instance of {@link CatalogEntity} or {@code null}.
     * @param skip    The number of records to skip
     * @param limit   The number of records to limit.
     * @return The list of {@link AnchorObjectEntity} or empty list.
     */
    public Task<List<AnchorObjectEntity>> obtainAllAnchorObjectsByCatalog(CatalogEntity catalog, Integer skip, Integer limit) {
        return obtainAllByQuery(queryAnchorObjectFindByCatalog(catalog), skip, limit);
    }

    /**
     * Obtains list of objects by current catalog without skip/limit support.
     *
     * @return The list of {@link AnchorObjectEntity} or empty list.
     */
    public Task<List<AnchorObjectEntity>> obtainAllAnchorObjectsByCurrentCatalog() {
        return obtainAllAnchorObjectsByCurrentCatalog(null, null);
    }

    /**
     * Obtains list of objects by current catalog.
     *
     * @param skip        The number of records to skip
     * @param limit       The number of records to limit.
     * @return The list of {@link AnchorObjectEntity} or empty list.
     */
    public Task<List<AnchorObjectEntity>> obtainAllAnchorObjectsByCurrentCatalog(Integer skip, Integer limit) {
        // If obtaining the current catalog fails, onSuccessTask skips this lambda and the failure
        // reaches the caller.
        return CatalogService.getInstance().obtainCurrentCatalog().onSuccessTask(task -> {
            CatalogEntity catalog = task.getResult();
            if (catalog == null) {
                // With no current catalog, the result is an empty list and no query runs.
                return Task.forResult(new ArrayList<>());
            } else {
                return obtainAllAnchorObjectsByCatalog(catalog, skip, limit);
            }
        });
    }

    /**
     * Removes subscription if any.
     */
    void unsubscribe() {
        // The guard makes a repeated call a no-op. Clearing both fields lets a later
        // subscribeIfNeeded subscribe again.
        if (subscriptionQuery != null) {
            PrideVoSDK.getInstance().getParseLiveQueryClient().unsubscribe(subscriptionQuery);
            subscriptionQuery = null;
            subscriptionHandling = null;
        }
    }

    /**
     * Adds subscription if is not currently available.
     */
    void subscribeIfNeeded(CatalogEntity catalog) {
        // Only the first catalog takes effect. A call with another catalog is ignored until
        // unsubscribe() has run.
        if (subscriptionQuery == null) {
            subscriptionQuery = queryAnchorObjectFindByCatalog(catalog);
            subscriptionHandling = PrideVoSDK.getInstance().getParseLiveQueryClient().subscribe(subscriptionQuery);
            configureSubscription(subscriptionHandling, catalog);
        }
    }

    private void configureSubscription(SubscriptionHandling<AnchorObjectEntity> subscription, CatalogEntity catalog) {
        // ENTER and LEAVE are routed to the create and delete handlers, so objects moving into or
        // out of the query results reach subscribers as creations and deletions. Every handler
        // filters by the catalog captured here, not by any later current catalog, but LEAVE's: its
        // object carries its new state, already out of the catalog.
        subscription.handleUnsubscribe((query) -> Log.d(TAG, "AnchorObjects - unsubscribed."))
                .handleSubscribe((query) -> Log.d(TAG, "AnchorObjects - subscribed."))
                .handleError((query, exception) -> Log.e(TAG, "AnchorObjects - unable to subscribe due error", exception))
                .handleEvent(SubscriptionHandling.Event.CREATE, (query, object) -> subscriptionProcessOnCreate(catalog, object))
                .handleEvent(SubscriptionHandling.Event.ENTER, (query, object) -> subscriptionProcessOnCreate(catalog, object))
                .handleEvent(SubscriptionHandling.Event.DELETE, (query, object) -> subscriptionProcessOnDelete(catalog, object))
                .handleEvent(SubscriptionHandling.Event.LEAVE, (query, object) -> subscriptionProcessOnDelete(null, object))
                .handleEvent(SubscriptionHandling.Event.UPDATE, (query, object) -> subscriptionProcessOnUpdate(catalog, object));
    }

    private void subscriptionProcessOnCreate(CatalogEntity catalog, AnchorObjectEntity anchorObject) {
        // The catalog given to subscribeIfNeeded is dereferenced here for every event, so it must
        // be non-null.
        if (!catalog.equals(anchorObject.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        // Draft objects produce no event.
        if (anchorObject.isInDraft()) {
            return;
        }
        // Cached query results are dropped before posting, so subscribers that reload on this
        // event get fresh data instead of cached results.
        ParseQuery.clearAllCachedResults();
        EventBus.getDefault().post(new AnchorObjectCreatedEvent(anchorObject));
    }

    private void subscriptionProcessOnDelete(CatalogEntity catalog, AnchorObjectEntity anchorObject) {
        if (catalog != null && !catalog.equals(anchorObject.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        // Deletion has no draft check and always posts an event. The local cleanup finishes first,
        // and the continuation runs on the background executor, so subscribers receive the event
        // off the main thread.
        anchorObject.cleanLocallyCachedData(new HashSet<>())
                .continueWith(task -> {
                    if (task.isCancelled()) {
                        Log.w(TAG, String.format("Unable to cleanLocallyCachedData '%s' anchorObject[%s] due canceled", anchorObject.getName(), anchorObject.getObjectId()));
                    }
                    if (task.isFaulted()) {
                        Exception e = task.getError();
                        Log.e(TAG, String.format("Unable to cleanLocallyCachedData '%s' anchorObject[%s] due error", anchorObject.getName(), anchorObject.getObjectId()), e);
                    }
                    if (!task.isCompleted()) {
                        Log.w(TAG, String.format("Unable to cleanLocallyCachedData '%s' anchorObject[%s] due not completed", anchorObject.getName(), anchorObject.getObjectId()));
                    }
                    // This is reached whether the cleanup succeeded, failed or was cancelled; the
                    // outcome is only logged.
                    ParseQuery.clearAllCachedResults();
                    EventBus.getDefault().post(new AnchorObjectDeletedEvent(anchorObject));
                    return null;
                }, Task.BACKGROUND_EXECUTOR);
    }

    private void subscriptionProcessOnUpdate(CatalogEntity catalog, AnchorObjectEntity anchorObject) {
        if (!catalog.equals(anchorObject.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        if (anchorObject.isInDraft()) {
            return;
        }
        ParseQuery.clearAllCachedResults();
        EventBus.getDefault().post(new AnchorObjectUpdatedEvent(anchorObject));
    }

    private ParseQuery<AnchorObjectEntity> queryAnchorObjectFindByIds(Collection<String> objectIds) {
        // The same query shape serves both one-off reads and the live subscription in
        // subscribeIfNeeded.
        return ParseQuery.getQuery(AnchorObjectEntity.class)
                .whereContainedIn("objectId", objectIds);
    }

    private ParseQuery<AnchorObjectEntity> queryAnchorObjectFindByCatalog(CatalogEntity catalog) {
        return ParseQuery.getQuery(AnchorObjectEntity.class)
                .whereEqualTo("catalog", catalog);
    }
}
