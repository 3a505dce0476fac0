package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AppListItemEntity;

/**
 * The {@link EventBus} event on AppListItem is updated.
 */
public class AppListItemUpdatedEvent {
    /** The container for changed App List item */
    public final AppListItemEntity appListItem;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AppListItemUpdatedEvent(AppListItemEntity appListItem) {
        this.appListItem = appListItem;
    }
}
