package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Renders the link to quit the current search.
 *
 */
public class SearchQuitUrl extends Tag {

	/**
     * Renders the quit url
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
    	
    	TractionUrl nosearch = scope.getContext().getUrl().copy();
    	nosearch.removeFind();
    	nosearch.resumeNormalDateRange();
    	out.print(nosearch.getUrlGenerator().quitSearch());
    	
    }

}
