package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the count of inline image attachments associated with the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_InlineImageCount
	extends Tag
{
	/**
	 * Returns the count of inline image attachments associated with the current entry's milestone goal.<br>
	 *
	 * @param scope The current scope.<br>
	 * @param out The current output stream.<br>
	 *
	 * @throws IOException
	 */
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		try
		{
			// String.valueOf renders the count as text; for a numeric count that is never null, so
			// the count, including 0, is always written.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getInlineImageCount()));
		}
		catch (NullPointerException ex)
		{
			// No output is produced when the entry or goal is missing; the warning is logged
			// instead.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
