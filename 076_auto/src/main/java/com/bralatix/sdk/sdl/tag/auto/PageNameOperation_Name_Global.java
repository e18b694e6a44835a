/*
 * Gives an SDL condition that is true when the name of the operation in current.PageNameOperation
 * is global.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tests if the PageName of the current operation is global.
 */
public final class PageNameOperation_Name_Global extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isGlobal();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Reached after either catch logs its warning, so the condition falls back to false
        // whenever the operation or its name cannot be read.
        return false;
    }
}
