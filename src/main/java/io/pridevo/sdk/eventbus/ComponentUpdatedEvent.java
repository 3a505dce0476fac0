package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.ComponentEntity;

/**
 * The {@link EventBus} event on Component is updated.
 */
public class ComponentUpdatedEvent {
    /** The container for changed Component */
    public final ComponentEntity component;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public ComponentUpdatedEvent(ComponentEntity component) {
        this.component = component;
    }
}
