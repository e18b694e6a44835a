package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;

/**
 * Iterate over the comment thread ancestors of the current entry
 * as a {@link Foreach list}.
 */
public class EntryCommentThreadAncestorIds extends Foreach
{
	public EntryCommentThreadAncestorIds(Configuration config)
	{
		super(config);
	}

	
	public Object getList(Scope scope)
	{
		Entry entry = scope.getCurrentEntry();
		if (entry == null)
			return Collections.emptyList();
		return entry.getCommentThreadAncestors();
	}
	
}
