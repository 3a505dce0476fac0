/*
 * Fetches materials through the inherited DaoAwareService lookups and turns live-query changes to
 * one catalog's materials into EventBus events. Two private helpers build the queries: one filters
 * by object ids and one by catalog, and the catalog query feeds both the fetches and the
 * subscription. subscribeIfNeeded and unsubscribe share the subscriptionQuery and
 * subscriptionHandling fields, so at most one subscription is open at a time. A new subscription
 * can start only after unsubscribe clears them. Each live event is checked against the catalog
 * captured at subscribe time, then the shared Parse query cache is cleared and the matching
 * created, updated or deleted event is posted.
 */
package io.pridevo.sdk.services;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;
import com.parse.livequery.SubscriptionHandling;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.MaterialEntity;
import io.pridevo.sdk.eventbus.MaterialCreatedEvent;
import io.pridevo.sdk.eventbus.MaterialDeletedEvent;
import io.pridevo.sdk.eventbus.MaterialUpdatedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MaterialService extends DaoAwareService {

    private static final String TAG = MaterialService.class.getSimpleName();

    // Singleton
    private static MaterialService instance;

    /**
     * Creates the single instance lazily on the first call. The constructor is private, so this is
     * the only way to get the service.
     */
    public static MaterialService getInstance() {
        if (instance == null) {
            instance = new MaterialService();
        }
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////    LIFECYCLE    ///////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private SubscriptionHandling<MaterialEntity> subscriptionHandling;
    /**
     * Kept so that unsubscribe can hand the same query object back to the live-query client. Null
     * means no subscription is open.
     */
    private ParseQuery<MaterialEntity> subscriptionQuery;

    private MaterialService() {}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////    PUBLIC INTERFACE    ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Task<MaterialEntity> obtainMaterialById(@NonNull String materialId) {
        return obtainById(materialId, MaterialEntity.class);
    }
    public Task<List<MaterialEntity>> obtainAllMaterialsByIds(@NonNull Collection<String> materialIds) {
        return obtainAllByQuery(queryMaterialFindByIds(materialIds));
    }
    /**
     * Matches materials whose objectId is in materialIds. Skip and limit go straight to
     * obtainAllByQuery, and the one-argument form passes none.
     */
    public Task<List<MaterialEntity>> obtainAllMaterialsByIds(@NonNull Collection<String> materialIds, Integer skip, Integer limit) {
        return obtainAllByQuery(queryMaterialFindByIds(materialIds), skip, limit);
    }

    public Task<List<MaterialEntity>> obtainAllMaterialsByCatalog(@NonNull CatalogEntity catalog) {
        // Passes null skip and limit, so paging is left to how obtainAllByQuery treats nulls.
        return obtainAllMaterialsByCatalog(catalog, null, null);
    }
    public Task<List<MaterialEntity>> obtainAllMaterialsByCatalog(@NonNull CatalogEntity catalog, Integer skip, Integer limit) {
        return obtainAllByQuery(queryMaterialFindByCatalog(catalog), skip, limit);
    }
    public Task<List<MaterialEntity>> obtainAllMaterialsByCurrentCatalog() {
        return obtainAllMaterialsByCurrentCatalog(null, null);
    }
    public Task<List<MaterialEntity>> obtainAllMaterialsByCurrentCatalog(Integer skip, Integer limit) {
        // onSuccessTask runs the lambda only if the current-catalog lookup succeeds, so that
        // lookup's error or cancellation reaches the caller unchanged. A null catalog yields an
        // empty list rather than an error.
        return CatalogService.getInstance().obtainCurrentCatalog().onSuccessTask(fetched -> {
            CatalogEntity catalog = fetched.getResult();
            if (catalog == null) {
                return Task.forResult(new ArrayList<>());
            }
            return obtainAllMaterialsByCatalog(catalog, skip, limit);
        });
    }

    /**
     * Does nothing when no subscription is open. Clearing both fields lets the next
     * subscribeIfNeeded build a fresh subscription.
     */
    void unsubscribe() {
        if (subscriptionQuery != null) {
            PrideVoSDK.getInstance().getParseLiveQueryClient().unsubscribe(subscriptionQuery);
            subscriptionQuery = null;
            subscriptionHandling = null;
        }
    }
    /**
     * Subscribes only when none is open. A later call with a different catalog keeps the first
     * catalog's subscription until unsubscribe runs. The catalog passed here is captured by the
     * event handlers and used for filtering.
     */
    void subscribeIfNeeded(CatalogEntity catalog) {
        if (subscriptionQuery == null) {
            subscriptionQuery = queryMaterialFindByCatalog(catalog);
            subscriptionHandling = PrideVoSDK.getInstance().getParseLiveQueryClient()
                    .subscribe(subscriptionQuery);
            configureSubscription(subscriptionHandling, catalog);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////  INTERNAL METHODS  ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ParseQuery<MaterialEntity> queryMaterialFindByIds(@NonNull Collection<String> materialIds) {
        // Matches on Parse's built-in objectId column.
        return ParseQuery.getQuery(MaterialEntity.class).whereContainedIn("objectId", materialIds);
    }

    private ParseQuery<MaterialEntity> queryMaterialFindByCatalog(@NonNull CatalogEntity catalog) {
        return ParseQuery.getQuery(MaterialEntity.class).whereEqualTo("catalog", catalog);
    }

    /**
     * ENTER is treated as a create and LEAVE as a delete, so a material moving into or out of the
     * query's results reaches listeners as an addition or a removal. Every handler uses the
     * catalog captured at subscribe time, but LEAVE's: its material carries its new state, already
     * out of the catalog.
     */
    private void configureSubscription(@NonNull SubscriptionHandling<MaterialEntity> subscription, CatalogEntity catalog) {
        subscription
                .handleUnsubscribe((query) -> {
                    Log.d(TAG, "Materials - unsubscribed.");
                })
                .handleSubscribe((query) -> {
                    Log.d(TAG, "Materials - subscribed.");
                })
                .handleError((query, exception) -> {
                    Log.e(TAG, "Materials - unable to subscribe due error", exception);
                })
                .handleEvent(SubscriptionHandling.Event.CREATE, (query, material) -> {
                    subscriptionProcessOnCreate(catalog, material);
                })
                .handleEvent(SubscriptionHandling.Event.ENTER, (query, material) -> {
                    subscriptionProcessOnCreate(catalog, material);
                })
                .handleEvent(SubscriptionHandling.Event.DELETE, (query, material) -> {
                    subscriptionProcessOnDelete(catalog, material);
                })
                .handleEvent(SubscriptionHandling.Event.LEAVE, (query, material) -> {
                    subscriptionProcessOnDelete(null, material);
                })
                .handleEvent(SubscriptionHandling.Event.UPDATE, (query, material) -> {
                    subscriptionProcessOnUpdate(catalog, material);
                });
    }

    private void subscriptionProcessOnCreate(@NonNull CatalogEntity catalog, @NonNull MaterialEntity material) {
        // Checks the catalog again on the client before acting, using CatalogEntity.equals. A
        // material whose catalog does not match produces no event.
        boolean conditionCatalog = catalog.equals(material.getCatalog());
        if (!conditionCatalog) {
            return;
        }
        // We interested only in created published materials
        boolean conditionNotDraft = !material.isInDraft();
        if (conditionNotDraft) {
            // Clears every cached Parse query result, not only material queries, and does it
            // before posting. Listeners that query again in response then do not read results
            // cached before the change.
            ParseQuery.clearAllCachedResults();
            EventBus.getDefault().post(new MaterialCreatedEvent(material));
        }
    }

    private void subscriptionProcessOnDelete(@Nullable CatalogEntity catalog, @NonNull MaterialEntity deletedMaterial) {
        // A null catalog, which LEAVE passes, skips the catalog check. Unlike create and update,
        // draft materials are not filtered out here.
        boolean conditionCatalog = catalog == null || catalog.equals(deletedMaterial.getCatalog());
        if (!conditionCatalog) {
            return;
        }
        // continueWith runs whether cleaning succeeded, failed or was cancelled. The checks below
        // only log, so the cache clear and MaterialDeletedEvent always follow. All of this runs on
        // the background executor, so the event is posted from a background thread.
        deletedMaterial.cleanLocallyCachedData(new HashSet<>())
            .continueWith(clean -> {
                if (clean.isCancelled()) {
                    Log.w(TAG, String.format("Unable to cleanLocallyCachedData '%s' material[%s] due canceled",
                            deletedMaterial.getName(), deletedMaterial.getObjectId()));
                }
                if (clean.isFaulted()) {
                    Exception exception = clean.getError();
                    Log.e(TAG, String.format("Unable to cleanLocallyCachedData '%s' material[%s] due error",
                            deletedMaterial.getName(), deletedMaterial.getObjectId()),
                            exception);
                }
                if (!clean.isCompleted()) {
                    Log.w(TAG, String.format("Unable to cleanLocallyCachedData '%s' material[%s] due not completed",
                            deletedMaterial.getName(), deletedMaterial.getObjectId()));
                }
                ParseQuery.clearAllCachedResults();
                EventBus.getDefault().post(new MaterialDeletedEvent(deletedMaterial));
                return null;
            }, Task.BACKGROUND_EXECUTOR);
    }
    private void subscriptionProcessOnUpdate(@NonNull CatalogEntity catalog, @NonNull MaterialEntity updatedMaterial) {
        // Same catalog and draft filter as creation, so updates to draft materials produce no
        // event.
        boolean conditionCatalog = catalog.equals(updatedMaterial.getCatalog());
        if (!conditionCatalog) {
            return;
        }
        // We interested only in non draft published materials
        boolean conditionNotDraft = !updatedMaterial.isInDraft();
        if (conditionNotDraft) {
            ParseQuery.clearAllCachedResults();
            EventBus.getDefault().post(new MaterialUpdatedEvent(updatedMaterial));
        }

    }

}
