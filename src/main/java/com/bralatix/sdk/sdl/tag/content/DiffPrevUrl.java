/*
 * Prints the diff URL from the nearest visible version before the current entry version in its
 * history to the current version. Nothing is printed when no such version exists.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DiffPrevUrl extends Tag
{
	public DiffPrevUrl(Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		final Entry entry = scope.getCurrentEntry();

		// The set is copied to an array so it can be walked backwards by index.
		final TractionId[] history = entry.getHistoryIds().toArray(TractionId[]::new);

		TractionId prevId = null;
		final TractionId currentId = entry.getTractionId();
		boolean sawCurrent = false;

		for(int i = history.length - 1; i >= 0; i--)
		{
			if(history[i].equals(currentId))
			{
				sawCurrent = true;
				continue;
			}

			if(sawCurrent == false)
			{
				continue;
			}

			prevId = history[i];
			if(prevId.isVisible(scope.getContext()) == false)
			{
				prevId = null;
				continue;
			}
			break;
		}

		if(prevId != null)
		{
			// The earlier version comes first, giving the same earlier-to-later order that
			// DiffNextUrl uses.
			out.print(scope.getCurrentUrlGenerator().diff(prevId, currentId));
		}

	}
}
