/*
 * Tag that writes the server's read-only reason; the context is fetched from the scope and passed
 * back into getReadOnlyReason, all inside the lambda the inherited helper runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Server_ReadOnlyReason extends Tag
{
    public Server_ReadOnlyReason(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getContext().getServer().getReadOnlyReason(scope.getContext()));
	}
}
