package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.MaterialEntity;

/**
 * The {@link EventBus} event on Material is created.
 */
public class MaterialCreatedEvent {
    /** The container for newly created Material */
    public final MaterialEntity material;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public MaterialCreatedEvent(MaterialEntity material) {
        this.material = material;
    }
}
