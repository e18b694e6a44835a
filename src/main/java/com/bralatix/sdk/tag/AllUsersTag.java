/*
 * User set loop over all of the journal's users, with status filtering and sorting left to
 * AbstractUserSetTag.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

public final class AllUsersTag extends AbstractUserSetTag {
    public AllUsersTag(Configuration info) {
        super(info);
    }

    @Override
    protected final UserSet getUserSet(Scope scope) {
        return scope.getContext().getJournal().getUsers();
    }
}
