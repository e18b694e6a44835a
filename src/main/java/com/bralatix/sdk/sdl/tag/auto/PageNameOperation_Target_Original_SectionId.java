/*
 * Writes the section id of the target's original for the current page name operation. The value
 * goes to write_if_not_null without conversion, and resolution errors are logged and suppressed.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.section_id
 * </p>
 */
public final class PageNameOperation_Target_Original_SectionId extends Tag
{
 public PageNameOperation_Target_Original_SectionId(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original section id.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // The getter result is handed directly to write_if_not_null, in whatever type
            // getSectionId returns.
            this.write_if_not_null(writer, pageNameOperation.getTarget().getOriginal().getSectionId());
        } catch(NullPointerException e) {
            // Covers a missing operation, target or original; the warning is logged and this tag's
            // output is skipped.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
