/*
 * Feeds the Foreach loop the search terms of the current journal request's search expression, but
 * only while a search is active.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loop of search terms in the current journal request.
 */
public class SearchTermsTag extends Foreach
{
    public SearchTermsTag(Configuration config)
    {
        super(config);
    }

  @Override
  public Object getList(Scope scope)
  {
    // Left null if search is inactive or no expression exists.
    String[] terms = null;
    CJournalRequest jreq = scope.getCurrentJournalRequest();
    if (jreq.getSearchActive())
    {
      SearchExpression search = jreq.getSearch();
      if (search != null)
        terms = search.getSearchTerms();
    }
    return terms;
  }
}

//EOF
