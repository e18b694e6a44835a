/*
 * Writes getType of the latest entry under current.PageName's traction id as text, logging
 * failures instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getType()
 */
public final class PageName_TractionId_Latest_Type extends Tag {
	public PageName_TractionId_Latest_Type(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The value passes through String.valueOf first, and getType takes no context, unlike
			// getLatest before it.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getType())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			// An IOException is not caught here and leaves through eval's throws clause.
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
