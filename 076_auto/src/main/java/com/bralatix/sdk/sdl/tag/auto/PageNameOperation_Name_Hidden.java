/*
 * Tests whether the name of the operation held in current.PageNameOperation is hidden, as a
 * boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag returns <code>true</code> if the PageName of the current operation is
 * hidden.
 */
public final class PageNameOperation_Name_Hidden extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // A NullPointerException from this chain, whether the operation or its name is null,
            // is logged as a missing object, not as an unexpected error.
            return obj.getName().isHidden();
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
