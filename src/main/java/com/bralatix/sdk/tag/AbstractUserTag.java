package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * SDL tag which checks for and sets the current user so the returned user will be
 * {@link Scope#setCurrentUser(User) Scope.setCurrentUser(user)}.
 */
public abstract class AbstractUserTag extends BooleanScopeTag {
    /**
     * A null user makes the tag false and leaves the current user unchanged.
     */
    public AbstractUserTag(Configuration info) {
        super(info);
    }

    protected abstract User getUser(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        User user = getUser(scope);
        // Only a found user replaces the scope's current user.
        if (user != null) {
            scope.setCurrentUser(user);
            return true; // everything passed, return true;
        } else {
            return false;
        }

    }
}
