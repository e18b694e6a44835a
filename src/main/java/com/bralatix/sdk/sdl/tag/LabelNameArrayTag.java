/*
 * Base for loop tags over label names. A subclass supplies the array, eval optionally narrows it
 * with a named filter or a regex filter, and then loops with skip and max. Each name is set as
 * current in one child scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameFilter;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.LabelNameTag;

public abstract class LabelNameArrayTag extends LoopTag
{
	protected LabelNameArrayTag(Configuration config)
	{
		super(config);
	}


	/**
	 * May return null, in which case eval writes nothing, not even the evalNones output.
	 */
	abstract public LabelName[] getLabelNames(Scope s);

	public void eval (Scope scope, PrintWriter out)
		throws IOException
	{
		int loopcounter = 0;

		LabelName[] names = getLabelNames(scope);

		LabelNameFilter lnf = null;
		// The "filter" attribute takes precedence, and "regex" is read only when no filter is
		// given.
		String filter = getAttributeValue("filter", scope);
		if (filter != null)
		{
			lnf = LabelNameFilter.getFilterByName(filter);
		}
		else
		{
			String regex = getAttributeValue("regex", scope);
			if (regex != null)
			{
				lnf = LabelNameFilter.getFilterWithRegex(regex);
			}
		}

		if (lnf != null && names != null)
		{
			// The filter works on a list view of the array, and its result is copied back into a
			// new array.
			names = lnf.filter(java.util.Arrays.asList(names)).toArray(new LabelName[0]);
		}

		if (names != null)
		{
			Scope s = scope.create(this);

			if (names.length > 0)
			{
				int max = getMaxAttribute(scope);
				for (int i = getSkipAttribute(scope); i < names.length &&
					shouldContinueLoop(loopcounter++, i + 1 < names.length, s, max); i++)
				{
					LabelNameTag.setCurrentLabelName(s, names[i]);
					evalChildren(s, out);
				}
			}
			// This runs for any non-null array, including one emptied by filtering, where
			// loopcounter is still 0.
			evalNones(loopcounter, s, out);
		}
	}
}
