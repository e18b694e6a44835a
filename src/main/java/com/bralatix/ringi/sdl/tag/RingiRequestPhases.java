package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;

/**
 * Evaluates the body for a set of review phases. This should be in the
 * context of a ringi_request entry. The variable $reviewPhase holds the
 * current review phase in the loop.
 */

public final class RingiRequestPhases extends LoopTag {

    public RingiRequestPhases(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope,PrintWriter out)
    		throws IOException {
        // Counts the passes that are allowed to run. The count goes to evalNones after the loop,
        // and it stays 0 when the iterator is empty or no phase is given.
        int loopCounter = 0;

        Scope s = scope.create(this);
        Iterator<Integer> iter = getReviewPhases(scope);
        
        // The skip attribute is applied to the iterator before the loop starts, so skipped phases
        // are never put into $reviewPhase and never counted.
        applySkipAttribute(scope,iter);
        int max = getMaxAttribute(scope);

        int reviewPhase;
        while(iter.hasNext()) {
        	reviewPhase = iter.next();
        	
            // provide the current item as $reviewPhase
            s.putIntProperty("reviewPhase",reviewPhase);
            
            if (!shouldContinueLoop(loopCounter++,iter,s,max)) {
                break;
            }

            evalChildren(s,out);
        }

        evalNones(loopCounter,s,out);
    }

    private final Iterator<Integer> getReviewPhases(Scope scope) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return Collections.emptyIterator();
        }
        
        int finalPhaseNumber = FullRequestData.getInstanceForRequest(entry)
        		.getReviews().getFinalReviewPhase();
        if (finalPhaseNumber > 0) {
        	// Phases are numbered from 1. A final phase of 3, for example, loops over 1, 2 and 3.
        	return CollectionsUtil.intRangeIterator(1,finalPhaseNumber);
        }
        else {
        	return Collections.emptyIterator();
        }
    }
}





//END OF FILE
