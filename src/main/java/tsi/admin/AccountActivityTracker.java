package tsi.admin;

import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Track when a user last did anything.
 */
public
interface AccountActivityTracker {
    /**
     * Initializes the tracker.
     */
    void init();

    /** Mark when a user was first active */
    void initLastActive(User_ user, Date lastActive);

    /** Mark when a user was last active */
    void updateLastActive(User_ user, Date lastActive);

    /** Applies all the given initializations, then all the given updates */
    default
    void batch(final Map<User_, Date> user2firstActive,
               final Map<User_, Date> user2lastActive) {
        // Initializations run before updates, so a user present in both maps ends with the
        // update's date.
        for (final Map.Entry<User_, Date> e : user2firstActive.entrySet()) {
            initLastActive(e.getKey(), e.getValue());
        }
        for (final Map.Entry<User_, Date> e : user2lastActive.entrySet()) {
            updateLastActive(e.getKey(), e.getValue());
        }
    }

    /**
     * Determines the last time a user was active.
     * @param user A user.
     * @return When the user was last active.
    */
    Date getLastActive(User_ user);

    /**
     * @param cutoff The date since which the users must not have been active.
     * @return An iterator of everyone that hasn't been active since the
     * cutoff date.
     */
    Iterator<? extends User_> getUsersNotActiveSince(Date cutoff);
}
