package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class Lock_Owner_NamedAccount extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Owner_NamedAccount(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// Checks whether the lock owner is a named account. false is the fallback passed to the
		// helper, so a failed lookup reads the same as not named.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(Lock.class).getOwner().isNamedAccount(), false);
	}
}
