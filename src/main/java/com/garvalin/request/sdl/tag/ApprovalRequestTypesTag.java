/*
 * Renders the tag's child content once for each ApprovalRequestData entry from the
 * ApprovalRequestTypes singleton. Instead of a named loop variable, each entry's property view
 * becomes the loop scope's current property source, so children read the entry's fields directly.
 * Skip, max and none-handling follow the same sequence as the other loop tags.
 */
package com.garvalin.request.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garvalin.request.ApprovalRequestData;
import com.garvalin.request.ApprovalRequestTypes;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.PropertyProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public class ApprovalRequestTypesTag extends LoopTag {

    public ApprovalRequestTypesTag(Configuration config) { super(config); }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope loopScope = scope.create(this);
        Iterator<ApprovalRequestData> iter = ApprovalRequestTypes.getInstance().getTypes().iterator();
        if ( iter != null ) {
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while ( iter.hasNext() ) {
                ApprovalRequestData current = iter.next();
                // This is set before the continuation check, so the scope already carries this
                // entry when that check and the children run.
                PropertyProvider.setCurrentGetProperty(loopScope, current.asGetProperty());
                if ( shouldContinueLoop(loopcounter++, iter, loopScope, max) ) {
                    this.evalChildren(loopScope, out);
                } else {
                    break;
                }
            }
        }
        // loopcounter includes any entry for which the loop stopped.
        this.evalNones(loopcounter, loopScope, out);
    }
}
