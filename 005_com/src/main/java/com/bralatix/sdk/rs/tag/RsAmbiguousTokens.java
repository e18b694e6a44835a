/*
 * Loops over the tokens of the current ambiguous expression and publishes each one under
 * VAR_RS_TOKEN, where nested tags such as RsTokenOptions read it through the static getter. The
 * skip and max attributes limit the range, and the none branch is driven by the final loop count.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

public class RsAmbiguousTokens extends LoopTag {

    /** @see #setCurrentRapidSelectorToken(Scope, RapidSelectorToken) */
    public static final String VAR_RS_TOKEN = "current.RapidSelectorToken";

    public static final void setCurrentRapidSelectorToken (Scope scope, RapidSelectorToken<?> token) {
        scope.setVariable(VAR_RS_TOKEN, token);
    }

    public static final RapidSelectorToken<?> getCurrentRapidSelectorToken (Scope scope) {
        return (RapidSelectorToken<?>) scope.getVariable(VAR_RS_TOKEN);
    }

    @Override
    public void eval (Scope parentScope, PrintWriter out) throws IOException {
        AmbiguousExpression exp = parentScope.getCurrent(AmbiguousExpression.class);
        int loopcounter = 0;
        Scope s = parentScope.create(this);
        int max = getMaxAttribute(parentScope);
        RapidSelectorToken<?>[] arr;
        if (null == exp){
            logMissingObjectWarning(parentScope, AmbiguousExpression.class);
            // A missing expression becomes an empty array, so the loop body never runs and only
            // the none branch can.
            arr = new RapidSelectorToken[0];
        }
        else {
            arr = exp.getTokens();
        }
        for (int i = getSkipAttribute(parentScope); i < arr.length; i++) {
            // The second argument tells shouldContinueLoop whether another token follows: with
            // three tokens and skip 1, i takes 1 then 2 and passes true then false.
            if (!shouldContinueLoop(loopcounter++, (i+1)<arr.length,s,max) ) {
                break;
            }
            RsAmbiguousTokens.setCurrentRapidSelectorToken(s, arr[i]);
            evalChildren(s, out);
        }
        evalNones(loopcounter, s, out);
    }

}
