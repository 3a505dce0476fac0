package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AnchorObjectEntity;

/**
 * The {@link EventBus} event on AnchorObject is updated.
 */
public class AnchorObjectUpdatedEvent {
    /** The container for changed Anchor Object */
    public final AnchorObjectEntity anchorObject;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AnchorObjectUpdatedEvent(AnchorObjectEntity anchorObject) {
        this.anchorObject = anchorObject;
    }
}
