/*
 * Scores type elements by passing their compare strings to RsListDataPrefixScorer.prefixCompare,
 * which requires an exact match when the stored type is a system type. A system type thus scores
 * 100, 0 or the quit value but never the partial 1.
 */
package tsi.rs;

import tsi.util.TsiFastComparable;
import tsi.util.TsiScorer;

class RsListTypePrefixScorer<T extends TsiFastComparable<T>> implements TsiScorer<RsListDataElement<T>> {
    @SuppressWarnings("rawtypes")
    private static final RsListTypePrefixScorer instance = new RsListTypePrefixScorer();

    @SuppressWarnings("unchecked")
	public static final <T extends TsiFastComparable<T>> TsiScorer<RsListDataElement<T>> get(Class<T> t) {
        return (TsiScorer<RsListDataElement<T>>) (TsiScorer) instance;
    }

	private RsListTypePrefixScorer() {
    }

    public int score(RsListDataElement<T> src, RsListDataElement<T> lookup) {
        String s = src.getCompareString(), p = lookup.getCompareString();
        return RsListDataPrefixScorer.prefixCompare(s, p, RsProcessor.isSystemType(s));
    }
}
