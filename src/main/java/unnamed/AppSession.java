/*
 * Singleton that derives the current user on demand from ProfileManager's cached profile instead
 * of storing a copy.
 */
package unnamed;

/**
 * The signed-in subscriber as far as the app knows it: the user's own number comes from the
 * profile that {@link ProfileManager} holds, and is null while no profile was loaded.
 */
public final class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    /** The subscriber. */
    public static final class User {
        /** The subscriber's number (msisdn) as the backend gives it, or null when unknown. */
        public final String phoneNumber;

        public User(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }

    /**
     * The current user, built from the cached profile each time, so a changed profile is seen at
     * once.
     */
    public User getUser() {
        // Reads ProfileManager.instance directly, so that instance must already exist when this
        // runs.
        final CallerSettings.CallerSetting profile = ProfileManager.instance.profile;
        final String msisdn = profile != null ? profile.getMsisdn() : null;
        // An empty msisdn is reported as null, so callers only need a null check.
        return new User(msisdn == null || msisdn.isEmpty() ? null : msisdn);
    }
}
