/*
 * Answers whether the operation in current.PageNameOperation is incoming, for use as an SDL
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag returns <code>true</code> if the current operation is an incoming one.
 */
public final class PageNameOperation_Incoming extends BooleanTag {

    @Override
    public final boolean isTrue( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.isIncoming();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so a missing or unreadable operation reads as
        // false, the same as a non-incoming operation.
        return false;
    }
}
