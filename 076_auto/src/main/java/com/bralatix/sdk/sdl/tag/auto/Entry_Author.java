package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return user for SDL tag 'Entry.author'.
 *
 */

public final class Entry_Author extends com.bralatix.sdk.sdl.tag.UserTag
{

    /* *** INTERNAL METHODS **************************************************** */

    /**
     * Returns the user for this tag.
     *
     * @param   scope               The current evaluation context.
     *
     * @return                      The entry's author, or null if it could not be evaluated.
     */
    protected final com.bralatix.sdk.User getUser(com.bralatix.sdk.sdl.Scope scope)
    {
        try {
            // This returns whatever getAuthor gives, which may itself be null.
            return scope.getCurrentEntry().getAuthor();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after a caught exception. Null here therefore means either a failed
        // evaluation or an entry with no author.
        return null;
    }

}
