/*
 * Writes the server's bumped version string, taken from the scope's context, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Server_BumpedVersion extends Tag
{
	public Server_BumpedVersion(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
	{
		// The value is fetched inside a lambda, and the inherited helper writes it to out.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getContext().getServer().getBumpedVersion();
		});
	}
}
