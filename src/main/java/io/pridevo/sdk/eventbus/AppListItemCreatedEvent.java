package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AppListItemEntity;

/**
 * The {@link EventBus} event on AppListItem is created.
 */
public class AppListItemCreatedEvent {
    /** The container for newly created App List item */
    public final AppListItemEntity appListItem;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AppListItemCreatedEvent(AppListItemEntity appListItem) {
        this.appListItem = appListItem;
    }
}
