package zendesk.core;

/**
 * STAND-IN for the Zendesk SDK's {@code zendesk.core.AnonymousIdentity} (the Zendesk SDK is not served by any
 * package registry this project can use). Only what the app calls is here: an anonymous identity built with a
 * name identifier, which the stand-in, talking to no server, does not keep.
 */
public final class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    /** Builds an {@link AnonymousIdentity}. */
    public static final class Builder {
        /**
         * The name is dropped here, whereas the SDK's builder keeps it on the identity it builds.
         */
        public Builder withNameIdentifier(String name) {
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
