/*
 * Writes the display name of the target's project for the scope's PageNameOperation; when the
 * operation, target or project is missing it logs and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.display_name
 * </p>
 */
public final class PageNameOperation_Target_Project_DisplayName extends Tag
{

/**
 * The tag will output the target project display name.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // Read into a String, so it reaches write_if_not_null without conversion.
            String displayName = pageNameOperation.getTarget().getProject().getDisplayName();
            this.write_if_not_null(writer, displayName);
        } catch(NullPointerException e) {
            // eval returns normally after logging, so a missing object never propagates out of
            // this tag.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
