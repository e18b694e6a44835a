/*
 * Writes the status of the latest entry found through current.PageName and getTractionId;
 * getStatus, like getLatest, takes scope.getContext().
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getStatus()
 */
public final class PageName_TractionId_Latest_Status extends Tag {
	public PageName_TractionId_Latest_Status(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// String.valueOf renders the status as text before write_if_not_null sees it.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getStatus(scope.getContext()))
			);
		} catch (NullPointerException ne) {
			// A null at any step, including a null entry from getLatest, is reported through
			// logMissingObjectWarning.
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
