package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Logo_Image_Height&gt;
 * </P>
 * 
 * <P>
 * Contains the Height of the current Logo.Image
 * </P>
 */
public final class Logo_Image_Height extends Tag {

    /**
     * Writes nothing if there is no current logo or it has no image; the failure is logged.
     */
    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    // String.valueOf never yields null here, so a present image always writes its height, even
	    // when it is 0.
	    write_if_not_null(writer, String.valueOf(scope.getCurrentLogo().getImage().getHeight()));
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
