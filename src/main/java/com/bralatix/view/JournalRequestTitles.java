package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.text.MessageFormat;
import java.util.SequencedSet;

/**
 * This class uses a set of simple properties of the view configuration to obtain the html, page and section titles.
 * <p>
 * page_title and section_title fall back to html_title when they are not explicitly set, and each _search variant
 * falls back to its normal property.
 * <p>
 * When a fulltext search is active, the _search variant of the property is used.
 * The titles are MessageFormat patterns with these placeholders:
 * <ul>
 * <li>{0} for the projects of the journal request, such as "All Projects".
 * <li>{1} for the terms in the search (only for the _search variants)
 * </ul>
 * <p>
 * If ignore_search is set to true, the search title is never used.
 * */
public class JournalRequestTitles extends TitleProvider
{
	///////////////////////////////////////////////////////////////////////////////////////////////////


	public static final int DEFAULT_MAX_PROJECTS_TITLE_LENGTH = 20;

	/**
	 * Gets the localized string that should be used in section title etc. formats as the journal request title.
	 * <p>
	 * This is a containership-style format, e.g. "All Projects".
	 * <p>
	 * The default maximum title length is used. For situations where the title must be limited to a particular
	 * number of characters, use the overloaded {@link #getProjectsForTitleFormat(CJournalRequest, int)} method
	 * to override the default.
	 * 
	 * @see #getProjectsForTitleFormat(CJournalRequest, int)
	 * */
	public static final String getProjectsForTitleFormat(CJournalRequest jreq)
	{
		// Multi-project lists default to 20 characters before truncation.
		return getProjectsForTitleFormat(jreq, DEFAULT_MAX_PROJECTS_TITLE_LENGTH);
	}

	/**
	 * Gets the localized string that should be used in section title etc. formats as the journal request title.
	 * <p>
	 * This is a containership-style format, e.g. "All Projects", with multiple projects truncated to the requested length.
	 * */
	public static final String getProjectsForTitleFormat(CJournalRequest jreq, int maxMultiProjectsTextLength)
	{
		if (jreq.includesAllProjects()) {return i18n.core("All_Projects");}
		else
		{
			SequencedSet<? extends Project> projects = jreq.getProjects();
			switch (projects.size())
			{
				// No projects and not all projects yields an empty string, so {0} is blank in the
				// pattern.
				case 0: return "";
				case 1: return projects.getFirst().getDisplayName();
				default :
					String tokenizedString = StringUtil.join(projects.stream().map(Project::getDisplayName), ", ");
					// Truncation happens on the joined, comma-separated string, so it cuts at a
					// token and appends "...".
					return SnippetUtil.truncateTokenized(tokenizedString, maxMultiProjectsTextLength, "...");
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////


	public static final String PROP_HTML_TITLE = "html_title"; 
	public static final String PROP_PAGE_TITLE = "page_title"; 
	public static final String PROP_SECTION_TITLE = "section_title"; 
	public static final String PROP_HTML_TITLE_SEARCH = "html_title_search"; 
	public static final String PROP_PAGE_TITLE_SEARCH = "page_title_search"; 
	public static final String PROP_SECTION_TITLE_SEARCH = "section_title_search"; 
	public static final String PROP_IGNORE_SEARCH = "ignore_search"; 


	public String htmlTitle;
	public String htmlTitleSearch;
	public String pageTitle;
	public String pageTitleSearch;
	public String sectionTitle;
	public String sectionTitleSearch;

	public boolean ignoreSearch;

	public JournalRequestTitles(ViewAssembly assembly)
	{
		super(assembly);
		Configuration viewConfig = viewConfig();

		// Fallback chain: search variants fall back to their normal property, and page and section
		// titles fall back to html_title, so a lone html_title supplies all six titles.
		htmlTitle = SimpleProperties.loadString(viewConfig, PROP_HTML_TITLE);
		htmlTitleSearch = SimpleProperties.loadString(viewConfig, PROP_HTML_TITLE_SEARCH, htmlTitle);
		pageTitle = SimpleProperties.loadString(viewConfig, PROP_PAGE_TITLE, htmlTitle);
		pageTitleSearch = SimpleProperties.loadString(viewConfig, PROP_PAGE_TITLE_SEARCH, pageTitle);
		sectionTitle = SimpleProperties.loadString(viewConfig, PROP_SECTION_TITLE, htmlTitle);
		sectionTitleSearch = SimpleProperties.loadString(viewConfig, PROP_SECTION_TITLE_SEARCH, sectionTitle);

		ignoreSearch = SimpleProperties.loadBoolean(viewConfig, PROP_IGNORE_SEARCH);
		
		// A missing html_title is only logged; with no other title properties set, formatting
		// later receives a null pattern.
		if (htmlTitle == null)
		{
			Debug.logWarning("Missing required html_title in " + viewConfig + " view configuration file (" + skin() + " skin).");
		}
	}

	@Override
	public String getHtmlTitle()
	{
		// With ignore_search set, the _search patterns are never read, even during an active
		// fulltext search.
		if (ignoreSearch) {return formatNormalTitle(htmlTitle);}
		else {return formatSearchTitle(htmlTitleSearch, htmlTitle);}
	}

	@Override
	public String getPageTitle()
	{
		if (ignoreSearch) {return formatNormalTitle(pageTitle);}
		else {return formatSearchTitle(pageTitleSearch, pageTitle);}
	}

	@Override
	public String getSectionTitle()
	{
		if (ignoreSearch) {return formatNormalTitle(sectionTitle);}
		else {return formatSearchTitle(sectionTitleSearch, sectionTitle);}
	}


	protected final String formatNormalTitle(String normalTitleFormat)
	{
		CJournalRequest jreq = getMainJournalRequest();
		// Only {0} is supplied here; a {1} in a normal pattern would be left unreplaced.
		return MessageFormat.format(normalTitleFormat, getProjectsForTitleFormat(jreq));
	}
	
	protected final String formatSearchTitle(String searchTitleFormat, String normalTitleFormat)
	{
		CJournalRequest jreq = getMainJournalRequest();
		SearchExpression search = jreq.getSearch();
		// Both conditions are needed: an active search flag and a fulltext expression; otherwise
		// the normal pattern is used.
		if (jreq.getSearchActive() && search != null && search.isFulltext())
		{
			// Because patterns are MessageFormat, a literal apostrophe in the property must be
			// doubled, or it will quote the text after it.
			return MessageFormat.format(searchTitleFormat, getProjectsForTitleFormat(jreq), search.getInfixExpression());
		}
		else
		{
			return MessageFormat.format(normalTitleFormat, getProjectsForTitleFormat(jreq));
		}
	}
}
