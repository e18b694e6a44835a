package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the root URL as fully qualified by the current
 * url generator.
 */
public class UrlRoot extends Tag
{
	public UrlRoot(Configuration config) {
		super(config);
	}

    @Override
	public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // The root is "/" made absolute by the generator currently in scope, which an enclosing
        // tag may have replaced.
        out.print(scope.getCurrentUrlGenerator().fullyQualify("/"));
    }

}
