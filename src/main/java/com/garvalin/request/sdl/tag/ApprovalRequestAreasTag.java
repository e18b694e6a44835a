/*
 * Renders the tag's child content once for each approval request area held by the
 * ApprovalRequestTypes singleton, and binds each area to the children as the loop variable "area".
 * The skip and max attributes trim the sequence, and the none-handling runs last using the final
 * loop count.
 */
package com.garvalin.request.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garvalin.request.ApprovalRequestTypes;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class ApprovalRequestAreasTag extends LoopTag {

    public ApprovalRequestAreasTag(Configuration config) { super(config); }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        // One child scope is reused for every pass, so each pass overwrites "area" in that scope.
        Scope loopScope = scope.create(this);
        Iterator<String> iter = ApprovalRequestTypes.getInstance().getAreas().iterator();
        if ( iter != null ) {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while ( iter.hasNext() ) {
                loopScope.setVariable("area", iter.next());
                // loopcounter also counts the item on which the loop stops.
                if ( shouldContinueLoop(loopcounter++, iter, loopScope, max) ) {
                    this.evalChildren(loopScope, out);
                } else {
                    break;
                }
            }
        }
        this.evalNones(loopcounter, loopScope, out);
    }
}
