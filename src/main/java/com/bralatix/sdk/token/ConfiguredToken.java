package com.bralatix.sdk.token;

/**
 * A {@link TextToken} whose instances are defined by configuration.
 * 
 */
public interface ConfiguredToken extends TextToken {
	
	/**
	 * @return whether this token was created automatically rather than defined by configuration.
	 */
	public boolean wasAutomaticallyCreated();
	
}
