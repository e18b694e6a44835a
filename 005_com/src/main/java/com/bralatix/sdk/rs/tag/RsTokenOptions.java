/*
 * Loops over the choices of the current Rapid Selector token, which is read from the variable that
 * RsAmbiguousTokens sets. Each choice is placed as a string in rs.token.option for the nested
 * tags.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

public class RsTokenOptions extends LoopTag {

    private static final String VAR_RS_TOKEN_OPTION = "rs.token.option";

    @Override
    public void eval (Scope parentScope, PrintWriter out) throws IOException
    {
        try {
            // If the variable is absent or holds no token, the resulting exception is caught below
            // and the tag outputs nothing.
            RapidSelectorToken<?> t = RsAmbiguousTokens.getCurrentRapidSelectorToken(parentScope);
            Scope s = parentScope.create(this);
            int skip = getSkipAttribute(parentScope);
            int max = getMaxAttribute(parentScope);
            int loopcounter = 0;
Enumeration<?>e = t.getAmbiguities();
if ( t.isAmbiguous() && null != e ) {
    // Skip is applied by discarding enumeration elements, so with skip 2 and options a, b, c only
    // c is visited.
    while ( skip-->0 && e.hasMoreElements() ) {
        e.nextElement();
    }
    while ( e.hasMoreElements() ) {
        String option = e.nextElement().toString();
        if (!shouldContinueLoop(loopcounter++, e.hasMoreElements(), s, max)) {
            break;
        }
        s.setVariable(VAR_RS_TOKEN_OPTION, option);
        evalChildren(s, out);
    }
}
else {
String expanded = t.getExpanded();
// An unambiguous token, or a null enumeration, gives one pass with the expanded label, and only
// when skip is 0.
if ( 0==skip && shouldContinueLoop(loopcounter++,false,s,max) ) {
    s.setVariable(VAR_RS_TOKEN_OPTION, expanded);
    evalChildren(s, out);
}
}
            evalNones(loopcounter, s, out);
        }
        catch ( ClassCastException | NullPointerException x ) {
            // no-op, i.e., if the current token is not present or null
        }
    }

}
