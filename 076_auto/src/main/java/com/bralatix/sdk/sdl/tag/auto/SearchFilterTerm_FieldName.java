/*
 * Writes the field name of the search filter term stored in the scope under
 * "current.SearchFilterTerm".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.IOException;
import java.io.PrintWriter;

public final class SearchFilterTerm_FieldName extends Tag
{
	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			write_if_not_null(_writer, _context.getVariable("current.SearchFilterTerm", SearchFilterTerm.class).getFieldName());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
