/*
 * Gives the foreach loop the ids of the current entry's comment-thread ancestors as its source
 * list.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

public final class EntryCommentThreadAncestorIds extends SimpleAbstractForeach<TractionId>
{
	public EntryCommentThreadAncestorIds(final Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public final List<TractionId> getSource(final Scope scope)
	{
		final Entry entry = scope.getCurrentEntry();
		if(entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			// Null is returned, rather than an empty list, when no entry is in scope; a warning is
			// logged first.
			return null;
		}

		return entry.getCommentThreadAncestors();
	}

}
