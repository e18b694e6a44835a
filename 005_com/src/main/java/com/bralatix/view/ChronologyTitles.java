/*
 * Builds the titles for a chronology view of journal entries: a section title, an HTML title and a
 * page title. init must run before the other methods, because it stores the context and the
 * localized "Chronology" name that they read. Each title method takes the main journal request
 * from the context's view. When a fulltext search is active, the title switches to localized
 * search text. Otherwise it is the project list from get_projects followed by the name.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;

//------------------------------------------------------------------------------
// ChronologyTitles
//------------------------------------------------------------------------------
public class ChronologyTitles
    extends TitleProvider
{

////////////////////////////////////////////////////////////////////////////////
// DATA MEMBERS
////////////////////////////////////////////////////////////////////////////////

public String name;

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of ChronologyTitles
//
//------------------------------------------------------------------------------
public ChronologyTitles()
{
}

// length of the project list after which further projects are cut off
public static final int MAX_PAGE_TITLE = 20;

//------------------------------------------------------------------------------
// Method:      init
//------------------------------------------------------------------------------
public void init(Context context)
{
    // Every title method reads this context, so calling one before init leaves it without the view
    // it needs.
    this.context = context;
    name = i18n.core( "Chronology" );
}
    
//------------------------------------------------------------------------------
// Method:      getSectionTitle
//------------------------------------------------------------------------------
public String getSectionTitle()
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

    SearchExpression search = jreq.getSearch();
    // All three checks must hold to switch titles; an active search that is not fulltext still
    // yields the plain name.
    if( jreq.getSearchActive() && search != null && search.isFulltext() )
    {
        return i18n.core( "Search_Results" );
    }

    return name;
}

/**
 * Every project uses getDisplayName(). An empty project array throws
 * at p[0].
 */
public String get_projects( CJournalRequest jreq)
{
    String ret;
    if( ! jreq.includesAllProjects() )
    {
        Project[] p = jreq.getProjects();

        // MAX_PAGE_TITLE is compared with the character length of the joined string, not with a
        // count of projects.
        ret = p[0].getDisplayName();
        for( int i = 1; i < p.length; i++ )
        {
            ret += ", " + p[i].getDisplayName();
            // Example: "Engineering", "Marketing", "Sales" gives "Engineering, Marketing" (22
            // chars) at i=1, and since a third project remains the result is "Engineering,
            // Marketing, ...". With only the first two projects there would be no ellipsis,
            // because the check runs after appending and needs a project left over.
            if( ret.length() > MAX_PAGE_TITLE && i+1 < p.length )
            {
                ret += ", ...";
                return ret;
            }
        }
    }
    else
    {
        ret = i18n.core( "All_Projects" );
    }

    return ret;
}

//------------------------------------------------------------------------------
// Method:      getHtmlTitle
//------------------------------------------------------------------------------
public String getHtmlTitle() throws IOException
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
    String ret = get_projects(jreq);
    SearchExpression search = jreq.getSearch();
    if( jreq.getSearchActive() && search != null && search.isFulltext() )
    {
        // The search title gets two arguments, the project list and the search's infix expression.
        ret = i18n.core( "chronology_search_title", new String[] { ret, search.getInfixExpression() } );
    }
    else
    {
        // For example, the localized "All_Projects" text, a space, then the name.
        ret += " " + name;
    }
    return ret;
}

public String getPageTitle() throws IOException
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
    String ret = get_projects(jreq);
    SearchExpression search = jreq.getSearch();
    if( jreq.getSearchActive() && search != null && search.isFulltext() )
    {
        // Unlike the HTML title, only the project list is passed here; the search expression is
        // left out.
        ret = i18n.core( "chronology_search_pagetitle", new String[] {
            ret } );
    }
    else
    {
        ret += " " + name;
    }

    return ret;
}
    
}
