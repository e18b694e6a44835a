package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the original id of the entry's milestone goal.<br>
 *
 */
public final class Entry_MilestoneGoal_OriginalId
	extends Tag
{
	/**
	 * Returns the original id of the entry's milestone goal.<br>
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
			// String.valueOf always yields non-null text, so write_if_not_null never skips this
			// value once the chain succeeds.
			write_if_not_null(out, String.valueOf(scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getOriginalId()));
		}
		catch (NullPointerException ex)
		{
			// A broken chain logs a missing-object warning and writes nothing.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
