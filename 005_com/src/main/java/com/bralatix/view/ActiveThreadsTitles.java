/*
 * Supplies the titles for the active-threads listing by reusing ChronologyTitles and its
 * project-list helper, with its own label and localized title templates. Each getter fetches the
 * main journal request from the context and branches on whether a full-text search is active. init
 * must run first so that context and name are set.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;

import java.io.IOException;

//------------------------------------------------------------------------------
// ActiveThreadsTitles
//------------------------------------------------------------------------------
public class ActiveThreadsTitles
    extends ChronologyTitles
{

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of ActiveThreadsTitles
//
//------------------------------------------------------------------------------
public ActiveThreadsTitles()
{
}

//------------------------------------------------------------------------------
// Method:      init
//------------------------------------------------------------------------------
public void init(Context context)
{
    // The parent init stores the context and sets name to the chronology label. That label is
    // overwritten just below, so reversing these two steps would leave the chronology label in
    // place.
    super.init(context);
    name = i18n.core( "Active_Threads" );
}

//------------------------------------------------------------------------------
// Method:      getSectionTitle
//------------------------------------------------------------------------------
public String getSectionTitle()
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

    SearchExpression search = jreq.getSearch();
    // A search only counts when it is flagged active, is present and is full-text. Any other
    // search state falls through to the plain view name.
    if( jreq.getSearchActive() && search != null && search.isFulltext() )
    {
        return i18n.core( "Search_Results" );
    }

    return name;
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
        // The search template gets two arguments: the project list and the search expression in
        // infix form.
        ret = i18n.core( "active_threads_search_title", new String[] {
            ret, search.getInfixExpression() } );
    }
    else
    {
        ret = i18n.core( "active_threads_title", new String[] { ret } );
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
        // Unlike the HTML title, the search page title is given only the project list, without the
        // search terms.
        ret = i18n.core( "active_threads_search_pagetitle", new String[] {
            ret } );
    }
    else
    {
        ret = i18n.core( "active_threads_title", new String[] { ret } );
    }

    return ret;
}
    

}
