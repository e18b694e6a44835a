/*
 * Evaluates to whether the project behind the name of the operation in current.PageNameOperation
 * is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag tests if the Project of the PageName of the current
 * operation is active.
 */
public final class PageNameOperation_Name_Project_Active extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            // Three links, the operation, its name and the project, may each be null; any of them
            // throws NullPointerException here and the result falls back to false.
            return obj.getName().getProject().isActive();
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
