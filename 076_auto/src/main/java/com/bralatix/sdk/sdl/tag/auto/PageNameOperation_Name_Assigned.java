/*
 * Tests whether the name of the operation in current.PageNameOperation is assigned, giving an SDL
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tests if the PageName of the current operation is assigned.
 */
public final class PageNameOperation_Name_Assigned extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // A null operation or a null getName result throws NullPointerException on this chain,
            // which the first catch logs as a missing object.
            return obj.getName().isAssigned();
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
