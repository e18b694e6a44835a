/*
 * Writes getId of the latest entry found via current.PageName and getTractionId; exceptions from
 * the chain are logged instead of reaching the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getId()
 */
public final class PageName_TractionId_Latest_Id extends Tag {
	public PageName_TractionId_Latest_Id(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Only runtime exceptions are caught here; an IOException leaves through the throws clause to
	 * the caller.
	 */
	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The id is converted with String.valueOf before writing.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getId())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
