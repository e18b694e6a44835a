/*
 * Writes getSectionId of the latest entry under current.PageName's traction id straight to the
 * writer, logging any runtime failure from the chain.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getSectionId()
 */
public final class PageName_TractionId_Latest_SectionId extends Tag {
	public PageName_TractionId_Latest_SectionId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The section id goes in without String.valueOf, unlike the id and fqid tags, so
			// write_if_not_null gets the value exactly as returned.
			write_if_not_null(writer,
					scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getSectionId()
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
