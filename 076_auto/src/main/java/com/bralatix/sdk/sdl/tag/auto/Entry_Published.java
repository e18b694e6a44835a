/*
 * Answers whether the current entry is published, and answers false when the entry is missing or
 * the check throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Auto-generated class. */
public final class Entry_Published extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().isPublished();
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
        
        // This line is reached only after a caught exception, so false is the fallback answer.
        return false;
    }

    
}
