/*
 * Supplies a tag's sections from the current scope's journal request, returning null when that
 * request has no target sections.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

public class JournalRequestTargetSections extends SectionsTag
{
	public JournalRequestTargetSections(Configuration config)
	{
		super(config);
	}

	@Override
	protected final Iterable<? extends Section> getSections(Scope scope)
	{
		final CJournalRequest jrequest = getJournalRequest(scope);
		if (!jrequest.hasTargetSections())
		{
			return null;
		}
		
		return jrequest.getTargetSections();
	}
	
	/**
	 * Subclasses can override this hook to read the request from elsewhere than the scope's
	 * current one.
	 */
	protected CJournalRequest getJournalRequest(Scope scope)
	{
		return scope.getCurrentJournalRequest();
	}
}
