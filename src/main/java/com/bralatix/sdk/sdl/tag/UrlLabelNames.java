/*
 * Loops over the label names of the context URL, setting each as the current label name in a child
 * scope and evaluating the body for it, starting at the skip index.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.tag.LabelNameTag;

/**
 * Loop over the names of the labels in the URL.
 *
 *
 */
public class UrlLabelNames extends LoopTag
{
	public UrlLabelNames(Configuration config)
	{
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		int loopcounter = 0;
		Scope s = scope.create(this);

		LabelName[] names = scope.getContext().getUrl().getLabelNames().toArray(new LabelName[0]);
		if (names.length > 0)
		{
			final int max = getMaxAttribute(scope);

			for (int i = getSkipAttribute(scope); i < names.length; i++)
			{
				// The second argument tells whether another name follows this one.
				if (!shouldContinueLoop(loopcounter++, i + 1 < names.length, s, max))
				{
					break;
				}

				LabelNameTag.setCurrentLabelName(s, names[i]);
				evalChildren(s, out);
			}
		}
		// Reached even when the URL has no label names, with loopcounter still zero.
		evalNones(loopcounter, s, out);
	}
}
