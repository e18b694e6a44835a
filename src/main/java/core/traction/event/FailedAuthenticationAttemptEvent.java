package core.traction.event;

import com.bralatix.sdk.admin.AuthenticationAttempt;

import core.traction.journal.atom.User_;

/**
 * Fired when an authentication attempt fails.
 */
public final class FailedAuthenticationAttemptEvent {

    private final User_ user;
    private final AuthenticationAttempt attempt;
    /**
     * Running total for the user, not the count of this event alone.
     */
    private final int attemptCount;


    /**
     * Constructs a new {@code FailedAuthenticationAttemptEvent}.
     *
     * @param user the user associated with the failed authentication attempt, or {@code null} if the user does not exist
     * @param attempt the associated {@code AuthenticationAttempt}
     * @param attemptCount the total number of failed authentication attempts associated with the user
     */
    public FailedAuthenticationAttemptEvent(User_ user, AuthenticationAttempt attempt, int attemptCount) {
        // The user may be null when the account does not exist.
        this.user = user;
        this.attempt = attempt;
        this.attemptCount = attemptCount;
    }

    /**
     * Returns the associated user.
     *
     * @return the associated user, which may be a "pseudo" user if the user does not actually exist
     */
    public final User_ getUser() {
        return user;
    }

    /**
     * Returns the associated {@code AuthenticationAttempt}.
     *
     * @return the associated {@code AuthenticationAttempt}
     */
    public final AuthenticationAttempt getAttempt() {
        return attempt;
    }

    /*
     * Returns the total number of failed authentication attempts associated with the user.
     */
    public final int getAttemptCount() {
        // Returns the total number of failed authentication attempts associated with the user.
        return attemptCount;
    }
}
