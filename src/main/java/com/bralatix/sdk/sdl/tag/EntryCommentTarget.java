package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/** Test if the current entry is a comment with a target item, and make that target the current item. */
public class EntryCommentTarget extends BooleanScopeTag
{
	public EntryCommentTarget(Configuration config)
	{
		super(config);
	}

	public boolean isTrue(Scope scope)
	{	
		Item target = getTargetItem(scope.getCurrentEntry());
		if (target == null)
			return false;
		
		// Replaces the scope's current item only when there is a target.
		scope.setCurrentItem(target);
		return true;
	}

	/**
	 *  If the current entry is a comment, return the associated Item
	 * @param msg Current Entry
	 * @return the associated Item if msg is a comment, or null otherwise
	 */
	public static final Item getTargetItem(Entry msg)
	{
		if (msg == null)
			return null;

		if ( ! msg.isComment() )
			return null;
		
		return msg.getCommentTarget();
	}

}
