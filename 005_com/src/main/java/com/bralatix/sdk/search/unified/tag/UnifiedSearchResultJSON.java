/*
 * Tag that writes the JSON data of the unified search result that the UnifiedSearchResults loop
 * has put in the scope.
 */
package com.bralatix.sdk.search.unified.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.io.IOException;
import java.io.PrintWriter;

public final class UnifiedSearchResultJSON extends Tag {

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        UnifiedSearchResult<?> result = UnifiedSearchResults.getCurrentResult(scope);
        // When no result is set, such as outside that loop, only a warning is logged and nothing
        // is written.
        if (result == null) {
            logMissingObjectWarning(scope, UnifiedSearchResult.class);
            return;
        }
        result.evalJSONData(scope, out);
    }

}
