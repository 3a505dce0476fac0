package io.pridevo.sdk.eventbus;

/**
 * The {@link EventBus} event notifying subscribers about
 * user signed-in.
 */
public class SignInEvent {
}
