/*
 * Writes the type of the target's original for the current page name operation as text. Unlike the
 * status tag, it passes no context; errors are logged and rendering goes on.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.type
 * </p>
 */
public final class PageNameOperation_Target_Original_Type extends Tag
{
 public PageNameOperation_Target_Original_Type(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original type.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // getType's result is kept as Object, so the written text comes from that object's own
            // toString via String.valueOf.
            Object type = pageNameOperation.getTarget().getOriginal().getType();
            this.write_if_not_null(writer, String.valueOf(type));
        } catch(NullPointerException e) {
            // Reached for a missing operation, target or original; it is logged as a missing
            // object and the write is skipped.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
