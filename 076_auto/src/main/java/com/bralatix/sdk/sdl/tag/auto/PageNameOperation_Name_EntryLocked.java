/*
 * Evaluates to whether the entry of the operation's name is locked, reading the operation from
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns <code>true</code> if the entry of the PageName of the
 * current operation is locked.
 */
public final class PageNameOperation_Name_EntryLocked extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isEntryLocked();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Any caught failure lands here, so for a missing operation both this tag and the
        // entry-unlocked tag evaluate to false at once.
        return false;
    }
}
