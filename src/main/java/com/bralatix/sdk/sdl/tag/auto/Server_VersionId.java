/*
 * Tag that writes the server's version id, turned into text with String.valueOf inside the lambda
 * before the inherited write helper receives it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Server_VersionId extends Tag
{
    public Server_VersionId(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> String.valueOf(scope.getContext().getServer().getVersionId()));
	}
}
