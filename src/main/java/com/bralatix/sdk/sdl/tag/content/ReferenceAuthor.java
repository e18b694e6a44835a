/*
 * Boolean scope tag that replaces the current user with the author of the reference in scope, if
 * there is one.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Set <code>currentuser</code> to the user who authored the
 * currently scoped reference. <code>true</code> if successful.
 */

public class ReferenceAuthor extends BooleanScopeTag
{
    public ReferenceAuthor(Configuration config)
    {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope)
    {
        Reference reference = scope.getCurrentReference();
        
        if (reference != null)
        {
            User author = reference.getAuthor();
            // The result of getAuthor is set as it comes, so the tag returns true whenever a
            // reference is in scope, whatever the author value is.
            scope.setCurrentUser(author);
        	return true;
        }
        else
        {
        	return false;
        }
    }
}
