package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * An automatically generated tag for a property of a {@link PersonalDraft} object.
 * 
 * This tag will be available where a <code>PersonalDraft</code> object is the current one on the stack.
 * 
 */
public final class PersonalDraft_Comment extends BooleanTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PersonalDraft_Comment(final Configuration config) {
		// The configuration goes to the base tag unchanged, and no state is kept here. The flag is
		// read from the PersonalDraft current on the scope; any failure gives false through the
		// default error handling, so an error cannot be told apart from a false flag.
		super(config);
	}

	/**
	 * Returns <code>true</code> if this tag evaluates as {@link #isTrue(Scope) true} in this
	 * scope.
	 *
	 * @param currentScope  the current scope (never <code>null</code>).
	 * @return  <code>true</code> if this tag evaluates to true.
	 *
	 */
	@Override
	public final boolean isTrue(final Scope currentScope) {
		
		// return the result of calling the method on the current object.
		return isTrueWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PersonalDraft.class).isComment(), false);
	}

}
