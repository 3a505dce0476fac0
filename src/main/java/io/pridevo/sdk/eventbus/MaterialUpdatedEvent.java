package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.MaterialEntity;

/**
 * The {@link EventBus} event on Material is updated.
 */
public class MaterialUpdatedEvent {
    /** The container for changed Material */
    public final MaterialEntity material;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public MaterialUpdatedEvent(MaterialEntity material) {
        this.material = material;
    }
}
