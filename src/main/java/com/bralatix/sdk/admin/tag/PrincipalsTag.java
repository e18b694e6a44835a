package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * A tag that iterates through a list of Principals, setting each one as the current
 * Principal in the scope.
 *
 * @see Principal
 */
public abstract class PrincipalsTag
	extends SimpleIteratorLoopTag<Principal>
{
	/**
	 * Construct a new <code>PrincipalsTag</code> based on a Configuration script
	 */
	public PrincipalsTag( Configuration config )
	{
		super( config );
	}

	/**
	 * Each iteration replaces the current Principal in the scope, so nested tags see the element
	 * being visited rather than the enclosing one.
	 */
	@Override
	protected void modifyScope( Scope scope, Iterable<? extends Principal> values, Principal value, int loopCounter )
	{
		scope.setCurrent( Principal.class, value );
	}
}
