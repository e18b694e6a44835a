/*
 * Prints the diff URL from the current entry version to the first visible version after it in the
 * entry's history. Nothing is printed when no such version exists.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SortedSet;

public class DiffNextUrl extends Tag
{
	public DiffNextUrl(Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final Entry entry = scope.getCurrentEntry();
		final SortedSet<? extends TractionId> history = entry.getHistoryIds();
		final TractionId currentId = entry.getTractionId();

		TractionId nextId = null;
		boolean sawCurrent = false;

		// Walks the history in set order, skips every id up to and including the current one, and
		// keeps the first later id that is visible. Example: history a, b, c, d with current b and
		// c invisible gives d. If the current id is absent from the history, nothing is chosen.
		for(final TractionId tractionId : history)
		{
			if(tractionId.equals(currentId))
			{
				sawCurrent = true;
				continue;
			}

			if(sawCurrent == false)
			{
				continue;
			}

			nextId = tractionId;
			if(nextId.isVisible(scope.getContext()) == false)
			{
				nextId = null;
				continue;
			}
			break;
		}

		if(nextId != null)
		{
			// The current id comes first, so the diff runs from this version to the later one.
			out.print(scope.getCurrentUrlGenerator().diff(currentId, nextId));
		}
	}
}
