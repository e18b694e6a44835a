/*
 * Titles for the active threads view. The inherited section label is replaced, and the HTML and
 * page titles are built from localized formats filled with the project list and, during a fulltext
 * search, the search terms.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAssembly;

public class ActiveThreadsTitles extends ChronologyTitles
{
	public ActiveThreadsTitles(ViewAssembly asssembly)
	{
		super(asssembly);
		// Set after super so the inherited getSectionTitle returns this label instead of the
		// chronology one.
		name = i18n.core("Active_Threads");
	}

	@Override
	public String getHtmlTitle()
	{
		CJournalRequest jreq = getMainJournalRequest();
		String ret = get_projects(jreq);                
		SearchExpression search = jreq.getSearch();
		// Only an active fulltext search switches formats; the HTML title also shows the search
		// expression.
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			ret = i18n.core("active_threads_search_title", new String[]{ret, search.getInfixExpression()});
		}
		else
		{
			ret = i18n.core("active_threads_title", new String[]{ret});
		}
		return ret;                
	}

	@Override
	public String getPageTitle()
	{
		CJournalRequest jreq = getMainJournalRequest();
		String ret = get_projects(jreq);                
		SearchExpression search = jreq.getSearch();
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			// Unlike the HTML title, the search page title carries only the project list.
			ret = i18n.core("active_threads_search_pagetitle", new String[]{ret});
		}
		else
		{
			ret = i18n.core("active_threads_title", new String[]{ret});
		}
		return ret;                
	}
}
