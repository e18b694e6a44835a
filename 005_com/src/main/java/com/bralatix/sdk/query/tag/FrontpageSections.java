/*
 * Supplies the journal's front-page sections, looked up through the journal properties for the
 * scope's context, as the sections this SectionsTag subclass provides.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

import java.util.List;

public final class FrontpageSections extends SectionsTag
{
	public static final List<? extends Section> getFrontpageSections(Scope scope)
	{
		return scope.getContext().getJournal().getJournalProperties().getFrontpageSections(scope.getContext());
	}
	
	@Override
	protected final Iterable<? extends Section> getSections(Scope scope)
	{
		return getFrontpageSections(scope);
	}
}
