/*
 * Prints a URL that leaves the current search. It starts from the context URL, removes the find
 * parameters and restores the normal date range.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An object that can output a URL that will exit a search.
 */
public class SearchQuitUrl extends Tag {
    
    public SearchQuitUrl(
            Configuration  config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();

        // The edits are applied to a copy of the context URL rather than to the context URL
        // itself.
        TractionUrl nosearch = context.getUrl().copy();
        nosearch.removeFind();
        nosearch.resumeNormalDateRange();
        out.print(nosearch.getUrlGenerator().quitSearch());
    }

}
