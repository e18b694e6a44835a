package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the count of non-inline attachments associated with the current entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_NonInlineAttachmentCount
	extends Tag
{
	/**
	 * Returns the count of non-inline attachments associated with the current entry's milestone goal.<br>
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
			// String.valueOf makes the count a string, so a count of 0 is still written rather
			// than skipped.
			write_if_not_null(out, String.valueOf(scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getNonInlineAttachmentCount()));
		}
		catch (NullPointerException ex)
		{
			// A missing entry or goal writes nothing and logs a warning; the narrower catch must
			// stay first to compile.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
