/*
 * Writes the status of the target for the current page name operation, computed with the scope's
 * context and rendered as text. Lookup and computation failures are logged so rendering continues.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.status
 * </p>
 */
public final class PageNameOperation_Target_Status extends Tag
{
 public PageNameOperation_Target_Status(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target status.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // getStatus takes the scope's context; the result is kept as Object and converted with
            // String.valueOf before writing.
            Object status = pageNameOperation.getTarget().getStatus(sdlScope.getContext());
            this.write_if_not_null(writer, String.valueOf(status));
        } catch(NullPointerException e) {
            // Covers an absent operation variable or a null target; the case is logged as a
            // missing object.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
