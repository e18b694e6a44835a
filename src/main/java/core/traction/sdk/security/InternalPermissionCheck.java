/*
 * Defines a one-method check run against a security manager, reporting refusal by throwing
 * AuthenticationException.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;

import tsi.sdk.TractionSecurityManager_;

public interface InternalPermissionCheck 
{
	public void checkX(final TractionSecurityManager_ securityManager) throws AuthenticationException;
}
