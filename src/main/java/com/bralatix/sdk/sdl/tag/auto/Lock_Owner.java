package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class Lock_Owner extends AbstractUserTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Owner(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final User getUser(Scope scope){
		// Supplies the lock owner to the shared user tag. null is the fallback passed to the
		// helper, so a failed lookup can yield no user rather than an exception.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(Lock.class).getOwner(), null);
	}
}
