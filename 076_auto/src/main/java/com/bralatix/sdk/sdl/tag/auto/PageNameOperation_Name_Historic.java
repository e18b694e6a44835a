/*
 * Evaluates to the historic flag of the name belonging to the operation in
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag tests if the PageName of the current operation is historic.
 */
public final class PageNameOperation_Name_Historic extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isHistoric();
        }
        catch ( final NullPointerException e ) {
            // A null operation or name is reported through the missing-object warning.
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Both catch blocks fall through to here, so any logged failure counts as not historic.
        return false;
    }
}
