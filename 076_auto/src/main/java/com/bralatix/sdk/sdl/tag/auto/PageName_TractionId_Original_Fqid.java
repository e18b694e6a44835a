/*
 * Writes, as text, getFqid of the original object reached from current.PageName through
 * getTractionId and getOriginal, logging runtime failures rather than propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getOriginal().getFqid()
 */
public final class PageName_TractionId_Original_Fqid extends Tag {

	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The whole chain is evaluated before write_if_not_null runs, so a failure at any step
			// writes nothing and is caught below.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getOriginal()
							.getFqid())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
