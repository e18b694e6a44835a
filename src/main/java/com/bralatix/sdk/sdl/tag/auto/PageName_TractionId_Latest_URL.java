/*
 * Writes the URL of the latest entry under current.PageName's traction id, built by getURL from
 * the scope's current URL generator; the class carries a class-wide deprecation warning
 * suppression.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getURL()
 */
@SuppressWarnings("deprecation")
public final class PageName_TractionId_Latest_URL extends Tag {
	public PageName_TractionId_Latest_URL(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The URL is passed without String.valueOf, and scope.getCurrentUrlGenerator() is read
			// at each evaluation rather than stored in the tag.
			write_if_not_null(writer,
					scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getURL(scope.getCurrentUrlGenerator())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
