/*
 * Titles for a view listing threads by one or more authors. The user IDs are taken from the URL's
 * rec parameter once, at construction, and the names are joined with ", " and cut off past a
 * character limit. The HTML title is prefixed with the request's project name when getOnlyProject
 * returned one.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Iterator;
import java.util.SequencedSet;

/**
 * Displays new and recently edited threads for a user or users, based on the rec parameter.
 * If requested, calls can be restricted to a project.
 * 
 * e.g. http://host/?type=authoredby&html_title_search=&proj=&show=threads&urlType=preserveCrumbs&authored=1&rec=&page_title_search=&page_title=&section_title_search=&ignore_search=1&section_title=&html_title=&disallow_override=html_title,html_title_search,page_title,page_title_search,section_title,section_title_search,ignore_search
 * e.g. http://host/?type=authoredby&rec=4&proj=2
 * 
 * */
public class AuthoredByTitles extends TitleProvider
{
	public static final int MAX_HTML_TITLE = 70;
	public static final int MAX_PAGE_TITLE = 70;
	
	private final Project proj;
	
	/**
	 * Fixed for the life of this instance; every title method reads it through get_title.
	 */
	private final SequencedSet<? extends User> authors;

	public AuthoredByTitles(ViewAssembly assembly)
	{
		super(assembly);
		
		CJournalRequest jreq = getMainJournalRequest();
		proj = jreq.getOnlyProject();
		SdkFactory sdk = context.getSdkFactory();
		String rec = context.getUrl().getRec();
		authors = sdk.createUsersFromIds(rec);
	}

	@Override
	public String getHtmlTitle()
	{
		String ret = get_title(MAX_HTML_TITLE, ", ");
		// For example, "Docs > " followed by the author title when a project is present.
		if (proj != null) {ret = proj.getName() + " > " + ret;}
		return ret;
	}

	@Override
	public String getSectionTitle()
	{
		// Uses the HTML limit, not the page limit; both are 70 here.
		return get_title(MAX_HTML_TITLE, ", ");    
	}

	@Override
	public String getPageTitle()
	{
		return get_title(MAX_PAGE_TITLE, ", ");
	}

	@Override
	public String getPageTitle(String format)
	{
		// The format argument is not used; this gives the same result as getPageTitle().
		return get_title(MAX_PAGE_TITLE, ", ");
	}


	/**
	 * We do not put anything in the meta description
	 * */
	@Override
	public String getPageDescription(String format)
	{
		return null;
	}


	private String get_title(int maxchars, String sep)
	{   
		// An empty author set yields the localized error text instead of a list.
		if (authors.isEmpty()) {return i18n.core("Error");}
		else
		{
			StringBuilder authorNames = new StringBuilder();
			Iterator<? extends User> iter = authors.iterator();
			if (iter.hasNext())
			{
				// The count starts with the first name, which has no separator and is never cut
				// off.
				int authorNamesLength = add_author("", iter.next(), authorNames);
				while (iter.hasNext())
				{
					authorNamesLength += add_author(sep, iter.next(), authorNames);
					// The running count includes separators. With names of 40 and 35 characters,
					// 40 + 2 + 35 = 77 > 70, so both names appear, followed by ", " and the
					// ellipsis text.
					if (authorNamesLength > maxchars)
					{
						authorNames.append(sep);
						authorNames.append(i18n.core("ellipses"));
						break;
					}
				}
			}
			return i18n.core("authoredby_view_title", new String[]{authorNames.toString()});
		}
	}


	/**
	 * @return length of the appended separator and display name
	 * */
	private int add_author(String sep, User author, StringBuilder sb)
	{
		String name = author.getDisplayName();
		sb.append(sep);
		sb.append(name);
		// The caller adds this to its running total instead of reading the builder's length.
		return sep.length() + name.length();
	}

}
