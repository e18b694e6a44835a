/*
 * Supplies the inherited section loop with the target sections of the scope's current journal
 * request. A request that reports no target sections yields an empty iterator, so the loop body
 * never runs.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

import java.util.Collections;
import java.util.Iterator;

public class JournalRequestTargetSections extends SectionsTag 
{
	public JournalRequestTargetSections(Configuration config)
	{
		super(config);
	}

	protected final Iterator<? extends Section> getSections(Scope s)
	{
		CJournalRequest jrequest = getJournalRequest(s);
		// getTargetSections is called only after hasTargetSections confirms there are sections.
		if (!jrequest.hasTargetSections())
		{
			return Collections.emptyIterator();
		}
		return jrequest.getTargetSections().iterator();
	}
	
	// Overrides
	protected CJournalRequest getJournalRequest (Scope s)
	{
		// getSections is final but reaches the request only through this method, so a subclass can
		// change where the request comes from.
		return s.getCurrentJournalRequest();
	}
}
