/*
 * Shows the date a user was last active. It takes the scope's current user and asks the journal
 * engine's account activity tracker for that user's last activity. A result is wrapped as a
 * default UTC display date; with no user or no recorded activity it returns null.
 */
package com.bralatix.lastuseractivityreport.sdl.tag;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.AbstractDateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Date;

public final class UserLastActivityDateTag extends AbstractDateTag {

    @Override
    protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
        User user = scope.getCurrentUser();
        if (user == null) {
            logMissingObjectWarning(scope, User.class);
            return null;
        }

        // The cast goes through Object so it compiles between otherwise unrelated types; it throws
        // ClassCastException at run time if the user is not a User_.
        final Date lastActive = Engine.journal.accountActivityTracker().getLastActive((User_) (Object) user);
        if (lastActive == null) {
            return null;
        }
        return SimplestUTCDisplayDate.createDefaultInstance(lastActive);
    }

}
