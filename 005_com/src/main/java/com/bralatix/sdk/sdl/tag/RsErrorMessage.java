/*
 * Prints the form parser's rapid selector error text to the output, and prints nothing when no
 * error is set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RsErrorMessage extends Tag {
	public RsErrorMessage(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		String error = scope.getContext().getFormParser().getRapidSelectorError();
		// Without this check a null error would be printed as the text "null".
		if (error != null) {
			out.print(error);
		}
	}

}
