package io.pridevo.sdk.eventbus;

import io.pridevo.sdk.domain.AnchorObjectEntity;

/**
 * The {@link EventBus} event on AnchorObject is deleted.
 */
public class AnchorObjectDeletedEvent {
    /** The container for deleted Anchor Object */
    public final AnchorObjectEntity anchorObject;

    /**
     * The entity is stored as given; null is not rejected.
     */
    public AnchorObjectDeletedEvent(AnchorObjectEntity anchorObject) {
        this.anchorObject = anchorObject;
    }
}
