package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

import java.util.Date;

/**
 * A lock with an owner and an expiration.
 */
@SDL(
        tag = "lock"
)
public interface Lock {

    /**
     * Returns the {@link User} who owns the lock.
     *
     * @return the owner of the lock
     */
    public User getOwner();

    /**
     * Specifies when the {@link Lock} will <em>expire</em>.
     *
     * @return the {@link Date} the lock expires
     */
    public Date getExpiration();

    /**
     * Time left before the lock expires, already formatted as text.
     */
    public String getRemainingTime();
}
