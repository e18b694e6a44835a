/*
 * Condition tag that holds only when the scope has a current reference. As a side effect, it makes
 * that reference's author the scope's current user, so nested tags work on the author.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

public class ReferenceAuthor
	extends BooleanScopeTag
{
	public ReferenceAuthor(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope)
	{
		Reference reference = scope.getCurrentReference();
		if (reference != null) {
			User author = reference.getAuthor();
			scope.setCurrentUser(author);
			return true;
		}
		else {
			return false;
		}
	}
}
