/*
 * Lists one level of the current catalog's app list items. onCreate reads the optional parent from
 * the intent, wires the list and the settings and loyalty card buttons, then starts loadData.
 * loadData asks AppListItemService for the items under that parent and, on the UI thread, replaces
 * mItems and the adapter's labels together. A click on a navigation item opens another
 * MainActivity one level down with that item as parent; a main product opens ArActivity with its
 * component; other items do nothing.
 */
package io.pridevo.android.presentation.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.parse.boltsinternal.Task;

import io.pridevo.android.R;
import io.pridevo.android.Utils;
import io.pridevo.android.presentation.BaseActivity;
import io.pridevo.android.presentation.ar.ArActivity;
import io.pridevo.android.presentation.loyaltycard.LoyaltyCardActivity;
import io.pridevo.android.presentation.settings.SettingsActivity;
import io.pridevo.sdk.domain.AppListItemEntity;
import io.pridevo.sdk.services.AppListItemService;

import java.util.ArrayList;
import java.util.List;

/**
 * The current catalog's app list items of one level: the top level, or the children of the
 * navigation item given as EXTRA_PARENT.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /* Input */

    public static final String EXTRA_PARENT = MainActivity.class.getName() + ".extra_parent";

    /**
     * Null for the top level: then no title is set and the service is asked with a null parent.
     */
    private AppListItemEntity mParent;
    /**
     * Kept in step with mAdapter, so row i of the list view is mItems.get(i).
     */
    private final List<AppListItemEntity> mItems = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParent = getIntent().getParcelableExtra(EXTRA_PARENT);
        if (mParent != null) {
            setTitle(mParent.getLabel());
        }

        // Starts empty and gets labels only when a load succeeds.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());

        final ListView appListView = findViewById(R.id.appListView);
        appListView.setAdapter(mAdapter);
        // position indexes mItems directly, because both lists are filled in the same order.
        appListView.setOnItemClickListener((parent, view, position, id) -> onItemClick(mItems.get(position)));

        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.loyaltyCardButton).setOnClickListener(v -> startActivity(new Intent(this, LoyaltyCardActivity.class)));

        // Runs after super.onCreate has set the layout and the progress overlay that loadData
        // shows.
        loadData();
    }

    private void loadData() {
        showProgressIndicator();

        // The continuation runs on the UI thread, so mItems and the adapter change on the thread
        // the list view reads them from.
        AppListItemService.getInstance().obtainAllAppListItemsByCurrentCatalogAndParent(mParent).continueWith(task -> {
            hideProgressIndicator();

            // Cancellation and failure both leave the current items in place and differ only in
            // the dialog shown.
            if (task.isCancelled()) {
                showSimpleDialog(getString(R.string.warning), getString(R.string.invocation_canceled));

                return null;
            }

            if (task.isFaulted()) {
                final Exception e = task.getError();

                // Release builds show the generic message instead of the exception text.
                showSimpleDialog(getString(R.string.error), Utils.isRelease() ? getString(R.string.error_something_goes_wrong) : e.getMessage());

                Log.e(TAG, "Unable to get app list items due error", e);

                return null;
            }

            // The list is replaced, not appended to.
            mItems.clear();
            mItems.addAll(task.getResult());

            mAdapter.clear();
            // Each item adds its label in mItems order, keeping positions aligned for onItemClick.
            for (AppListItemEntity item : mItems) {
                mAdapter.add(item.getLabel());
            }

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void onItemClick(AppListItemEntity item) {
        // Navigation is checked first, so an item flagged as both opens the next level rather than
        // the AR screen.
        if (item.isNavigationItem()) {
            // The item goes in as the EXTRA_PARENT extra, which the new screen reads back with
            // getParcelableExtra in its onCreate.
            startActivity(new Intent(this, MainActivity.class).putExtra(EXTRA_PARENT, item));
        }
        else if (item.isMainProduct()) {
            startActivity(new Intent(this, ArActivity.class).putExtra(ArActivity.EXTRA_COMPONENT, item.getComponent()));
        }
    }

    @Override
    protected int contentViewResId() {
        return R.layout.activity_main;
    }
}
