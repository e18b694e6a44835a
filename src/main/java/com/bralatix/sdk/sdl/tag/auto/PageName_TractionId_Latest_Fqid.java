/*
 * Text SDL tag that writes getFqid of the latest entry under current.PageName's traction id to the
 * writer; a null link stops evaluation before write_if_not_null is called, and the failure is
 * logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the value of PageName.getTractionId().getLatest().getFqid()
 */
public final class PageName_TractionId_Latest_Fqid extends Tag {
	public PageName_TractionId_Latest_Fqid(Configuration configuration) {
		super(configuration);
	}


	public final void eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// String.valueOf turns the id into text before write_if_not_null sees it.
			write_if_not_null(writer,
					String.valueOf(scope
							.getVariable("current.PageName", PageName.class)
							.getTractionId()
							.getLatest(scope.getContext())
							.getFqid())
			);
		} catch (NullPointerException ne) {
			logMissingObjectWarning(scope, ne);
		} catch (RuntimeException re) {
			logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}

}
