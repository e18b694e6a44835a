/*
 * Supplies the entry set for the inherited contains check by reading this tag's variable from the
 * scope as an EntrySet.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

/**
 * {@link EntrySetContains} that uses a variable as {@link EntrySet}.
 */
public final class VariableEntrySetContains extends EntrySetContains {
	public VariableEntrySetContains(Configuration config) {
		super(config);
	}


	@Override
	protected final EntrySet getEntrySet(final Scope scope) {
		// The lookup is left to the VariableTag helper.
		return (VariableTag.getVariableValue(this, scope, EntrySet.class));
	}

}
