/*
 * Writes the result of calling getLatest twice: first on the traction id of current.PageName, then
 * on the entry that call returns, both times with scope.getContext().
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getLatest()
 */
public final class PageName_TractionId_Latest_Latest extends Tag {
	public PageName_TractionId_Latest_Latest(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// If the first getLatest yields null, the second call throws and the
			// NullPointerException catch below logs it.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getLatest(scope.getContext()))
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
