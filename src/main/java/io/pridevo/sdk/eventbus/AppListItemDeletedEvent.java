package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AppListItemEntity;

/**
 * The {@link EventBus} event on AppListItem is deleted.
 */
public class AppListItemDeletedEvent {
    /** The container for deleted App List item */
    public final AppListItemEntity appListItem;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AppListItemDeletedEvent(AppListItemEntity appListItem) {
        this.appListItem = appListItem;
    }
}
