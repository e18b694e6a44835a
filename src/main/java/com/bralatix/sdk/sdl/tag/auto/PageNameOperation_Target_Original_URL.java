/*
 * Writes the URL of the target's original for the current page name operation, built with the URL
 * generator the scope currently holds. Errors during lookup or URL building are logged rather than
 * thrown.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.url
 * </p>
 */
public final class PageNameOperation_Target_Original_URL extends Tag
{
 public PageNameOperation_Target_Original_URL(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original url.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // The URL is built by the scope's current generator, so its form follows that
            // generator; the result goes to write_if_not_null unconverted.
            this.write_if_not_null(writer, pageNameOperation.getTarget().getOriginal().getURL(sdlScope.getCurrentUrlGenerator()));
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // This includes runtime errors raised while getURL runs, before anything is written;
            // they are logged and swallowed.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
