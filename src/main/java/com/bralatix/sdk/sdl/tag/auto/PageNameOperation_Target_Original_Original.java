/*
 * Writes the original of the target's original for the current page name operation, read through
 * target and original and written as text. Errors while resolving it are logged and swallowed, so
 * the enclosing template still renders.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.original
 * </p>
 */
public final class PageNameOperation_Target_Original_Original extends Tag
{
 public PageNameOperation_Target_Original_Original(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original original.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // The value is typed only as Object, so the next line renders it through
            // String.valueOf, which uses its toString.
            Object original = pageNameOperation.getTarget().getOriginal().getOriginal();
            this.write_if_not_null(writer, String.valueOf(original));
        } catch(NullPointerException e) {
            // Reached when the operation variable, its target or the original is absent; the case
            // is logged as a missing object.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
