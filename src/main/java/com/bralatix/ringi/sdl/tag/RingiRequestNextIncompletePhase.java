/*
 * Prints the number of the next incomplete review phase of the request behind the current entry,
 * read through FullRequestData's review set. It prints nothing when there is no current entry.
 */
package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Retrieves the next incomplete phase for the current request.
 */

public final class RingiRequestNextIncompletePhase extends Tag {

    public RingiRequestNextIncompletePhase(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return;
        }
        
        int nextIncompletePhaseNumber = FullRequestData.getInstanceForRequest(entry)
        		.getReviews().getNextIncompleteReviewPhase();
        // Only numbers from 1 up are printed; for example 2 prints "2", while 0 or a negative
        // value leaves the output empty.
        if (nextIncompletePhaseNumber > 0) {
        	out.print(nextIncompletePhaseNumber);
        }
    }
}





//END OF FILE
