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
public final class PersonalDraft_AutoSave extends BooleanTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PersonalDraft_AutoSave(final Configuration config) {
		// The configuration is passed to the base tag unchanged. The flag is read from the
		// PersonalDraft current on the scope, not from a PageName. Any failure in reading it gives
		// false through the default error handling, the same result as an unset flag.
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
		return isTrueWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PersonalDraft.class).isAutoSave(), false);
	}

}
