/*
 * Feeds the inherited foreach loop with the property names of the scope's current
 * NewNormalContentEntry, returned as its source list.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * Tag that produces a list of the property names of the current entry.
 * 
 */
public final class EditEntryPropertyNames extends SimpleAbstractForeach<String>
{
	public EditEntryPropertyNames(Configuration config)
	{
		super(config);
	}

	@Override
	public final List<String> getSource(Scope scope)
	{
		NewNormalContentEntry ne = scope.getCurrent(NewNormalContentEntry.class);
		if(ne == null)
		{
			this.logMissingObjectWarning(scope, NewNormalContentEntry.class);
			// With no entry in scope, a warning is logged and null is returned rather than an
			// empty list.
			return null;
		}

		// ImmutableList.copyOf takes a snapshot, so property changes during the loop don't alter
		// the names being iterated.
		return ImmutableList.copyOf(ne.getProperties().getPropertyNames());
	}
}
