/*
 * Writes the section id of the target for the current page name operation, one step shorter than
 * the original-level chain. The value goes to write_if_not_null as returned, and errors are logged
 * and suppressed.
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
 * SDL tag. Provides support for $PageNameOperation.target.section_id
 * </p>
 */
public final class PageNameOperation_Target_SectionId extends Tag
{
 public PageNameOperation_Target_SectionId(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target section id.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // A null operation or target throws here and is routed to the missing-object warning
            // below.
            this.write_if_not_null(writer, pageNameOperation.getTarget().getSectionId());
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // Other runtime errors from the getters are logged with a generic message, and this
            // tag writes nothing.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
