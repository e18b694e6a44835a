package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return boolean value of SDL tag Author.active.
 *
 */

public final class Entry_Author_Active extends com.bralatix.sdk.sdl.BooleanTag
{

    /* *** PUBLIC METHODS ****************************************************** */

    /**
     * Boolean check for this tag.
     *
     * @return                      The tag's value, or false if it could not be evaluated.
     */
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
    {
        try {
            // A null entry or a null author throws NullPointerException, which is logged below.
            return scope.getCurrentEntry().getAuthor().isActive();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // Failure reads as false, the same as an inactive author.
        return false;
    }

}
