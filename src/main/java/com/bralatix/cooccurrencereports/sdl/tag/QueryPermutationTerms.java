/*
 * Loops a template body over the terms of the query permutation set by an enclosing
 * QueryPermutations loop, exposing each term as a string variable in a child scope. Skip and max
 * attributes are applied as in the other loop tags. With no current permutation nothing is
 * iterated, and evalNones runs with a count of zero.
 */
package com.bralatix.cooccurrencereports.sdl.tag;

import com.bralatix.cooccurrencereports.QueryPermutation;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Loop over the terms of the current query permutation.</br>
 * This tag requires that there exists a {@link QueryPermutation} in the calling scope.
 */
public final class QueryPermutationTerms extends LoopTag {
    public static final String VAR_QUERY_PERMUTATION_TERM = "cooccurrencereport.querypermutation.term";

    public QueryPermutationTerms(Configuration config) {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        Scope s = scope.create(this);
        // Read from the caller's scope, where the enclosing loop stored the permutation; terms are
        // visited in the order getTerms returns them.
        QueryPermutation curPermutation = QueryPermutations.getCurrentQueryPermutation(scope);
        if (curPermutation != null) {
            Iterator<String> iter = curPermutation.getTerms().iterator();
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while (iter.hasNext()) {
                setCurrentQueryPermutationTerm(s, iter.next());
                // The count passed is the zero-based index of this term; a false result ends the
                // loop before the body runs for it.
                if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                    evalChildren(s, out);
                } else {
                    break;
                }
            }
        }
        evalNones(loopcounter, s, out);
    }

    public static final void setCurrentQueryPermutationTerm(Scope scope, String term) {
        scope.setVariable(VAR_QUERY_PERMUTATION_TERM, term);
    }

    public static final String getCurrentQueryPermutationTerm(Scope scope) {
        return (String)scope.getVariable(VAR_QUERY_PERMUTATION_TERM);
    }
}
