package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.ResultsBuilderFailureException;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

/**
 * Extends {@link Entries} to emit the results already compiled into a variable.
 * 
 */
public final class EntrySetVariableEntries extends Entries {

	/**
	 * Returns a <code>EntrySetVariableEntries</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntrySetVariableEntries(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	protected final EntrySet getAlreadyCompiledEntrySet(Scope scope) {
		final EntrySet set = VariableTag.getVariableValue(this, scope, EntrySet.class);
		if (set == null) {
			// A missing variable ends result building with an exception instead of yielding an
			// empty set.
			throw new ResultsBuilderFailureException(
					"No EntrySet could be found for this EntrySet variable tag.",
					new MissingObjectException());
		}
		return set;
	}

}
