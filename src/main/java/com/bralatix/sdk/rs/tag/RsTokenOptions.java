package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * For each token option in the current RapidSelectorToken stored under the same
 * current scope, activate the child tags.
 *
 * @see RsAmbiguous
 */
public class RsTokenOptions extends LoopTag {

    private static final String VAR_RS_TOKEN_OPTION = "rs.token.option";

    /**
     * Configure time constructor.
     *
     * @param config the configuration.
     */
    public RsTokenOptions(Configuration config) {
        super(config);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // create child scope
        final Scope s = scope.create(this);

        int loopcounter = 0;

        // The token is read from the parent scope, which is the loop scope of an enclosing
        // RsAmbiguousTokens.
        RapidSelectorToken<?> t = RsAmbiguousTokens.getCurrentRapidSelectorToken(scope);
        if (t == null) {
            logMissingObjectWarning(scope, RapidSelectorToken.class);
            evalNones(loopcounter, s, out);
            return;
        }

        // cache skip and max
        int skip = getSkipAttribute(scope);
        int max = getMaxAttribute(scope);

        Enumeration<?> e = t.getAmbiguities();
        // An ambiguous token with a null enumeration falls through to the single expanded-value
        // branch.
        if (t.isAmbiguous() && e != null)
        {
            // skip ones first
            for (; skip-- > 0 && e.hasMoreElements();) {
                e.nextElement();
            }

            // evaluate options
            for (; e.hasMoreElements();) {
                String s2 = e.nextElement().toString();

                if (shouldContinueLoop(loopcounter++, e.hasMoreElements(), s, max)) {
                    s.setVariable(VAR_RS_TOKEN_OPTION, s2);
                    evalChildren(s, out);
                } else {
                    // leave
                    break;
                }
            }
        } else {
            // non-ambig token, so just get expanded
            String srs = t.getExpanded();

            // this is the only option, so there are no more to follow
            if (skip == 0 && shouldContinueLoop(loopcounter++, false, s, max)) {
                s.setVariable(VAR_RS_TOKEN_OPTION, srs);
                evalChildren(s, out);
            }
        }

        evalNones(loopcounter, s, out);
    }
}
