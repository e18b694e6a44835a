/*
 * Loop tag over the configured customer select options, which binds each option's value and label
 * for its body as hmec.goal.customer.value and hmec.goal.customer.text.
 */
package com.garrenia.project.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public final class HMECGoalCustomers extends LoopTag
{

    public HMECGoalCustomers(Configuration config) { super(config); }

    static private final String VAR_CURRENT_VALUE = "hmec.goal.customer.value";
    static private final String VAR_CURRENT_TEXT = "hmec.goal.customer.text";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        Scope loopScope = scope.create(this);
        int loopcounter = 0;
        
        Iterator<SimplestSelectOption> iter = HMECProjectUtil.getCustomerOptions(scope.getContext()).iterator();
        // Skipping is applied to the iterator before the loop starts, so skipped options are never
        // bound to the loop variables.
        applySkipAttribute(scope, iter);

        int max = getMaxAttribute(scope);
        SimplestSelectOption next;
        while (iter.hasNext()) {
            next = iter.next();
            loopScope.setVariable(VAR_CURRENT_VALUE, next.getValue());
            loopScope.setVariable(VAR_CURRENT_TEXT, next.getLabel());
            
            // The variables are set before this check, so shouldContinueLoop already sees the
            // current option in loopScope; loopcounter counts the options consumed and is what
            // evalNones receives afterwards.
            if (!shouldContinueLoop(loopcounter++, iter, loopScope, max)) {
                break;
            }
            evalChildren(loopScope, out);
        }
        evalNones(loopcounter, loopScope, out);
    }
}
