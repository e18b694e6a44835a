/*
 * Reports, as an SDL condition, whether the name of the operation in current.PageNameOperation is
 * a draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns <code>true</code> if the PageName of the current operation is a draft.
 */
public final class PageNameOperation_Name_Draft extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().isDraft();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Only reached after a caught exception, so callers cannot tell a logged failure from a
        // name that is not a draft.
        return false;
    }
}
