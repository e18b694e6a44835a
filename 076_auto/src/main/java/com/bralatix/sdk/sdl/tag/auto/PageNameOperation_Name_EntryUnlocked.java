/*
 * Evaluates to whether the entry of the operation's name is unlocked, using the operation stored
 * in current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns <code>true</code> if the entry of the PageName of the
 * current operation is unlocked.
 */
public final class PageNameOperation_Name_EntryUnlocked extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // Calls isEntryUnlocked itself rather than negating isEntryLocked, so on a readable
            // name the answer depends only on this getter.
            return obj.getName().isEntryUnlocked();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        return false;
    }
}
