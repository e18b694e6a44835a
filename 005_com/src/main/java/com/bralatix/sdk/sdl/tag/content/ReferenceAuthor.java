/*
 * Makes the author of the current reference the scope's current user and returns true; with no
 * reference in scope, it leaves the user unchanged and returns false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class ReferenceAuthor extends BooleanScopeTag
{
    public ReferenceAuthor()
    {
        super();
    }

    @Override
    public boolean isTrue(Scope scope)
    {
        Reference reference = scope.getCurrentReference();
        if (reference != null)
        {
            User author = reference.getAuthor();
            scope.setCurrentUser(author);
            return true;
        }

        return false;
    }
}
