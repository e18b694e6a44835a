/*
 * Writes the status of the target's original for the current page name operation, computed with
 * the scope's context and rendered as text. Failures while looking it up or computing it are
 * logged and do not stop rendering.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.status
 * </p>
 */
public final class PageNameOperation_Target_Original_Status extends Tag
{
 public PageNameOperation_Target_Original_Status(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original status.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // getStatus takes the scope's context as input; the result is held as Object and
            // turned into text with String.valueOf on the next line.
            Object status = pageNameOperation.getTarget().getOriginal().getStatus(sdlScope.getContext());
            this.write_if_not_null(writer, String.valueOf(status));
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // Any other runtime failure, including one thrown inside getStatus, is logged with a
            // generic message and then ignored.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
