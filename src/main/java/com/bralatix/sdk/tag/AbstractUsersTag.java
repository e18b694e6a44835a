/*
 * Loop tag over users: getValues wraps the outer scope in a UserIteratorProvider whose iterator()
 * calls the subclass's getUserIterator, and modifyScope makes each looped user the scope's current
 * user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public abstract class AbstractUsersTag extends IteratorLoopTag<User, AbstractUsersTag.UserIteratorProvider> {
    /**
     * Wrapper for the user iterator which can be used as a java Iterable for a "for" loop.
     */
    public final class UserIteratorProvider implements Iterable<User> {
        private final Scope scope;

        private UserIteratorProvider(Scope scope) {
            this.scope = scope;
        }

        @Override
        public final UserIterator iterator() {
            // The iterator is not cached; each iterator() call asks getUserIterator again with the
            // stored scope.
            return getUserIterator(scope);
        }
    }


    public AbstractUsersTag(Configuration config) {
        super(config);
    }
    protected abstract UserIterator getUserIterator(Scope scope);

    @Override
    protected final UserIteratorProvider getValues(final Scope scope, final Scope localScope) {
        // localScope is ignored; the provider keeps only the outer scope.
        return new UserIteratorProvider(scope);
    }

    @Override
    protected void modifyScope(final Scope scope, UserIteratorProvider values, final User value, final int loopCounter) {
        scope.setCurrentUser(value);
    }

}
