package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class ServerSettings_CopyrightNotice extends Tag
{
	public ServerSettings_CopyrightNotice(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
	{
		// The setting is read inside a lambda, and the inherited helper does the writing to out.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
			return scope.getContext().getServer().getSettings().getCopyrightNotice();
		});
	}
}
