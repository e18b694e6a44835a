/*
 * Writes, as text, the entry of the traction id of the scope's PageNameOperation; a null operation
 * or traction id, or any other runtime error, is logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.traction_id.entry
 * </p>
 */
public final class PageNameOperation_TractionId_Entry extends Tag
{

/**
 * The tag will output the traction id entry.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            Object entry = pageNameOperation.getTractionId().getEntry();
            // String.valueOf accepts the Object-typed entry so it can be written as text.
            this.write_if_not_null(writer, String.valueOf(entry));
        } catch(NullPointerException e) {
            // After this warning eval returns normally, leaving the writer unchanged.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
