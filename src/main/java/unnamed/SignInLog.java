/*
 * Holds one shared TaggedLogger with the tag "GoogleSignInCommon", created when the class
 * initializes.
 */
package unnamed;

public final class SignInLog {
    public static TaggedLogger logger;

    static {
        logger = new TaggedLogger("GoogleSignInCommon");
    }
}
