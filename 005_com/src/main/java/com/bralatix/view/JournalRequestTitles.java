package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

//------------------------------------------------------------------------------
// JournalRequestTitles
/**
 * TitleProvider that get the
 * title from one of the following properties:
 *
 * <pre>
 * # html_title
 * # page_title
 * # section_title
 * # html_title_search
 * # page_title_search
 * # section_title_search
 * # ignore_search
 * </pre>
 *
 * The title should contain a formatting placeholder {0} for the
 * list of project names affected by the current JournalRequest.
 *
 * For search titles that display the search terms, the placeholder
 * {1} should be used to include a string representation of the search terms.
 */
//------------------------------------------------------------------------------
public class JournalRequestTitles extends TitleProvider
{

////////////////////////////////////////////////////////////////////////////////
// CONSTANTS
////////////////////////////////////////////////////////////////////////////////

public static final int DEFAULT_MAX_PROJECTS_TITLE_LENGTH = 20;

////////////////////////////////////////////////////////////////////////////////
// MEMBER DATA
////////////////////////////////////////////////////////////////////////////////

public String htmlTitle;
public String htmlTitleSearch;
public String pageTitle;
public String pageTitleSearch;
public String sectionTitle;
public String sectionTitleSearch;
public boolean ignoreSearch;

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
// Creates a new instance of JournalRequestTitles
//------------------------------------------------------------------------------
public JournalRequestTitles()
{
}

////////////////////////////////////////////////////////////////////////////////
// HELPERS
////////////////////////////////////////////////////////////////////////////////

public static final String getProjectsForTitleFormat(CJournalRequest jreq)
{
    return getProjectsForTitleFormat(jreq, DEFAULT_MAX_PROJECTS_TITLE_LENGTH);
}

public static final String getProjectsForTitleFormat(CJournalRequest jreq,
                                                     int maxMultiProjectsTextLength)
{
    // "All projects" is checked before the array, so the array is not read in that case.
    if( jreq.includesAllProjects() )
        return i18n.core("All_Projects");

    Project[] projects = jreq.getProjects();
    // A null or empty project array gives an empty string instead of failing.
    if (ArrayUtils.isEmpty(projects))
        return "";
    if (projects.length == 1)
        return projects[0].getDisplayName();

    // Multiple display names are joined with ", " and shortened at token boundaries to the length
    // limit, with "..." appended when cut.
    return SnippetUtil.truncateTokenized(
        StringUtil.join( Arrays.stream(projects).map(Project::getDisplayName).iterator(), ", " ),
        maxMultiProjectsTextLength, "..." );
}

////////////////////////////////////////////////////////////////////////////////
// METHODS
////////////////////////////////////////////////////////////////////////////////

@Override
public void init( Context context )
{
    super.init( context );

    Configuration viewConfig = getViewConfiguration();

    htmlTitle = SimpleProperties.loadString(viewConfig, PROP_HTML_TITLE);
    // Fallback chain: search variants fall back to their plain forms, and page and section titles
    // fall back to html_title. A missing html_title leaves all of them null unless they are set
    // themselves.
    htmlTitleSearch = SimpleProperties.loadString(viewConfig, PROP_HTML_TITLE_SEARCH, htmlTitle);
    pageTitle = SimpleProperties.loadString(viewConfig, PROP_PAGE_TITLE, htmlTitle);
    pageTitleSearch = SimpleProperties.loadString(viewConfig, PROP_PAGE_TITLE_SEARCH, pageTitle);
    sectionTitle = SimpleProperties.loadString(viewConfig, PROP_SECTION_TITLE, htmlTitle);
    sectionTitleSearch = SimpleProperties.loadString(viewConfig, PROP_SECTION_TITLE_SEARCH, sectionTitle);
    // When set, the search formats are never used, even during a full-text search.
    ignoreSearch = SimpleProperties.loadBoolean(viewConfig, PROP_IGNORE_SEARCH);

    // Required property.
    if (htmlTitle == null)
        Debug.logWarning("Missing required html_title in " + viewConfig + " view configuration file (" + context.getViewAssembly().getSkin() + " skin).");
}

@Override
public String getHtmlTitle() throws IOException
{
    return ignoreSearch ? formatNormalTitle(htmlTitle) : formatSearchTitle(htmlTitleSearch, htmlTitle);
}

@Override
public String getPageTitle() throws IOException
{
    return ignoreSearch ? formatNormalTitle(pageTitle) : formatSearchTitle(pageTitleSearch, pageTitle);
}

@Override
public String getSectionTitle()
{
    return ignoreSearch ? formatNormalTitle(sectionTitle) : formatSearchTitle(sectionTitleSearch, sectionTitle);
}

protected final String formatNormalTitle(String normalTitleFormat)
{
    // MessageFormat treats single quotes and braces in the configured title as syntax, so literal
    // apostrophes must be doubled.
    return MessageFormat.format(
        normalTitleFormat,
        getProjectsForTitleFormat(context.getTractionView().getMainJournalRequest()));
}

protected final String formatSearchTitle(String searchTitleFormat, String normalTitleFormat)
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
    SearchExpression search = jreq.getSearch();

    // The search format is used only for an active full-text search. {1} then receives the infix
    // expression.
    return jreq.getSearchActive() && search != null && search.isFulltext()
        ? MessageFormat.format(
            searchTitleFormat,
            getProjectsForTitleFormat(jreq),
            search.getInfixExpression())
        : MessageFormat.format(
            normalTitleFormat,
            getProjectsForTitleFormat(jreq));
}

////////////////////////////////////////////////////////////////////////////////
// PROPERTY KEYS
////////////////////////////////////////////////////////////////////////////////

/** Property key for the formatted HTML title. */
public static final String PROP_HTML_TITLE = "html_title";

/** Property key for the formatted page title. */
public static final String PROP_PAGE_TITLE = "page_title";

/** Property key for the formatted section title. */
public static final String PROP_SECTION_TITLE = "section_title";

/** Property key for the formatted HTML title in the case of a search view. */
public static final String PROP_HTML_TITLE_SEARCH = "html_title_search";

/** Property key for the formatted page title in the case of a search view. */
public static final String PROP_PAGE_TITLE_SEARCH = "page_title_search";

/** Property key for the formatted section title in the case of a search view. */
public static final String PROP_SECTION_TITLE_SEARCH = "section_title_search";

/**
 * Property key for the indicator to ignore searches and use non-search titles
 * instead.
 */
public static final String PROP_IGNORE_SEARCH = "ignore_search";

}
