package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;

/**
 * Same as the superclass, except that it throws a configuration exception. 
 *
 */
public final class ThrowConfigurationException extends Throw
{
	public ThrowConfigurationException(Configuration config)
	{
		super(config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final RuntimeException exception( Scope aScope )
	{
		// Throws here rather than returning, so the caller's throw statement is never reached with
		// a value.
		throw new ConfigurationException( super.getMessage( aScope, "Configuration error" ) );
	}
}
