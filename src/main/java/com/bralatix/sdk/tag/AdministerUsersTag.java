/*
 * User set loop over the journal's admin users; filtering by status and sorting come from
 * AbstractUserSetTag.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

public final class AdministerUsersTag extends AbstractUserSetTag {
    public AdministerUsersTag(Configuration info) {
        super(info);
    }

    @Override
    protected final UserSet getUserSet(Scope scope) {
        return scope.getContext().getJournal().getAdminUsers();
    }
}
