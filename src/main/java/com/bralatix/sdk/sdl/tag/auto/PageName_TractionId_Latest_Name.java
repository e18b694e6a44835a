/*
 * Text SDL tag writing getName of the latest entry under current.PageName's traction id, logging
 * rather than throwing when a step fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getName()
 */
public final class PageName_TractionId_Latest_Name extends Tag {
	public PageName_TractionId_Latest_Name(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// getName is passed as is, without the String.valueOf wrapping that the id-style tags
			// apply, so write_if_not_null receives the raw value.
			write_if_not_null(writer,
					scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getName()
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
