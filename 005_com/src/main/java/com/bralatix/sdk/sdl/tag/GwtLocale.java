/*
 * Asks the context's include manager to write the GWT locale include, wrapping the output in the
 * TractionPrintWriter that this call takes.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the GWT locale include for the client through the include manager.
 */
public final class GwtLocale extends Tag {
	public GwtLocale(Configuration config) {
		super(config);
	}


	public static final String VAR_PRINTED_GWT_LOCALE = "printed-gwt-locale";

	@Override
	public final void eval(final Scope scope, final PrintWriter out)
			throws IOException {
		scope.getContext().getIncludeManager().includeGwtLocale(new TractionPrintWriter(out));
	}

}
