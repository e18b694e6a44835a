package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.ResultsBuilderFailureException;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

/**
 * A tag which returns the entries of an EntrySet object stored in a variable.
 * If no EntrySet can be found for the variable, a
 * {@link ResultsBuilderFailureException} is thrown.
 */
public final class EntrySetVariableEntries extends Entries {

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final EntrySet getAlreadyCompiledEntrySet(Scope scope) {
		// Throwing instead of returning null makes a missing variable fail the whole query, not
		// yield an empty result.
		EntrySet set = VariableTag.getVariableValue(this, scope, EntrySet.class);
		if (set == null) {
			throw new ResultsBuilderFailureException(
					"No EntrySet could be found for this EntrySet variable tag.",
					new MissingObjectException());
		}
		return set;
	}
}
