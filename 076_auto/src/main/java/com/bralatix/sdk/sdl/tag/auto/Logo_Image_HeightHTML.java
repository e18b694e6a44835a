package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Logo_Image_HeightHTML&gt;
 * </P>
 * 
 * <P>
 * Contains the HTML height of the current Logo.Image
 * </P>
 */
public final class Logo_Image_HeightHTML extends Tag {

    /**
     * Writes nothing if there is no current logo or it has no image; the failure is logged.
     */
    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer, scope.getCurrentLogo().getImage().getHeightHTML());
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
