package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/** Test if the current entry is a comment with a root item, and make that root the current item. */
public class EntryCommentRoot extends BooleanScopeTag
{
	public EntryCommentRoot(Configuration config)
	{
		super(config);
	}

	public boolean isTrue(Scope scope)
	{	
		Entry msg = scope.getCurrentEntry();

		Item target = null;
		// Only comments can have a root; if none is found the current item stays as it was.
		if (msg != null && msg.isComment()) {
			target = msg.getCommentRoot();
			if (target != null) {
				scope.setCurrentItem(target);
			}
		}
		return (target != null);
	}
}
