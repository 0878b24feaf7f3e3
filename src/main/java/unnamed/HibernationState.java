/*
 * Two-state setting that can write itself into a cached CallerSetting.
 */
package unnamed;

/**
 * The two hibernation states a subscriber can ask for (ringback tones paused or playing). As a
 * {@link ProfileManager.ProfileMerger} each state applies itself to the cached profile when the
 * hibernate request succeeds, so the screens show the new state without fetching the profile
 * again.
 */
public enum HibernationState implements ProfileManager.ProfileMerger {
    /** Tones play again. */
    AWAKE,
    /** Tones are paused; callers hear the normal ringing tone. */
    HIBERNATED;

    public boolean isHibernated() {
        return this == HIBERNATED;
    }

    @Override
    public CallerSettings.CallerSetting merge(CallerSettings.CallerSetting current, CallerSettings.CallerSetting received) {
        // The cached setting is preferred; the received one is used only when nothing is cached.
        final CallerSettings.CallerSetting base = current != null ? current : received;
        if (base == null) {
            // With neither setting present there is nothing to update, so the merge yields null.
            return null;
        }
        // Copies the setting through its builder and changes only the hibernated flag, true for
        // HIBERNATED and false for AWAKE.
        return base.toBuilder().setHibernated(isHibernated()).build();
    }
}
