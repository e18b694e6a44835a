package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the number of significant references associated with the current entry milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_SignificantReferencesCount
	extends Tag
{
	/**
	 * Returns the number of significant references associated with the current entry milestone goal.<br>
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
			// String.valueOf turns the count into non-null text, so a count of 0 is written rather
			// than skipped.
			write_if_not_null(out, 
							  String.valueOf(scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getSignificantReferencesCount()));
		}
		catch (NullPointerException ex)
		{
			// A missing entry or goal writes nothing; only the missing-object warning is logged.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
