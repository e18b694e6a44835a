/*
 * Template tag that writes the zip path of the current Plugin in the scope, using the base class's
 * non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Plugin_ZipPath extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public Plugin_ZipPath(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // Any exception from getCurrent or getZipPath is thrown while the helper runs this lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(Plugin.class)
                            .getZipPath());
    }
}
