/*
 * Filter provider that returns exactly the author filter type, author set and entry-type set given
 * at creation.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.User;

import java.util.Set;

public final class StaticFilterProvider
	implements JournalRequest.FilterProvider
{
	public static final StaticFilterProvider createInstance(JournalRequest.AuthorFilterType authorFilterType, Set<User> authors, Set<String> entryTypes)
	{
		return new StaticFilterProvider(authorFilterType, authors, entryTypes);
	}


	private final JournalRequest.AuthorFilterType authorFilterType;

	private final Set<User> authors;

	private final Set<String> entryTypes;

	private StaticFilterProvider(JournalRequest.AuthorFilterType authorFilterType, Set<User> authors, Set<String> entryTypes)
	{
		// The sets are stored by reference, not copied, so later changes the caller makes to them
		// show up in getCustomAuthors and getEntryTypes.
		this.authorFilterType = authorFilterType;
		this.authors = authors;
		this.entryTypes = entryTypes;
	}




	@Override
	public final JournalRequest.AuthorFilterType getAuthorFilterType()
	{
		return this.authorFilterType;
	}

	@Override
	public final Set<? extends User> getCustomAuthors()
	{
		return this.authors;
	}

	@Override
	public final Set<String> getEntryTypes()
	{
		return this.entryTypes;
	}
}
