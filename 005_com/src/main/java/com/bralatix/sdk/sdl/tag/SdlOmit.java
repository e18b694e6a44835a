/*
 * Evaluates its children for their side effects, such as variable changes, but gives them the
 * factory's createNullPrintWriter writer instead of out, so their text never reaches out.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class SdlOmit extends Tag
{
	public SdlOmit(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		evalChildren(scope, scope.getContext().getSdkFactory().createNullPrintWriter());
	}
}
