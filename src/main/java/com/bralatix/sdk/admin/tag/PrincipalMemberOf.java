package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;

/**
 * Iterate over all the Principals that the current Principal is a member of, populating
 * the current Principal for each iteration of the contained content. This tag requires
 * that a Principal has been defined in the current scope.
 * 
 * @see Principal
 * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag
 */
public final class PrincipalMemberOf
	extends PrincipalsTag
{
	/**
	 * Construct a new <code>PrincipalMemberOf</code> based on a Configuration script
	 */
	public PrincipalMemberOf( Configuration config )
	{
		super( config );
	}

	/**
	 * Get all the Principals that the current principal is a member of. This tag requires
	 * that a Principal has already been defined and is available in the current scope.
	 */
	@Override
	protected final Iterable<? extends Principal> getValues( Scope scope, Scope localScope )
	{
		Iterable<? extends Principal> ret = null;
		// A missing Principal logs a warning and returns null rather than an empty list, so the
		// loop body is not evaluated.
		Principal p = scope.getCurrent( Principal.class );
		if ( p == null )
			logMissingObjectWarning( scope, Principal.class );
		else
		{
			// A fresh list is filled by getMemberOf on each call, so every evaluation reflects the
			// current membership.
			ArrayList<Principal> principals = new ArrayList<Principal>();
			p.getMemberOf( scope.getContext(), principals );
			ret = principals;
		}
		return ret;
	}
}
