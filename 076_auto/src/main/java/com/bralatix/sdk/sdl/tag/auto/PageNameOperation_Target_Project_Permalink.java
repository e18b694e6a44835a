/*
 * Writes the permalink of the target's project, produced with the scope's current URL generator,
 * for the PageNameOperation in the scope; errors are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.permalink
 * </p>
 */
public final class PageNameOperation_Target_Project_Permalink extends Tag
{

/**
 * The tag will output the target project permalink.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // getPermalink takes the URL generator from the scope at call time, so it is read
            // fresh on each eval.
            String permalink = pageNameOperation.getTarget().getProject().getPermalink(sdlScope.getCurrentUrlGenerator());
            this.write_if_not_null(writer, permalink);
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // Reached for failures other than a null in the chain.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
