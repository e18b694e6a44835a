package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over the "live" blog items of the current user, if any.
 */
public final class UserLiveBlogResults extends LiveBlogResults {

    @Override
    protected final boolean checkAvailableQ(Scope scope) {

        // Ensure that this user can actually have live blog messages
        // (for example, it can't be a built-in account).
        //
        User user = scope.getContext().getTractionView().getMainJournalRequest().getTargetUser();
        // Each failing check logs a warning and reports the tag as unavailable; the order gives a
        // missing user precedence over an invalid one.
        if (null == user) {
            logMissingObjectWarning(scope, User.class);
            return false;
        }
        else if (false == user.isValid()) {
            logWarning(scope, new MessageException(), "Invalid user; can't set up liveblog/status updates");
            return false;
        }
        else if (user.isBuiltInAccount()) {
            logWarning(scope, new ConfigurationException(), user + " can't have liveblog/status updates");
            return false;
        }
        return true;
    }

}
