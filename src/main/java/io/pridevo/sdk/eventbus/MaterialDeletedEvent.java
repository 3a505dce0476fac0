package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.MaterialEntity;

/**
 * The {@link EventBus} event on Material is deleted.
 */
public class MaterialDeletedEvent {
    /** The container for deleted Material */
    public final MaterialEntity material;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public MaterialDeletedEvent(MaterialEntity material) {
        this.material = material;
    }
}
