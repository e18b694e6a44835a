/*
 * Writes the encoding of the search filter stored in the scope under "current.SearchFilter",
 * looked up as a SearchFilter.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilter;

import java.io.IOException;
import java.io.PrintWriter;

public final class SearchFilter_Encoding extends Tag
{
	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			write_if_not_null(_writer, _context.getVariable("current.SearchFilter", SearchFilter.class).getEncoding());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
