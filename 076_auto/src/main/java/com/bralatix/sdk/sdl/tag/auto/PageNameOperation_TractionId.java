/*
 * Writes the traction id of the PageNameOperation held in the scope, converted to text; a missing
 * operation or any other runtime failure is logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.traction_id
 * </p>
 */
public final class PageNameOperation_TractionId extends Tag
{

/**
 * The tag will output the traction id.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // Only one call follows the lookup, so a NullPointerException here points to a null
            // operation or a failure inside getTractionId.
            Object tractionId = pageNameOperation.getTractionId();
            this.write_if_not_null(writer, String.valueOf(tractionId));
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
