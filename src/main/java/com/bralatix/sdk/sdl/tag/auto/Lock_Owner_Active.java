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
public final class Lock_Owner_Active extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Owner_Active(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// Reads the owner of the current Lock, then its active flag. false is the fallback passed,
		// so a failure anywhere in the chain can read as inactive.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(Lock.class).getOwner().isActive(), false);
	}
}
