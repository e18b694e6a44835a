/*
 * Builds the HTML title for the login history view. The title is the current-user view name when
 * the view has no target user or targets the requesting user; otherwise it is the generic view
 * name, then " > " and the target user's display name.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

public final class AuthenticationHistoryTitles extends TitleProvider {

    public AuthenticationHistoryTitles(final ViewAssembly assembly) {
        super(assembly);
    }

    private final boolean isForRequestingUser() {
        final User targetUser = context.getDefaultJournalRequest().getTargetUser();
        if (targetUser == null) {
            return true;
        }
        if (context.getUser().equals(targetUser)) {
            return true;
        }
        return false;
    }

    @Override
    public final String getHtmlTitle() {
        if (isForRequestingUser()) {
            return i18n.core("loginhistory_viewname_current_user");
        }
        // This line is reached only when the target user is set and differs from the requesting
        // user.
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
