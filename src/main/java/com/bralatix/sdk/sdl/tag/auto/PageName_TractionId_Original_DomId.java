/*
 * Text SDL tag writing getDomId of the entry returned by getOriginal on current.PageName's
 * traction id, logging instead of throwing when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getOriginal().getDomId()
 */
public final class PageName_TractionId_Original_DomId extends Tag {
	public PageName_TractionId_Original_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The dom id is passed unconverted, with no String.valueOf, so write_if_not_null
			// receives exactly what getDomId returns.
			write_if_not_null(writer,
					scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getOriginal()
							.getDomId()
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
