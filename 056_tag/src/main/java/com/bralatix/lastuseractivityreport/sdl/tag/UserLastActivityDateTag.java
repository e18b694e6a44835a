/*
 * Supplies the date for a date-rendering tag: the current user's last activity time from the
 * engine journal's activity tracker, or null when the scope has no user or no activity is
 * recorded.
 */
package com.bralatix.lastuseractivityreport.sdl.tag;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Date;

/**
 * Writes out the current user's last activity date.
 */
public final class UserLastActivityDateTag extends AbstractDateTag 
{
    protected final UTCDisplayDate getUTCDisplayDate(final Scope scope)
    {
        final User user = scope.getCurrentUser();
        if (user == null) {
            logMissingObjectWarning(scope, User.class);
            return null;
        }
        // The cast through Object passes the User as the tracker's atom type; it succeeds at
        // runtime only if the object is that type.
        final Date lastActive = 
                Engine.journal.accountActivityTracker().getLastActive((User_)(Object)user);
        if (lastActive == null) return null;
        else return SimplestUTCDisplayDate.createDefaultInstance(lastActive);
    }
}
