package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.ComponentEntity;

/**
 * The {@link EventBus} event on Component is created.
 */
public class ComponentCreatedEvent {
    /** The container for newly created Component */
    public final ComponentEntity component;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public ComponentCreatedEvent(ComponentEntity component) {
        this.component = component;
    }
}
