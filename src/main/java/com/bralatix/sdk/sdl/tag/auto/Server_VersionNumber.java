/*
 * Tag that writes the server's version number as the server returns it, with no conversion, by
 * passing a lookup lambda to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Server_VersionNumber extends Tag
{
    public Server_VersionNumber(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getContext().getServer().getVersionNumber());
	}
}
