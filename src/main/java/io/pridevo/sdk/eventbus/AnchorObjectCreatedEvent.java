package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AnchorObjectEntity;

/**
 * The {@link EventBus} event on AnchorObject is created.
 */
public class AnchorObjectCreatedEvent {
    /** The container for newly created Anchor Object */
    public final AnchorObjectEntity anchorObject;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AnchorObjectCreatedEvent(AnchorObjectEntity anchorObject) {
        this.anchorObject = anchorObject;
    }
}
