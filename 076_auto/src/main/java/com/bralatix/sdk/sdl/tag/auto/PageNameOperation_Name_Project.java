/*
 * Supplies to the ProjectTag base the project reached through the name of the operation in
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Returns the {@link Project} of the PageName of the current operation.
 */
public final class PageNameOperation_Name_Project extends ProjectTag {

    @Override
    protected final Project getProject( final Scope scope ) {
        try {
            final PageNameOperation obj = (PageNameOperation) scope.getVariable( "current.PageNameOperation", PageNameOperation.class );
            return obj.getName().getProject();
        }
        catch ( final NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        }
        catch ( final RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so a missing operation or name reaches the base
        // class as a null project.
        return null;
    }
}
