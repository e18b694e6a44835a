/*
 * Chronology view titles, also the base class for the active threads and recently edited views.
 * The mutable name field supplies the view label, which subclasses overwrite in their
 * constructors. Titles combine get_projects with either that label or, during an active fulltext
 * search, localized search formats.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Iterator;

public class ChronologyTitles extends TitleProvider
{
	/**
	 * Soft limit on the project list, checked after each name is appended.
	 */
	public static final int MAX_PAGE_TITLE = 20;

	/**
	 * Public and mutable, so subclasses can replace it after super(); read by getSectionTitle and
	 * by the non-search title branches.
	 */
	public String name = i18n.core("Chronology"); 

	public ChronologyTitles(ViewAssembly assembly)
	{
		super(assembly);                
	}

	@Override
	public String getSectionTitle()
	{
		CJournalRequest jreq = getMainJournalRequest();
		SearchExpression search = jreq.getSearch();
		// A search counts only when it is active, present and fulltext; otherwise the view label
		// is used.
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			return i18n.core("Search_Results");
		}
		else
		{
			return name;
		}
	}

	/**
	 * All projects gives the localized label and no projects gives "". Otherwise the names are
	 * joined, and ", ..." is added once the text passes 20 characters with names still left.
	 */
	public String get_projects(CJournalRequest jreq)
	{   
		StringBuilder ret;
		if (jreq.includesAllProjects())
		{                        
			ret = new StringBuilder(i18n.core("All_Projects")); 
		}
		else
		{
			Iterator<? extends Project> iter = jreq.getProjects().iterator();
			if (iter.hasNext())
			{
				ret = new StringBuilder(iter.next().getDisplayName());
				while (iter.hasNext())
				{
					ret.append(", ").append(iter.next().getDisplayName());
					if (ret.length() > MAX_PAGE_TITLE && iter.hasNext())
					{
						ret.append(", ...");
						break;
					}                       
				}
			}
			else ret = new StringBuilder(0);
		}
		return ret.toString();
	}

	@Override
	public String getHtmlTitle()
	{
		CJournalRequest jreq = getMainJournalRequest();
		String ret = get_projects(jreq);                
		SearchExpression search = jreq.getSearch();
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			ret = i18n.core("chronology_search_title", new String[]{ret, search.getInfixExpression()});
		}
		else
		{
		    // For example, "All Projects" + " " + "Chronology" in the localized wording.
		    ret += " " + name;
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
			// The search page title carries only the projects, not the search expression.
			ret = i18n.core("chronology_search_pagetitle", new String[]{ret});
		}
		else
		{
		    ret += " " + name;
		}
		return ret;
	}
}
