/*
 * Renders the tag's child content once for each reviewer name from the ApprovalRequestTypes
 * singleton, bound to the children as the loop variable "reviewer". Skip and max are read from the
 * outer scope, and the none-handling runs last with the number of reviewers fetched.
 */
package com.garvalin.request.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garvalin.request.ApprovalRequestTypes;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class ApprovalRequestReviewersTag extends LoopTag {

    public ApprovalRequestReviewersTag(Configuration config) { super(config); }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope loopScope = scope.create(this);
        Iterator<String> iter = ApprovalRequestTypes.getInstance().getReviewers().iterator();
        if ( iter != null ) {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            // The skip attribute has already advanced this iterator, so the loop starts after any
            // skipped reviewers.
            while ( iter.hasNext() ) {
                loopScope.setVariable("reviewer", iter.next());
                if ( shouldContinueLoop(loopcounter++, iter, loopScope, max) ) {
                    this.evalChildren(loopScope, out);
                } else {
                    break;
                }
            }
        }
        // This runs after both a normal end of the loop and a break, using the count reached at
        // that point.
        this.evalNones(loopcounter, loopScope, out);
    }
}
