/*
 * Resolves the catalog that belongs to the signed-in user's company, and starts or stops the
 * live-query subscriptions of four services for that catalog. obtainCurrentCatalog chains
 * CompanyService's current company into a catalog query, and a missing company yields a null
 * catalog. subscribeIfNeeded resolves the catalog on a background thread. It then subscribes all
 * four services to that catalog, or unsubscribes all four when the lookup fails, is cancelled, or
 * finds no catalog.
 */
package io.pridevo.sdk.services;

import android.util.Log;

import com.parse.ParseQuery;
import com.parse.boltsinternal.Task;

import io.pridevo.sdk.domain.CatalogEntity;
import io.pridevo.sdk.domain.CompanyEntity;

import java.util.Arrays;

public class CatalogService extends DaoAwareService {

    private static final String TAG = CatalogService.class.getSimpleName();
    private static CatalogService instance = null;

    public static CatalogService getInstance() {
        if (instance == null) {
            instance = new CatalogService();
        }
        return instance;
    }

    private CatalogService() {
        // empty
    }

    public Task<CatalogEntity> obtainCurrentCatalog() {
        return CompanyService.getInstance().obtainCurrentCompany()
                .onSuccessTask(task -> {
                    CompanyEntity company = task.getResult();
                    // Having no user or no company is treated as having no catalog, not as an
                    // error.
                    if (company == null) {
                        return Task.forResult(null);
                    }
                    return this.obtainCatalogByCompany(company);
                });
    }

    public Task<CatalogEntity> obtainCatalogByCompany(CompanyEntity company) {
        return obtainByQuery(queryCatalogFindByCompany(company));
    }

    /**
     * ComponentService's unsubscribe does nothing when nothing is subscribed, so this can be
     * called repeatedly.
     */
    public void unsubscribe() {
        AnchorObjectService.getInstance().unsubscribe();
        AppListItemService.getInstance().unsubscribe();
        ComponentService.getInstance().unsubscribe();
        MaterialService.getInstance().unsubscribe();
    }

    /**
     * Returns immediately; the outcome is only logged, and each failure path unsubscribes so no
     * service keeps listening to a stale catalog.
     */
    public void subscribeIfNeeded() {
        obtainCurrentCatalog()
            .continueWith(task -> {
                if (task.isCancelled()) {
                    Log.e(TAG,"Catalog - unable to subscribe due canceled.");
                    unsubscribe();
                    return null;
                }
                if (task.isFaulted()) {
                    Exception error = task.getError();
                    Log.e(TAG,"Catalog - unable to subscribe due error", error);
                    unsubscribe();
                    return null;
                }
                if (!task.isCompleted()) {
                    Log.e(TAG,"Catalog - unable to subscribe due not completed.");
                    unsubscribe();
                    return null;
                }
                CatalogEntity catalog = task.getResult();
                if (catalog == null) {
                    Log.e(TAG,"Catalog - unable to subscribe due current catalog is null.");
                    unsubscribe();
                    return null;
                }

                // ComponentService's subscribeIfNeeded keeps an existing subscription, so a
                // changed catalog is picked up only after unsubscribe has cleared the old one.
                MaterialService.getInstance().subscribeIfNeeded(catalog);
                ComponentService.getInstance().subscribeIfNeeded(catalog);
                AppListItemService.getInstance().subscribeIfNeeded(catalog);
                AnchorObjectService.getInstance().subscribeIfNeeded(catalog);
                return null;
            }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * selectKeys limits the fetched fields to the company pointer, so the returned catalog holds
     * little beyond its id and that pointer.
     */
    private ParseQuery<CatalogEntity> queryCatalogFindByCompany(CompanyEntity company) {
        return ParseQuery.getQuery(CatalogEntity.class)
                .whereEqualTo("company", company)
                .selectKeys(Arrays.asList("company"));
    }
}
