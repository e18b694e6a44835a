/*
 * Scores list elements for project lookup by matching an element's compare string against the
 * search tokens of the lookup element through RsLabelScorer.match. One shared instance serves
 * every element type, and get ignores its class argument.
 */
package tsi.rs;

import tsi.search.SearchToken;
import tsi.util.TsiFastComparable;
import tsi.util.TsiScorer;

class RsProjectScorer<T extends TsiFastComparable<T>> implements TsiScorer<RsListDataElement<T>> {

    @SuppressWarnings("rawtypes")
    private final static RsProjectScorer instance = new RsProjectScorer();
    
    @SuppressWarnings("unchecked")
    public final static <T extends TsiFastComparable<T>> TsiScorer<RsListDataElement<RsListDataElement<T>>> get(Class<T> clazz) {
        return instance;
    }
    
    private RsProjectScorer() {
    }

    @Override
    public int score(RsListDataElement<T> src, RsListDataElement<T> lookup) {
        String s = src.getCompareString();
        SearchToken st[] = lookup.searchtokens;
        int r = RsLabelScorer.match(s, st);
        return r;
    }
}
