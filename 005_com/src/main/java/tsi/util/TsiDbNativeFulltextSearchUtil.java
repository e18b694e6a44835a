/*
 * Decides whether a parsed search expression can be answered from the fulltext index and, if so,
 * fetches the matching hit ids. getFtSearchMode classifies the expression, getMergedHits runs the
 * index query only for the AND and OR modes, and every other mode yields null so the caller knows
 * the index was not used. When ftsearch debugging is on, the resulting ids are printed with
 * neighbouring repeats flagged.
 */
package tsi.util;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import tsi.eval.SearchExpressionList;
import tsi.fthits;

public class TsiDbNativeFulltextSearchUtil {

    public static enum SearchMode {
        UNSAFE_FUNCTIONS,      // has functions other than ft-safe ones
        NONE,                  // has no words
        /**
         * Chosen when the expression has words but requiresLiteral reports true, so the index is
         * skipped.
         */
        REQUIRES_LITERAL,
        AND,                   // has only "and" functions with 1 or more words
        OR,                    // has 1 or more "or" functions with 1 or more words
        OTHER                  // non-unsafe functions, words with a "not"
    }

    /**
     * Case where we can use fulltext DB stuff
     * Exclude spaces, and, or, not, word count
     */
    public static SearchMode getFtSearchMode(SearchExpressionList l) {
        // The checks run in order and the first match wins: an expression with no words is NONE
        // even if it would also need a literal, and hasNot being true always leads to OTHER
        // whatever hasOr is.
        if (!l.hasOnlyFunctions(18227L))                   { return SearchMode.UNSAFE_FUNCTIONS; }
        if (l.getWords().isEmpty())                        { return SearchMode.NONE; }
        if (l.requiresLiteral())                           { return SearchMode.REQUIRES_LITERAL; }
        if ((l.hasOr == false) && (l.hasNot == false))     { return SearchMode.AND; }
        if ((l.hasOr == true)  && (l.hasNot == false))     { return SearchMode.OR;  }
        return SearchMode.OTHER;
    }

    // Gets hitvector or returns null if not supported
    public static List<Long> getMergedHits(int project_id, SearchExpressionList eval)
        throws IOException {
        Debug.eval.println(eval);
        // The mode and word list both come from the same expression, so the index query sees
        // exactly the words that were classified.
        return getMergedHits(project_id, getFtSearchMode(eval), eval.getWords());
    }

    public static List<Long> getMergedHits(int project_id, SearchMode mode, List<String> sentence_words)
        throws IOException {
        List<Long> hits = getMergedHits_(project_id, mode, sentence_words);
        // The debug dump runs after the lookup and does not change the returned list; a null
        // result prints as NONE.
        if (Debug.ftsearch.enabled()) { debugHits(hits); }
        return hits;
    }

    private static final List<Long> getMergedHits_(int project_id, SearchMode mode, List<String> sentence_words)
        throws IOException {
        // Only AND and OR reach the index; every other branch returns null, so callers must treat
        // null as "evaluate another way" rather than "no matches".
        switch(mode) {
        case UNSAFE_FUNCTIONS:
            Debug.eval.println(
                "getMergedHits: FT-unsafe functions; " +
                "not attempting to use fulltext index to resolve search expression.");
            return null;
        case NONE:
            Debug.eval.println("getMergedHits: No FT functions/words.");
            return null;
        case REQUIRES_LITERAL:
            Debug.eval.println(
                "getMergedHits: Requires literal; " +
                "not attempting to use fulltext index to resolve search expression.");
            return null;
        case AND:
            Debug.eval.println(
                "getMergedHits: using fulltext index with AND to resolve search " +
                "(No ORs or NOTs -- should be very fast).");
            return getMergedHits(project_id, sentence_words, fthits.FunctionType.AND);
        case OR:
            Debug.eval.println(
                "getMergedHits: using fulltext index with OR to resolve search expression " +
                "(ORs but no NOTs -- should be fast unless the words are very common).");
            return getMergedHits(project_id, sentence_words, fthits.FunctionType.OR);
        case OTHER:
            Debug.eval.println(
                "getMergedHits: fulltext search cannots use the fulltext index (\"slow\" search).");
            return null;
        default:
            Debug.eval.println(
                "getMergedHits: Unsafe functions; " +
                "not attempting to use fulltext index to resolve search expression.");
            return null;
        }
    }

    private static final List<Long> getMergedHits(int project_id, List<String> wordList, fthits.FunctionType fn)
        throws IOException {
        // A new query object is made for each call, so nothing is shared between lookups here.
        fthits ft = new fthits();
        return ft.getHitVector(project_id, wordList, fn);
    }

    private static final void debugHits(List<Long> hits) {
        if (hits == null) {
            Debug.err.println("hitvector = NONE");
            return;
        }
        Debug.err.println("hitvector = ");
        for (int k=0; k<hits.size(); k++) {
            boolean dup = false;
            if (k>0) {
                // Only adjacent equal entries are flagged, so a repeated id separated by other ids
                // is not marked.
                dup = Objects.equals(hits.get(k), hits.get(k-1));
            }
            Debug.err.println(k + " " + hits.get(k) + (dup ? "duplicate!" : ""));
        }
    }

}
