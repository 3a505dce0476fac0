/*
 * Reads components from Parse by id, by catalog, by product number and by text search. It sums the
 * stored sizes of a component with its anchor objects and, optionally, its variances, and it keeps
 * one live-query subscription to the current catalog's components. Methods that work on the
 * current catalog first resolve it through CatalogService and yield null or an empty list when
 * there is none. The two subscription fields are shared state: subscribeIfNeeded sets them only
 * when they are unset, unsubscribe clears them, and CatalogService calls both. Live events are
 * filtered by catalog and draft state, the Parse query cache is cleared, and then a created,
 * updated or deleted event is posted on the default EventBus.
 */
package io.pridevo.sdk.services;

import android.util.Log;

import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;
import com.parse.livequery.SubscriptionHandling;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.AnchorObjectConnectionEntity;
import io.pridevo.sdk.domain.AnchorObjectEntity;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.eventbus.ComponentCreatedEvent;
import io.pridevo.sdk.eventbus.ComponentDeletedEvent;
import io.pridevo.sdk.eventbus.ComponentUpdatedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;

public class ComponentService extends DaoAwareService {

    private static final String TAG = ComponentService.class.getSimpleName();
    private static ComponentService instance = null;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static ComponentService getInstance() {
        if (instance == null) {
            instance = new ComponentService();
        }
        return instance;
    }

    private ComponentService() {
        // empty
    }

    /**
     * A non-null value means a subscription is active; the same query object is the key passed to
     * unsubscribe.
     */
    private ParseQuery<ComponentEntity> subscriptionQuery;
    /**
     * Set and cleared together with subscriptionQuery.
     */
    private SubscriptionHandling<ComponentEntity> subscriptionHandling;

    public Task<ComponentEntity> obtainComponentById(String id) {
        return obtainById(id, ComponentEntity.class);
    }

    public Task<ComponentEntity> obtainComponentByCurrentCatalogAndProductNumber(String productNumber) {
        // An empty product number yields null without a query; a null one throws
        // NullPointerException.
        if (productNumber.isEmpty()) {
            return Task.forResult(null);
        }
        return CatalogService.getInstance().obtainCurrentCatalog()
            .onSuccessTask(task -> {
                CatalogEntity catalog = task.getResult();
                if (catalog == null) {
                    return Task.forResult(null);
                }
                // A component matches only if both the catalog and the exact product number match.
                return obtainByQuery(queryComponentFindByCatalogAndProductNumber(catalog, productNumber));
            });
    }

    public Task<List<ComponentEntity>> obtainAllComponentsByIds(Collection<String> ids) {
        return obtainAllByQuery(queryComponentFindByIds(ids));
    }

    /**
     * Skip and limit go straight to obtainAllByQuery; the overloads without paging pass null for
     * both.
     */
    public Task<List<ComponentEntity>> obtainAllComponentsByIds(Collection<String> ids, Integer skip, Integer limit) {
        return obtainAllByQuery(queryComponentFindByIds(ids), skip, limit);
    }

    public Task<List<ComponentEntity>> obtainAllComponentsByCatalog(CatalogEntity catalog) {
        return obtainAllComponentsByCatalog(catalog, null, null);
    }

    public Task<List<ComponentEntity>> obtainAllComponentsByCatalog(CatalogEntity catalog, Integer skip, Integer limit) {
        return obtainAllByQuery(queryComponentFindByCatalog(catalog), skip, limit);
    }

    public Task<List<ComponentEntity>> obtainAllComponentsByCurrentCatalog() {
        return obtainAllComponentsByCurrentCatalog(null, null);
    }

    public Task<List<ComponentEntity>> obtainAllComponentsByCurrentCatalog(Integer skip, Integer limit) {
        return CatalogService.getInstance().obtainCurrentCatalog()
                .onSuccessTask(task -> {
                    CatalogEntity catalog = task.getResult();
                    if (catalog == null) {
                        // Having no current catalog gives an empty list, not an error, so callers
                        // can iterate without a null check.
                        return Task.forResult(new ArrayList<>());
                    }
                    return obtainAllComponentsByCatalog(catalog, skip, limit);
                });
    }

    public Task<List<ComponentEntity>> searchAllComponentsByCatalog(CatalogEntity catalog, String query) {
        return searchAllComponentsByCatalog(catalog, query, null, null);
    }

    public Task<List<ComponentEntity>> searchAllComponentsByCatalog(CatalogEntity catalog, String query, Integer skip, Integer limit) {
        // Filtering happens on the client after the page is fetched, so skip and limit count
        // components before the search: a page of 10 with 3 matches returns 3.
        return obtainAllByQuery(queryComponentFindByCatalog(catalog), skip, limit)
                .onSuccessTask(task -> {
                    // The match is a case-insensitive substring test on generic name, description
                    // or product number; for example "Bolt" becomes "bolt" and matches the name
                    // "Hex Bolt".
                    String search = query.toLowerCase();
                    List<ComponentEntity> filtered = task.getResult().stream()
                            .filter(entity -> entity.getGenericName().toLowerCase().contains(search)
                                    || entity.getDescription().toLowerCase().contains(search)
                                    || entity.getProductNumber().toLowerCase().contains(search))
                            .collect(Collectors.toList());

                    return Task.forResult(filtered);
                });
    }

    public Task<List<ComponentEntity>> searchAllComponentsByCurrentCatalog(String query) {
        return searchAllComponentsByCurrentCatalog(query, null, null);
    }

    public Task<List<ComponentEntity>> searchAllComponentsByCurrentCatalog(String query, Integer skip, Integer limit) {
        return CatalogService.getInstance().obtainCurrentCatalog()
                .onSuccessTask(task -> {
                    CatalogEntity catalog = task.getResult();
                    if (catalog == null) {
                        // Having no current catalog gives an empty list rather than an error.
                        return Task.forResult(new ArrayList<>());
                    }
                    return searchAllComponentsByCatalog(catalog, query, skip, limit);
                });
    }

    public Task<List<ComponentEntity>> obtainAllVariancesByComponent(ComponentEntity component) {
        // Variances are read through the component's relation and are not filtered by catalog or
        // draft state.
        return obtainAllByQuery(component.getVariancesRelation().getQuery());
    }

    public Task<Integer> countVariancesByComponent(ComponentEntity component) {
        return obtainCountByQuery(component.getVariancesRelation().getQuery());
    }

    /**
     * Adds the stored total sizes and ignores any data that is only cached locally.
     */
    public Task<Long> obtainTotalSizeByComponent(ComponentEntity component, boolean isIncludeVariance) {
        long componentTotalSize = component.getTotalSize();
        // The set removes duplicates, so an anchor linked by two connections is counted once. For
        // example, a component of 100 with anchors A(20), A again, and B(30) gives 150.
        Set<String> anchorIds = new HashSet<>();
        for (AnchorObjectConnectionEntity connection : component.getAnchorObjectConnections()) {
            anchorIds.add(connection.getAnchorObjectId());
        }
        if (!isIncludeVariance) {
            return AnchorObjectService.getInstance().obtainAllAnchorObjectsByIds(anchorIds)
                .onSuccessTask(task -> {
                    long anchorTotalSize = 0L;
                    for (AnchorObjectEntity entity : task.getResult()) {
                        anchorTotalSize += entity.getTotalSize();
                    }
                    return Task.forResult(anchorTotalSize + componentTotalSize);
                });
        }
            // This path adds the variance sizes first and then the anchors. With variances of 40
            // and 60, the example above gives 250. Each variance adds only its own total size; its
            // anchor objects are not added.
            return obtainAllVariancesByComponent(component)
                .onSuccessTask(task -> {
                    long variancesTotalSize = 0L;
                    for (ComponentEntity variance : task.getResult()) {
                        variancesTotalSize += variance.getTotalSize();
                    }
                    return Task.forResult(variancesTotalSize);
                }).onSuccessTask(task -> {
                    long variancesTotalSize = task.getResult();
                    return AnchorObjectService.getInstance().obtainAllAnchorObjectsByIds(anchorIds)
                        .onSuccessTask(anchorObjectsTask -> {
                            long anchorTotalSize = 0L;
                            for (AnchorObjectEntity entity : anchorObjectsTask.getResult()) {
                                anchorTotalSize += entity.getTotalSize();
                            }
                            return Task.forResult(variancesTotalSize + anchorTotalSize + componentTotalSize);
                        });
                });
    }

    /**
     * Clearing both fields lets a later subscribeIfNeeded subscribe again, possibly to a different
     * catalog.
     */
    void unsubscribe() {
        if (subscriptionQuery != null) {
            PrideVoSDK.getInstance().getParseLiveQueryClient().unsubscribe(subscriptionQuery);
            subscriptionQuery = null;
            subscriptionHandling = null;
        }
    }

    void subscribeIfNeeded(CatalogEntity currentCatalog) {
        // While a subscription exists, a different catalog passed here is ignored, and the
        // handlers keep filtering by the catalog captured at first subscription.
        if (subscriptionQuery == null) {
            subscriptionQuery = queryComponentFindByCatalog(currentCatalog);
            subscriptionHandling = PrideVoSDK.getInstance().getParseLiveQueryClient().subscribe(subscriptionQuery);
            configureSubscription(subscriptionHandling, currentCatalog);
        }
    }

    /**
     * ENTER and LEAVE mean an object started or stopped matching the query, so they are handled as
     * create and delete. LEAVE's object carries its new state, already out of the catalog, so it is
     * not checked against the catalog.
     */
    private void configureSubscription(SubscriptionHandling<ComponentEntity> subscriptionHandling, CatalogEntity currentCatalog) {
        // The handlers capture currentCatalog, so the catalog filter is fixed for the life of this
        // subscription.
        subscriptionHandling
                .handleUnsubscribe(query -> Log.d(TAG, "Components - unsubscribed."))
                .handleSubscribe(query -> Log.d(TAG, "Components - subscribed."))
                .handleError((query, exception) -> Log.e(TAG, "Components - unable to subscribe due error", exception))
                .handleEvent(SubscriptionHandling.Event.CREATE, (query, entity) -> subscriptionProcessOnCreate(currentCatalog, entity))
                .handleEvent(SubscriptionHandling.Event.ENTER, (query, entity) -> subscriptionProcessOnCreate(currentCatalog, entity))
                .handleEvent(SubscriptionHandling.Event.DELETE, (query, entity) -> subscriptionProcessOnDelete(currentCatalog, entity))
                .handleEvent(SubscriptionHandling.Event.LEAVE, (query, entity) -> subscriptionProcessOnDelete(null, entity))
                .handleEvent(SubscriptionHandling.Event.UPDATE, (query, entity) -> subscriptionProcessOnUpdate(currentCatalog, entity));
    }

    private void subscriptionProcessOnCreate(CatalogEntity currentCatalog, ComponentEntity component) {
        // Events for another catalog or for draft components are dropped and post nothing.
        if (!currentCatalog.equals(component.getCatalog())) {
            return;
        }
        if (component.isInDraft()) {
            return;
        }
        // The cache is cleared before posting, so queries run in response to the event do not read
        // results cached before the change.
        ParseQuery.clearAllCachedResults();
        EventBus.getDefault().post(new ComponentCreatedEvent(component));
    }

    private void subscriptionProcessOnDelete(CatalogEntity currentCatalog, ComponentEntity component) {
        // A null catalog, as passed for LEAVE, skips the catalog check entirely.
        if (currentCatalog != null && !currentCatalog.equals(component.getCatalog())) {
            return;
        }
        // Cleanup of locally cached data runs first; the delete event is posted only once it has
        // finished.
        component.cleanLocallyCachedData(new HashSet<>())
                .continueWith(task -> {
                    if (task.isCancelled()) {
                        String error = String.format("Unable to cleanLocallyCachedData '%s' component[%s] due canceled", component.getGenericName(), component.getObjectId());
                        Log.w(TAG, error);
                    }
                    if (task.isFaulted()) {
                        Exception exception = task.getError();
                        String error = String.format("Unable to cleanLocallyCachedData '%s' component[%s] due error", component.getGenericName(), component.getObjectId());
                        Log.e(TAG, error, exception);
                    }
                    if (!task.isCompleted()) {
                        String warn = String.format("Unable to cleanLocallyCachedData '%s' component[%s] due not completed", component.getGenericName(), component.getObjectId());
                        Log.w(TAG, warn);
                    }
                    // The cache clear and the event happen whatever the cleanup outcome; its
                    // failure or cancellation is only logged.
                    ParseQuery.clearAllCachedResults();
                    // Runs on Task.BACKGROUND_EXECUTOR, so subscribers receive
                    // ComponentDeletedEvent on a background thread.
                    EventBus.getDefault().post(new ComponentDeletedEvent(component));
                    return null;
                }, Task.BACKGROUND_EXECUTOR);
    }

    private void subscriptionProcessOnUpdate(CatalogEntity currentCatalog, ComponentEntity component) {
        if (!currentCatalog.equals(component.getCatalog())) {
            return;
        }
        // An update that moves a component into draft posts no event, so listeners keep the last
        // non-draft state.
        if (component.isInDraft()) {
            return;
        }
        ParseQuery.clearAllCachedResults();
        EventBus.getDefault().post(new ComponentUpdatedEvent(component));
    }

    private ParseQuery<ComponentEntity> queryComponentFindByIds(Collection<String> ids) {
        // An empty id collection matches no objects.
        return ParseQuery.getQuery(ComponentEntity.class)
                .whereContainedIn("objectId", ids);
    }

    private ParseQuery<ComponentEntity> queryComponentFindByCatalog(CatalogEntity catalog) {
        return ParseQuery.getQuery(ComponentEntity.class)
                .whereEqualTo("catalog", catalog);
    }

    private ParseQuery<ComponentEntity> queryComponentFindByCatalogAndProductNumber(CatalogEntity catalog, String productNumber) {
        // Product numbers are compared exactly, unlike the case-insensitive search.
        return ParseQuery.getQuery(ComponentEntity.class)
                .whereEqualTo("catalog", catalog)
                .whereEqualTo("productNumber", productNumber);
    }
}
