package tsi.rs;

import tsi.util.TsiScorer;

/**
 * Scores list entries by their compare strings with {@link RsListDataPrefixScorer#prefixCompare}: 100 for an exact
 * match, 1 for a prefix or wildcard match (0 instead when exact matching is required).
 */
class RsListEntryPrefixScorer implements TsiScorer<RsListEntry> {
    private static final RsListEntryPrefixScorer prefixInstance = new RsListEntryPrefixScorer(false);
    private static final RsListEntryPrefixScorer exactInstance = new RsListEntryPrefixScorer(true);

    public static final TsiScorer<RsListEntry> get(boolean requireExact) {
        return requireExact ? exactInstance : prefixInstance;
    }

    private final boolean requireExact;

    private RsListEntryPrefixScorer(boolean requireExact) {
        this.requireExact = requireExact;
    }

    public int score(RsListEntry src, RsListEntry lookup) {
        return RsListDataPrefixScorer.prefixCompare(src.getCompareString(), lookup.getCompareString(), requireExact);
    }
}
