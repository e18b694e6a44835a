/*
 * Writes the name of the target's project for the scope's PageNameOperation. If the operation,
 * target or project is absent, a missing-object warning is logged instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.name
 * </p>
 */
public final class PageNameOperation_Target_Project_Name extends Tag
{

/**
 * The tag will output the target project name.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // Three calls are chained with no null checks; the NullPointerException branch below
            // covers a null at any step, including the operation itself.
            String name = pageNameOperation.getTarget().getProject().getName();
            this.write_if_not_null(writer, name);
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
