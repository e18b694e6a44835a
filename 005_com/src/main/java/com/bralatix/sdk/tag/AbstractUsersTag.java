/*
 * Base loop tag over users: getValues wraps the outer scope in a provider, the inherited loop
 * takes its iterator from the subclass hook, and modifyScope makes each user current for the body.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public abstract class AbstractUsersTag extends IteratorLoopTag<User, AbstractUsersTag.UserIteratorProvider> {

	public final class UserIteratorProvider implements Iterable<User> {
		private final Scope scope;

		private UserIteratorProvider(Scope scope) {
			this.scope = scope;
		}

		@Override
		public final UserIterator iterator() {
			// Each call asks the subclass again, so iterating the provider a second time starts
			// over with a fresh iterator.
			return getUserIterator(scope);
		}

	}
	
	@Override
	protected final UserIteratorProvider getValues(Scope scope, Scope loopScope) {
		return new UserIteratorProvider(scope);
	}

	/**
	 * Subclasses must supply a list of users to loop through. 
	 */
	protected abstract UserIterator getUserIterator(Scope scope);
	
	@Override
	protected void modifyScope(Scope scope, UserIteratorProvider saveValues, User value, int loopIdx) {
		scope.setCurrentUser(value);
	}
}
