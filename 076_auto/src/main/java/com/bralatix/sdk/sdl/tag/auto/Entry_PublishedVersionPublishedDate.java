/*
 * Supplies the current entry's published-version date to the DateTag base class, and returns null
 * after logging when the entry is missing or the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** Auto-generated class. */
public final class Entry_PublishedVersionPublishedDate extends DateTag
{
    protected final Date getDate(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPublishedVersionPublishedDate();
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
        
        // This line is reached only after a caught exception; callers receive null instead of an
        // exception.
        return null;
    }
}
