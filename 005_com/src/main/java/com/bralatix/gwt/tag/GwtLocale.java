package com.bralatix.gwt.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Includes the GWT locale for the current view through the context's include manager.
 */
public final class GwtLocale extends Tag {

	public static final String VAR_PRINTED_GWT_LOCALE = "printed-gwt-locale";



	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// Output is entirely up to the include manager.
		scope.getContext().getIncludeManager().includeGwtLocale(out);
	}

}
