/*
 * Writes the URL of the target's project, built with the scope's current URL generator, for the
 * scope's PageNameOperation; failures produce a logged warning and no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.url
 * </p>
 */
public final class PageNameOperation_Target_Project_Url extends Tag
{

/**
 * The tag will output the target project url.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            this.write_if_not_null(writer, pageNameOperation.getTarget().getProject().getUrl(sdlScope.getCurrentUrlGenerator()));
        } catch(NullPointerException e) {
            // Logging replaces output here: nothing has been written yet, because the failing
            // chain is evaluated before write_if_not_null is called.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
