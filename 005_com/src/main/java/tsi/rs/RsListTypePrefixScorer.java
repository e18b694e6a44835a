/*
 * Scores list elements for prefix lookup by comparing their compare strings, with one stateless
 * instance shared across all element types.
 */
package tsi.rs;

import tsi.util.TsiFastComparable;
import tsi.util.TsiScorer;

class RsListTypePrefixScorer<T extends TsiFastComparable<T>> implements TsiScorer<RsListDataElement<T>> {
    @SuppressWarnings("unchecked")
    private static RsListTypePrefixScorer<?> instance = new RsListTypePrefixScorer();

    /**
     * Returns the one shared scorer cast to the caller's element type; the cast through Object
     * works because score keeps no state tied to T.
     */
    @SuppressWarnings("unchecked")
    public static final <T extends TsiFastComparable<T>> TsiScorer<RsListDataElement<T>> get(
            final Class<T> clazz) {
        return (TsiScorer<RsListDataElement<T>>) (Object) instance;
    }

    private RsListTypePrefixScorer() {
    }

    public int score(RsListDataElement<T> src, RsListDataElement<T> lookup) {
        String s = src.getCompareString();
        String p = lookup.getCompareString();
        return RsListDataPrefixScorer.prefixCompare(s, p, RsProcessor.isSystemType(s));
    }
}
