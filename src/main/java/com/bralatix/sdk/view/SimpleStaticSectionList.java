/*
 * Fixed list of sections tied to a context and list type, with index and first-element lookups
 * that return null rather than throwing.
 */
package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class SimpleStaticSectionList
	implements SectionList
{
	public static final SimpleStaticSectionList createInstance(Context context, Type type, List<Section> sections)
	{
		// All three arguments are required; a null fails here with a NullPointerException naming
		// the argument.
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(type, "list type");
		Objects.requireNonNull(sections, "sections list");

		// Lists that are not a Guava ImmutableList are wrapped in a read-only view; the wrapper
		// blocks changes through this object, but changes to the caller's list stay visible.
		if (sections instanceof ImmutableList == false)
		{
			sections = Collections.unmodifiableList(sections);
		}

		return new SimpleStaticSectionList(context, type, sections);
	}

	public static final SimpleStaticSectionList getEmptyInstance(Context context, Type type)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(type, "list type");

		return new SimpleStaticSectionList(context, type, ImmutableList.of());
	}


	private final Context context;

	private final Type type;

	private final List<Section> sections;

	private SimpleStaticSectionList(Context context, Type type, List<Section> sections)
	{
		this.context = context;
		this.type = type;
		this.sections = sections;
	}


	@Override
	public final Context getContext()
	{
		return this.context;
	}

	@Override
	public final Type getType()
	{
		return this.type;
	}


	@Override
	public final List<Section> get()
	{
		return this.sections;
	}

	@Override
	public final Section get(int zeroBasedIndex)
	{
		// Negative and too-large indexes both give null, so callers must check the result instead
		// of catching IndexOutOfBoundsException.
		if (zeroBasedIndex < 0)
		{
			return null;
		}
		else if (zeroBasedIndex < this.sections.size())
		{
			return this.sections.get(zeroBasedIndex);
		}
		else
		{
			return null;
		}
	}

	@Override
	public final Section getFirst()
	{
		// Checked first because List.getFirst throws on an empty list.
		if (this.sections.isEmpty())
		{
			return null;
		}
		else
		{
			return this.sections.getFirst();
		}
	}

	@Override
	public final Iterator<Section> iterator()
	{
		return get().iterator();
	}

	@Override
	public final int size()
	{
		return this.sections.size();
	}

	@Override
	public final boolean isEmpty()
	{
		return this.sections.isEmpty();
	}

	@Override
	public final boolean contains(Section section)
	{
		// A null section is reported absent without querying the list.
		if (section == null)
		{
			return false;
		}
		else
		{
			return this.sections.contains(section);
		}
	}
}
