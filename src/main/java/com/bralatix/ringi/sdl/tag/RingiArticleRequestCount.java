/*
 * Prints the number of requests that RingiUtil counts for the current article entry, or prints
 * nothing when there is no entry.
 */
package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Retrieves the number of requests associated with the current article.
 */

public final class RingiArticleRequestCount extends Tag {

    public RingiArticleRequestCount(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return;
        }
        
        int count = RingiUtil.getRequestCountForArticle(entry);
        // A negative count prints nothing, while zero is still printed as "0".
        if (count >= 0) {
        	out.print(count);
        }
    }

}





//END OF FILE
