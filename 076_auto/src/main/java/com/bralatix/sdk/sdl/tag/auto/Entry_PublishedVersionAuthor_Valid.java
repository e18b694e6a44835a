/*
 * Answers whether the author of the current entry's published version is valid, and answers false
 * when the entry or author is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Auto-generated class. */
public final class Entry_PublishedVersionAuthor_Valid extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPublishedVersionAuthor().isValid();
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
        
        // This line is reached only after a caught exception, so a failed lookup reads as not
        // valid.
        return false;
    }

    
}
