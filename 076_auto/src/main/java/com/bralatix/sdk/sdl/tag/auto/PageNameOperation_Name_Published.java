/*
 * Reports the isPublished flag of the name of the operation in current.PageNameOperation as an SDL
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns <code>true</code> if the PageName of the current operation has been published.
 */
public final class PageNameOperation_Name_Published extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isPublished();
        }
        catch ( final NullPointerException e ) {
            // A null operation or name is logged here as a missing object.
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Every caught failure ends here, so a missing operation reads as unpublished to the
        // template.
        return false;
    }
}
