package zendesk.core;

/**
 * STAND-IN for the Zendesk SDK's {@code zendesk.core.Identity} (the Zendesk SDK is not served by any package
 * registry this project can use). Only what the app calls is here: the identity the app hands to
 * {@link Zendesk#setIdentity(Identity)}.
 */
public interface Identity {
}
