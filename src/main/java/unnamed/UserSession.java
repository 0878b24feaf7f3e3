/*
 * Logout entry point that hands the reset entirely to ProfileManager; no state lives here.
 */
package unnamed;

/**
 * The signed-in user's session state held in memory. Resetting it (on logout) drops the cached
 * profile, so the next screen loads the state of whoever is signed in then.
 */
public final class UserSession {
    private UserSession() {
    }

    public static void resetSession() {
        ProfileManager.resetSession();
    }
}
