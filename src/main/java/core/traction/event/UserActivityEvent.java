package core.traction.event;

import core.traction.journal.atom.User_;

import java.util.Date;

/**
 * Fired when a user makes a request to the system.
 */
public final class UserActivityEvent {

    private final User_ user;
    private final Date date;


    /**
     * Constructs a new {@code UserActivityEvent}.
     *
     * @param user the {@code User_}
     * @param date the date of the activity
     */
    public UserActivityEvent(User_ user, Date date) {
        this.user = user;
        this.date = date;
    }

    /**
     * Returns the {@code User_}.
     */
    public final User_ getUser() {
        return this.user;
    }

    /**
     * Returns the date of the activity.
     */
    public final Date getDate() {
        return this.date;
    }
}
