package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class Lock_Expiration extends DateTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Expiration(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Date getDate(Scope scope){
		// Returns the expiration of the current Lock for the date tag to format. null is passed as
		// the fallback, so a failed lookup can leave the tag with no date.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(Lock.class).getExpiration(), null);
	}
}
