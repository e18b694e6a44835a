/*
 * Writes the report of the SDLException in the scope variable current.SDLException straight to the
 * output as plain text.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class SdlWarningText extends Tag {
	public SdlWarningText(Configuration config) {
		super(config);
	}


	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// A missing variable or a value of another type throws, the exception is swallowed,
			// and nothing is printed.
			SDLException e = (SDLException) scope.getVariable("current.SDLException");
			e.report(out);
		} catch (ClassCastException c) {
			/* ignore */
		} catch (NullPointerException n) {
            /* ignore */
		}
	}

}
