/*
 * Writes the ContentId of the current Logo's Image to the output, logging a warning instead of
 * throwing when part of that chain is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Logo_Image_ContentId&gt;
 * </P>
 * 
 * <P>
 * Contains the ContentId of the current Logo.Image
 * </P>
 */
public final class Logo_Image_ContentId extends Tag {
    public Logo_Image_ContentId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    // A null logo or image anywhere in this chain raises a NullPointerException, handled by
	    // the first catch.
	    write_if_not_null(writer, scope.getCurrentLogo().getImage().getContentId());
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    // IOException is not a RuntimeException, so writer failures still propagate to the caller.
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
