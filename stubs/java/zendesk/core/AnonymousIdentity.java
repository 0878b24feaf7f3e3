package zendesk.core;

/**
 * STAND-IN for the Zendesk SDK's {@code zendesk.core.AnonymousIdentity} (the Zendesk SDK is not served by any
 * package registry this project can use). Only what the app calls is here: an anonymous identity built with a
 * name identifier.
 */
public final class AnonymousIdentity implements Identity {
    private final String nameIdentifier;

    AnonymousIdentity(String nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    /** The name the identity was built with, or null. */
    public String getNameIdentifier() {
        return nameIdentifier;
    }

    @Override
    public String toString() {
        return "AnonymousIdentity{name=" + nameIdentifier + "}";
    }

    /** Builds an {@link AnonymousIdentity}. */
    public static final class Builder {
        private String nameIdentifier;

        public Builder() {
        }

        public Builder withNameIdentifier(String name) {
            this.nameIdentifier = name;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(nameIdentifier);
        }
    }
}
