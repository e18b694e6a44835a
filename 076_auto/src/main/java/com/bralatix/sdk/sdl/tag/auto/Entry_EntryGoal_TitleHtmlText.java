/*
 * Writes the HTML-text form of the title of the current entry's goal, for the current journal
 * request, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_TitleHtmlText extends Tag
{
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		try
		{
			// The string goes to write_if_not_null as returned, without the String.valueOf
			// wrapping that several sibling tags apply.
			this.write_if_not_null(out, scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getTitleHtmlText());
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
	}
}
