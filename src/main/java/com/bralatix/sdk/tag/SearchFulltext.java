/*
 * Boolean tag that is true only when the current journal request carries a search expression
 * marked as full-text. A missing search gives false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class SearchFulltext extends BooleanTag {
    
    public SearchFulltext(
            Configuration      config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        SearchExpression expr = scope.getCurrentJournalRequest().getSearch();
        return (expr != null && expr.isFulltext());
    }
}
