package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.ComponentEntity;

/**
 * The {@link EventBus} event on Component is deleted.
 */
public class ComponentDeletedEvent {
    /** The container for deleted Component */
    public final ComponentEntity component;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public ComponentDeletedEvent(ComponentEntity component) {
        this.component = component;
    }
}
