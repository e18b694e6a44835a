/*
 * Writes the id of the target's project, converted to text, for the PageNameOperation held in the
 * scope; any runtime failure along the way is logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.id
 * </p>
 */
public final class PageNameOperation_Target_Project_Id extends Tag
{

/**
 * The tag will output the target project id.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            Object id = pageNameOperation.getTarget().getProject().getId();
            // String.valueOf is used because the id is held as an Object; it converts through
            // toString whatever its runtime type.
            this.write_if_not_null(writer, String.valueOf(id));
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
