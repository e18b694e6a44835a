package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Logo_Link&gt;
 * </P>
 * 
 * <P>
 * Link of the current logo.
 * </P>
 */
public final class Logo_Link extends Tag {

    /**
     * Writes nothing when there is no current logo; the failure is logged rather than thrown.
     */
    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer, scope.getCurrentLogo().getLink());
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
