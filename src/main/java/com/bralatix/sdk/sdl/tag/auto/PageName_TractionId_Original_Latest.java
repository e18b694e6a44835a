/*
 * Writes getLatest of the original entry, reached through current.PageName, then getTractionId,
 * then getOriginal, with getLatest given scope.getContext() and the result converted to text by
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getOriginal().getLatest()
 */
public final class PageName_TractionId_Original_Latest extends Tag {
	public PageName_TractionId_Original_Latest(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The order differs from the Latest_Original tag: here the original entry is fetched
			// first and its latest is asked for.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getOriginal()
							.getLatest(scope.getContext()))
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
