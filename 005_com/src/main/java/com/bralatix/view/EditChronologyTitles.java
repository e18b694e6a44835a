/*
 * Titles for the recently-edited listing. They inherit context handling and the project list from
 * ChronologyTitles but use their own label and localized templates. Each title depends on whether
 * the main journal request carries an active full-text search.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.i18n;

import java.io.IOException;

//------------------------------------------------------------------------------
// EditChronologyTitles
//------------------------------------------------------------------------------
public class EditChronologyTitles
    extends ChronologyTitles
{

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of EditChronologyTitles
//
//------------------------------------------------------------------------------
public EditChronologyTitles()
{
}

//------------------------------------------------------------------------------
// Method:      init
//------------------------------------------------------------------------------
public void init(Context context)
{
    // Must come before the assignment below, since the parent init also writes name.
    super.init(context);
    name = i18n.core( "Recently_Edited" );
}

//------------------------------------------------------------------------------
// Method:      getSectionTitle
//------------------------------------------------------------------------------
public String getSectionTitle()
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();

    SearchExpression search = jreq.getSearch();
    // While a full-text search is active, the generic search-results label is returned instead of
    // the recently-edited label.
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
        // In search mode the HTML template takes both the project list and the search expression.
        // Outside search mode the project list is its only argument.
        ret = i18n.core( "recent_edits_search_title", new String[] { ret, search.getInfixExpression() } );
    }
    else
    {
        ret = i18n.core( "recent_edits_title", new String[] { ret } );
    }
    return ret;}

public String getPageTitle() throws IOException
{
    CJournalRequest jreq = context.getTractionView().getMainJournalRequest();
    String ret = get_projects(jreq);
    SearchExpression search = jreq.getSearch();
    if( jreq.getSearchActive() && search != null && search.isFulltext() )
    {
        // The search page title passes only the project list, so the search terms are left out of
        // this shorter title.
        ret = i18n.core( "recent_edits_search_pagetitle", new String[] { ret } );
    }
    else
    {
        // The non-search HTML and page titles use the same template and argument, so both read
        // identically.
        ret = i18n.core( "recent_edits_title", new String[] { ret } );
    }
    return ret;
}
    
}
