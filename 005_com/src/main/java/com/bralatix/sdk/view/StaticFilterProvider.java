package com.bralatix.sdk.view;

import com.bralatix.sdk.JournalRequest.AuthorFilterType;
import com.bralatix.sdk.JournalRequest.FilterProvider;
import com.bralatix.sdk.User;

import java.util.Set;

/**
 * Answers filter queries with an author filter type, author set and entry-type set fixed when the
 * instance is created.
 */
public final class StaticFilterProvider implements FilterProvider
{
	public static final StaticFilterProvider createInstance( AuthorFilterType authorFilterType, Set<User> authors, Set<String> entryTypes )
	{
		return new StaticFilterProvider( authorFilterType, authors, entryTypes );
	}

	private final AuthorFilterType authorFilterType;
	private final Set<User> authors;
	private final Set<String> entryTypes;

	/**
	 * The sets are stored as passed, not copied, so later changes the caller makes to them show
	 * through the getters.
	 */
	private StaticFilterProvider( AuthorFilterType authorFilterType, Set<User> authors, Set<String> entryTypes )
	{
		this.authorFilterType = authorFilterType;
		this.authors = authors;
		this.entryTypes = entryTypes;
	}

	@Override
	public final AuthorFilterType getAuthorFilterType()
	{
		return authorFilterType;
	}

	@Override
	public final Set<User> getCustomAuthors()
	{
		return authors;
	}

	@Override
	public final Set<String> getEntryTypes()
	{
		return entryTypes;
	}
}
