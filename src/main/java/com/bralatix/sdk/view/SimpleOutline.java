/*
 * Builds an immutable outline from a flat list of headings, inserting empty placeholder headings
 * wherever a heading is more than one level deeper than the one before it, so every heading has an
 * entry at each shallower level above it.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

import java.util.List;

@Beta
public final class SimpleOutline
	implements Outline
{
	public static final SimpleOutline createInstance(String title, List<Heading> headings)
	{
		ImmutableList.Builder<Heading> outlineHeadings = ImmutableList.builder();

		int previousLevel = -1;

		for (Heading heading : headings)
		{
			int level = heading.getLevel();

			// For levels 3 then 5, placeholders at 1 and 2 come first, then 3, a placeholder at 4,
			// then 5; moving back to a shallower level adds nothing.
			if (previousLevel == -1)
			{
				// Have not added anything yet, so we need to fill in initial levels.
				for (int fillLevel = 1; fillLevel < level; ++fillLevel)
				{
					outlineHeadings.add(SimpleStaticHeading.createEmptyInstance(fillLevel, 1));
				}
			}
			else
			{
				for (int fillLevel = previousLevel + 1; fillLevel < level; ++fillLevel)
				{
					outlineHeadings.add(SimpleStaticHeading.createEmptyInstance(fillLevel, 1));
				}
			}

			outlineHeadings.add(heading);

			previousLevel = level;
		}

		return new SimpleOutline(title, outlineHeadings.build());
	}

	public static final SimpleOutline createEmptyInstance(String title)
	{
		return new SimpleOutline(title, ImmutableList.of());
	}


	private final String title;

	private final ImmutableList<Heading> headings;

	private SimpleOutline(String title, ImmutableList<Heading> headings)
	{
		this.title = title;
		this.headings = headings;
	}

	@Override
	public final boolean isEmpty()
	{
		// Placeholders count as headings, so an outline is empty only when the input list was.
		if (this.headings.isEmpty())
		{
			return true;
		}

		return false;
	}

	@Override
	public final List<Heading> getHeadings()
	{
		return this.headings;
	}
}
