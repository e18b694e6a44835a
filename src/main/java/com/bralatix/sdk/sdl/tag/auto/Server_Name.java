/*
 * Tag that writes the name of the context's server: eval hands the inherited write helper a
 * lambda, so the lookup runs inside that helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Server_Name extends Tag
{
    public Server_Name(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getContext().getServer().getName());
	}
}
