/*
 * Supplies the author of the current entry's published version to the UserTag base class, and
 * returns null after logging when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/** Auto-generated class. */
public final class Entry_PublishedVersionAuthor extends UserTag
{
    protected final User getUser(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPublishedVersionAuthor();
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
        
        // This line is reached only after a caught exception; callers get null rather than an
        // exception.
        return null;
    }
}
