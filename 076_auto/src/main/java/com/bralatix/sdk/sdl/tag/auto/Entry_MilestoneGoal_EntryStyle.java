package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Returns the entry milestone goal's entry style.<br>
 *
 */
public final class Entry_MilestoneGoal_EntryStyle
	extends Tag
{
	/**
	 * Returns the entry milestone goal's entry style.<br>
	 *
	 * @param scope The current scope.<br>
	 * @param out The current output stream.<br>
	 *
	 * @throws IOException
	 */
	public final void eval(Scope scope, PrintWriter out)
		throws IOException
	{
		// Nothing is written when the chain breaks; the warning is only logged, so the template
		// output simply omits this value.
		try
		{
			write_if_not_null(out, 
							  scope.getCurrentEntry()
								   .getMilestoneGoal(scope.getCurrentJournalRequest())
								   .getEntryStyle());
		}
		catch (NullPointerException ex)
		{
			// NullPointerException is handled first so that missing objects get the missing-object
			// warning instead of the generic one.
			logMissingObjectWarning(scope, ex);
		}
		catch (RuntimeException ex)
		{
			logWarning(scope, ex, "Unexpected SDL tag evaluation error");
		}
	}

}
