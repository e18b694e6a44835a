package com.bralatix.cooccurrencereports.sdl.tag;

import com.bralatix.cooccurrencereports.QueryPermutation;
import com.bralatix.cooccurrencereports.Report;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.sdk.search.SearchEngine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Loop over the query permutations for a search engine, for the current report, for the current Entry.</br>
 * This tag requires that there exists a {@link Report} and a {@link SearchEngine} in the calling scope.
 * </p>
 * Usage...
 * <blockquote><pre>
 * &lt;tcs:for-QueryPermutations&gt;
 *   &lt;!---
 *     loop variables:
 *       ${current.QueryPermutation},       {@link QueryPermutation}
 *     When this loop is iterating, it is also possible to loop over the "terms" inside ${current.QueryPermutation}...
 *--->
 *   &lt;tcs:for-QueryPermutationTerms&gt;
 *     Term: ${cooccurrencereport.querypermutation.term}
 *   &lt;/tcs:for-QueryPermutationTerms&gt;
 * &lt;/tcs:for-QueryPermutations&gt;
 * </pre></blockquote>
 */
public final class QueryPermutations extends LoopTag {
    public static final String VAR_QUERY_PERMUTATION = "current.QueryPermutation";

    /**
     * Loops and other tags read the current permutation back through getCurrentQueryPermutation
     * using this same variable name.
     */
    public QueryPermutations(Configuration config) {
        super(config);
    }

    public static final void setCurrentQueryPermutation(Scope scope, QueryPermutation queryPermutation) {
        scope.setVariable(VAR_QUERY_PERMUTATION, queryPermutation);
    }

    public static final QueryPermutation getCurrentQueryPermutation(Scope scope) {
        return scope.getVariable(VAR_QUERY_PERMUTATION, QueryPermutation.class);
    }

    /**
     * Needs both a current search engine and a current report; if either is missing it logs a
     * warning and returns without evaluating children or "none" content.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, SimpleProperties.emptyGetProperty(), null);
        if (engine == null) {
            logMissingObjectWarning(scope, SearchEngine.class);
            return;
        }
        final Report report = EntryReports.getCurrentReport(scope);
        if (report == null) {
            logMissingObjectWarning(scope, Report.class);
            return;
        }

        int loopcounter = 0;
        Scope s = scope.create(this);
        if (report != null) {
            // Permutations depend on the engine as well as the report, since the engine is passed
            // in to produce them.
            Iterator<QueryPermutation> iter = report.getQueryPermutations(scope.getContext(), engine).iterator();
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);
            while (iter.hasNext()) {
                setCurrentQueryPermutation(s, iter.next());
                // The loop counter is incremented after it is passed, so the first report is
                // checked with a count of zero against max.
                if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                    evalChildren(s, out);
                } else {
                    break;
                }
            }
        }
        evalNones(loopcounter, s, out);
    }
}
