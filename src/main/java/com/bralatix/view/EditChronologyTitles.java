/*
 * Titles for the recently edited view. The section label comes from ChronologyTitles, while the
 * HTML and page titles use their own localized formats, switching to search variants during an
 * active fulltext search.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAssembly;

public class EditChronologyTitles extends ChronologyTitles
{
	public EditChronologyTitles(ViewAssembly asssembly)
	{
		super(asssembly);
		// Replaces the inherited label so getSectionTitle shows the recently edited text.
		name = i18n.core("Recently_Edited");
	}

	@Override
	public String getHtmlTitle()
	{
		CJournalRequest jreq = getMainJournalRequest();
		String ret = get_projects(jreq);                
		SearchExpression search = jreq.getSearch();
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			ret = i18n.core("recent_edits_search_title", new String[]{ret, search.getInfixExpression()});
		}
		else
		{
			ret = i18n.core("recent_edits_title", new String[]{ret});
		}
		return ret;
	}

	@Override
	public String getPageTitle()
	{
		CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
		String ret = get_projects(jreq);                
		SearchExpression search = jreq.getSearch();
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			// The search page title carries only the project list, not the search expression.
			ret = i18n.core("recent_edits_search_pagetitle", new String[]{ret});
		}
		else
		{
			ret = i18n.core("recent_edits_title", new String[]{ret});
		}
		return ret;
	}
}
