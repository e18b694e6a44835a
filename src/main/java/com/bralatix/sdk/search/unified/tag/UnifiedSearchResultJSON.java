/*
 * Tag that writes the current unified search result's JSON data, reading the result that
 * UnifiedSearchResults stored in the scope. When there is no current result, it logs a
 * missing-object warning and writes nothing.
 */
package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.io.IOException;
import java.io.PrintWriter;

public final class UnifiedSearchResultJSON extends Tag {

    public UnifiedSearchResultJSON(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        UnifiedSearchResult<?> result = UnifiedSearchResults.getCurrentResult(scope);
        if (null == result) {
            logMissingObjectWarning(scope, UnifiedSearchResult.class);
            return;
        }
        result.evalJSONData(scope, out);
    }
    
}
