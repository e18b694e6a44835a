/*
 * Writes the name of the target's original object for the operation stored in the scope under
 * "current.PageNameOperation", following the chain operation, target, original, name. Failures are
 * logged instead of thrown, so the surrounding template keeps rendering.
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
 * SDL tag. Provides support for $PageNameOperation.target.original.name
 * </p>
 */
public final class PageNameOperation_Target_Original_Name extends Tag
{
 public PageNameOperation_Target_Original_Name(Configuration configuration) {
     super(configuration);
 }


/**
 * The tag will output the target original name.
 */
    @Override
public final void eval(Scope sdlScope, PrintWriter writer) throws IOException
    {
        try {
            // The key and class must match what the caller put into the scope; a missing variable
            // shows up on the next line as a NullPointerException.
            PageNameOperation pageNameOperation = sdlScope.getVariable("current.PageNameOperation", PageNameOperation.class);
            String name = pageNameOperation.getTarget().getOriginal().getName();
            this.write_if_not_null(writer, name);
        } catch(NullPointerException e) {
            // This catch must come before the RuntimeException catch: NullPointerException is a
            // subclass, so the reverse order would not compile.
            this.logMissingObjectWarning(sdlScope, e);
        } catch(RuntimeException e) {
            this.logWarning(sdlScope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
