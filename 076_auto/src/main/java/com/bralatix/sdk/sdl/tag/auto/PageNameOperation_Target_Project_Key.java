/*
 * Writes the key of the target's project for the PageNameOperation stored in the scope; a broken
 * chain or another runtime error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * SDL tag. Provides support for $PageNameOperation.target.project.key
 * </p>
 */
public final class PageNameOperation_Target_Project_Key extends Tag
{

/**
 * The tag will output the target project key.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            PageNameOperation pageNameOperation = (PageNameOperation) sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            String key = pageNameOperation.getTarget().getProject().getKey();
            this.write_if_not_null(writer, key);
        } catch(NullPointerException e) {
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            // Any RuntimeException other than a NullPointerException, such as a failed cast, lands
            // here with a fixed message.
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
