/*
 * Writes the dom id of the traction id belonging to the current page name operation. A missing
 * object or any runtime error is logged, and rendering continues without output from this tag.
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
 * SDL tag. Provides support for $PageNameOperation.traction_id.dom_id
 * </p>
 */
public final class PageNameOperation_TractionId_DomId extends Tag
{
 public PageNameOperation_TractionId_DomId(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the traction id dom id.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // A null operation or traction id throws here, so the write below is skipped and the
            // missing-object handler runs.
            String domId = pageNameOperation.getTractionId().getDomId();
            this.write_if_not_null(writer, domId);
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // Any other runtime failure from the getters is logged with a generic message and then
            // ignored.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
