/*
 * Supplies the scope's current user as the value that the inherited ScopeHasCurrent condition
 * checks.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasUser extends ScopeHasCurrent<User> {

    @Override
    protected final User getCurrent(final Scope scope) {
        return scope.getCurrentUser();
    }

}
