package io.pridevo.sdk.services;

import android.util.Log;

import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;
import com.parse.livequery.SubscriptionHandling;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.AppListItemEntity;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.eventbus.AppListItemCreatedEvent;
import io.pridevo.sdk.eventbus.AppListItemDeletedEvent;
import io.pridevo.sdk.eventbus.AppListItemUpdatedEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Application List Item management service.
 * <p>
 * Obtains {@link AppListItemEntity} entities and feeds live changes to {@link EventBus}.
 */
public class AppListItemService extends DaoAwareService {
    private static final String TAG = AppListItemService.class.getSimpleName();
    private static AppListItemService instance;
    private ParseQuery<AppListItemEntity> subscriptionQuery;
    private SubscriptionHandling<AppListItemEntity> subscriptionHandling;

    /**
     * Created on the first call and reused afterwards, so subscription state is shared by every
     * caller.
     */
    public static AppListItemService getInstance() {
        if (instance == null) {
            instance = new AppListItemService();
        }
        return instance;
    }

    private AppListItemService() {

    }

    /**
     * Obtains list of objects by current catalog without skip/limit support.
     *
     * @param parent      The instance of {@link AppListItemEntity}.
     * @return The list of {@link AppListItemEntity} or empty list.
     */
    public Task<List<AppListItemEntity>> obtainAllAppListItemsByCurrentCatalogAndParent(AppListItemEntity parent) {
        return obtainAllAppListItemsByCurrentCatalogAndParent(parent, null, null);
    }

    /**
     * Obtains list of objects by current catalog.
     *
     * @param parent      The instance of {@link AppListItemEntity}.
     * @param skip        The number of records to skip
     * @param limit       The number of records to limit.
     * @return The list of {@link AppListItemEntity} or empty list.
     */
    public Task<List<AppListItemEntity>> obtainAllAppListItemsByCurrentCatalogAndParent(AppListItemEntity parent, Integer skip, Integer limit) {
        // If obtaining the current catalog fails, onSuccessTask skips this lambda and the failure
        // reaches the caller.
        return CatalogService.getInstance().obtainCurrentCatalog().onSuccessTask(task -> {
            CatalogEntity catalog = task.getResult();
            if (catalog == null) {
                // With no current catalog, the result is an empty list and no query runs.
                return Task.forResult(new ArrayList<>());
            }  else {
                return obtainAllAppListItemsByCatalogAndParent(catalog, parent, skip, limit);
            }
        });
    }

    /**
     * Obtains list of objects without skip/limit support.
     *
     * @param catalog     The instance of {@link CatalogEntity} or {@code null}.
     * @param parent      The instance of {@link AppListItemEntity}.
     * @return The list of {@link AppListItemEntity} or empty list.
     */
    public Task<List<AppListItemEntity>> obtainAllAppListItemsByCatalogAndParent(CatalogEntity catalog, AppListItemEntity parent) {
        return obtainAllAppListItemsByCatalogAndParent(catalog, parent, null, null);
    }

    /**
     * Obtains list of objects.
     *
     * @param catalog The instance of {@link CatalogEntity} or {@code null}.
     * @param parent  The instance of {@link AppListItemEntity}.
     * @param skip    The number of records to skip
     * @param limit   The number of records to limit.
     * @return The list of {@link AppListItemEntity} or empty list.
     */
    public Task<List<AppListItemEntity>> obtainAllAppListItemsByCatalogAndParent(CatalogEntity catalog, AppListItemEntity parent, Integer skip, Integer limit) {
        ParseQuery<AppListItemEntity> query = queryAppListItemFindByCatalogAndParent(catalog, parent);
        return obtainAllByQuery(query, skip, limit);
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
            subscriptionQuery = queryAppListItemFindByCatalog(catalog);
            subscriptionHandling = PrideVoSDK.getInstance().getParseLiveQueryClient().subscribe(subscriptionQuery);
            configureSubscription(subscriptionHandling, catalog);
        }
    }

    /**
     * This query has no parent filter, so live events cover items at every level of the tree,
     * unlike the parent-scoped reads.
     */
    private ParseQuery<AppListItemEntity> queryAppListItemFindByCatalog(CatalogEntity catalog) {
        return ParseQuery.getQuery(AppListItemEntity.class)
                .whereEqualTo("catalog", catalog)
                .include("component");
    }

    private ParseQuery<AppListItemEntity> queryAppListItemFindByCatalogAndParent(CatalogEntity catalog, AppListItemEntity parent) {
        // Items come back ordered by "index" within a single parent level.
        ParseQuery<AppListItemEntity> query = ParseQuery.getQuery(AppListItemEntity.class)
                .whereEqualTo("catalog", catalog)
                .include("component")
                .orderByAscending("index");
        // A null parent selects top-level items, meaning those with no "parent" field. It does not
        // select all items.
        if (parent != null) {
            query.whereEqualTo("parent", parent);
        } else {
            query.whereDoesNotExist("parent");
        }

        return query;
    }

    /**
     * ENTER and LEAVE are routed to the create and delete handlers, so items moving into or out of
     * the query results reach subscribers as creations and deletions. Every handler filters by the
     * catalog captured here, but LEAVE's: its object carries its new state, already out of the catalog.
     */
    private void configureSubscription(SubscriptionHandling<AppListItemEntity> subscription, CatalogEntity catalog) {
        subscription.handleUnsubscribe((query) -> Log.d(TAG, "AppListItems - unsubscribed."))
                .handleSubscribe((query) -> Log.d(TAG, "AppListItems - subscribed."))
                .handleError((query, exception) -> Log.e(TAG, "AppListItems - unable to subscribe due error", exception))
                .handleEvent(SubscriptionHandling.Event.CREATE, (query, object) -> subscriptionProcessOnCreate(catalog, object))
                .handleEvent(SubscriptionHandling.Event.ENTER, (query, object) -> subscriptionProcessOnCreate(catalog, object))
                .handleEvent(SubscriptionHandling.Event.DELETE, (query, object) -> subscriptionProcessOnDelete(catalog, object))
                .handleEvent(SubscriptionHandling.Event.LEAVE, (query, object) -> subscriptionProcessOnDelete(null, object))
                .handleEvent(SubscriptionHandling.Event.UPDATE, (query, object) -> subscriptionProcessOnUpdate(catalog, object));
    }

    private void subscriptionProcessOnCreate(CatalogEntity catalog, AppListItemEntity appListItem) {
        // The catalog given to subscribeIfNeeded is dereferenced here for every event, so it must
        // be non-null.
        if (!catalog.equals(appListItem.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        // Draft items produce no event.
        if (appListItem.isInDraft()) {
            return;
        }
        // Without a component the event is posted at once. Otherwise the component is fetched
        // first, so subscribers receive the item together with its component.
        ComponentEntity component = appListItem.getComponent();
        if (component == null) {
            ParseQuery.clearAllCachedResults();
            EventBus.getDefault().post(new AppListItemCreatedEvent(appListItem));
        } else {
            // The fetch's outcome passes through processResult before the final continuation,
            // which always runs, whether that step failed, was cancelled or completed.
            component.<ComponentEntity>fetchIfNeededInBackground()
                    .continueWithTask(this::processResult)
                    .continueWith(task -> {
                        if (task.isCancelled()) {
                            Log.w(TAG, String.format("[AppListItemService.subscriptionProcessOnCreate] Unable to fetch component[%s] due canceled", component.getObjectId()));
                        }
                        if (task.isFaulted()) {
                            Exception e = task.getError();
                            Log.e(TAG, String.format("[AppListItemService.subscriptionProcessOnCreate] Unable to fetch component[%s] due error", component.getObjectId()), e);
                        }
                        if (!task.isCompleted()) {
                            Log.w(TAG, String.format("[AppListItemService.subscriptionProcessOnCreate] Unable to fetch component[%s] due not completed", component.getObjectId()));
                        }
                        // Assign result even if it's null
                        appListItem.setComponent(task.getResult());
                        // The event is posted on every fetch outcome. After a failure or
                        // cancellation the item carries whatever setComponent made of the missing
                        // result.
                        ParseQuery.clearAllCachedResults();
                        EventBus.getDefault().post(new AppListItemCreatedEvent(appListItem));
                        return null;
                    });
        }
    }

    private void subscriptionProcessOnDelete(CatalogEntity catalog, AppListItemEntity appListItem) {
        if (catalog != null && !catalog.equals(appListItem.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        // Deletion has no draft check and always posts an event. The local cleanup finishes first,
        // and the continuation runs on the background executor, so subscribers receive the event
        // off the main thread.
        appListItem.cleanLocallyCachedData(new HashSet<>())
                .continueWith(task -> {
                    if (task.isCancelled()) {
                        Log.w(TAG, String.format("Unable to cleanLocallyCachedData appListItem[%s] due canceled", appListItem.getObjectId()));
                    }
                    if (task.isFaulted()) {
                        Exception e = task.getError();
                        Log.e(TAG, String.format("Unable to cleanLocallyCachedData appListItem[%s] due error", appListItem.getObjectId()), e);
                    }
                    if (!task.isCompleted()) {
                        Log.w(TAG, String.format("Unable to cleanLocallyCachedData appListItem[%s] due not completed", appListItem.getObjectId()));
                    }
                    // This is reached whether the cleanup succeeded, failed or was cancelled; the
                    // outcome is only logged.
                    ParseQuery.clearAllCachedResults();
                    EventBus.getDefault().post(new AppListItemDeletedEvent(appListItem));
                    return null;
                }, Task.BACKGROUND_EXECUTOR);
    }

    private void subscriptionProcessOnUpdate(CatalogEntity catalog, AppListItemEntity appListItem) {
        if (!catalog.equals(appListItem.getCatalog())) {
            // Outside of scope for this catalog
            return;
        }
        // Draft items produce no update event.
        if (appListItem.isInDraft()) {
            return;
        }
        // Same flow as creation: post at once when there is no component, otherwise refetch the
        // component and post afterwards.
        ComponentEntity component = appListItem.getComponent();
        if (component == null) {
            ParseQuery.clearAllCachedResults();
            EventBus.getDefault().post(new AppListItemUpdatedEvent(appListItem));
        } else {
            component.<ComponentEntity>fetchIfNeededInBackground()
                    .continueWithTask(this::processResult)
                    .continueWith(task -> {
                        if (task.isCancelled()) {
                            Log.w(TAG, String.format("[AppListItemService.subscriptionProcessOnUpdate] Unable to fetch component[%s] due canceled", component.getObjectId()));
                        }
                        if (task.isFaulted()) {
                            Exception e = task.getError();
                            Log.e(TAG, String.format("[AppListItemService.subscriptionProcessOnUpdate] Unable to fetch component[%s] due error", component.getObjectId()), e);
                        }
                        if (!task.isCompleted()) {
                            Log.w(TAG, String.format("[AppListItemService.subscriptionProcessOnUpdate] Unable to fetch component[%s] due not completed", component.getObjectId()));
                        }
                        // Assign result even if it's null
                        appListItem.setComponent(task.getResult());
                        // The event is posted on every fetch outcome. After a failure or
                        // cancellation the item carries whatever setComponent made of the missing
                        // result.
                        ParseQuery.clearAllCachedResults();
                        EventBus.getDefault().post(new AppListItemUpdatedEvent(appListItem));
                        return null;
                    });
        }
    }
}
