/*
 * Evaluates to the isCurrent flag of the name held by the operation in current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag tests if the PageName of the current operation is the
 * current one.
 */
public final class PageNameOperation_Name_Current extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isCurrent();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Both catch blocks fall through to here, so a missing operation or name yields false
        // rather than an exception reaching the caller.
        return false;
    }
}
