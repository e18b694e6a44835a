/*
 * Titles the login history view. The requesting user's own history gets a fixed localized title,
 * and another target user gets the general title followed by " > " and that user's display name.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import java.io.IOException;

public final class AuthenticationHistoryTitles extends TitleProvider {

    private final boolean isForRequestingUser() {
        final User targetUser = context.getDefaultJournalRequest().getTargetUser();
        if (targetUser == null) {
            return true; //assume the target user is the requesting user here
        }

        // Otherwise the target matches only when the context user equals it; any other user leads
        // to the general title with the name appended.
        if (context.getUser().equals(targetUser)) {
            return true;
        }
        return false;
    }

    @Override
    public final String getHtmlTitle() throws IOException {
        if (isForRequestingUser()) {
            return i18n.core("loginhistory_viewname_current_user");
        }

        final User targetUser = context.getDefaultJournalRequest().getTargetUser();
        final StringBuilder ret = new StringBuilder();
        ret.append(i18n.core("loginhistory_viewname"));
        if (targetUser != null) {
            ret.append(" > ");
            ret.append(targetUser.getDisplayName());
        }
        return ret.toString();
    }
}
