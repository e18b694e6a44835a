package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out the Rapid Selector error message if
 * one occurs.
 *
 * @see RsError
 */
public final class RsErrorMessage extends Tag {

	/**
	 * Configuration time constructor.
	 * 
	 * @param config
	 *            the configuration.
	 */
	public RsErrorMessage(Configuration config) {
		super(config);
	}

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        //will print what the last error was (which should be null if none)
        String error = scope.getContext().getFormParser().getRapidSelectorError();
        if (error != null) {
            out.print(error);
        }
    }

}
