/*
 * Records how one normalized label name is used across a group of label names. It holds the entry
 * count fixed at construction and a relative count that starts at zero and is set afterwards. A
 * journal request supplies both the context and the request used when the matching entries are
 * fetched.
 */
package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;

import java.util.Collection;

import tsi.sdk.JournalRequest_;

public final class SimpleGlobalLabelUsage implements GlobalLabelUsage, RelativeEntryCount {

    private final String normalizedName;
    private final Collection<LabelName> labelNames;
    private final int count;
    /**
     * The only mutable field; it changes only through setRelativeEntryCount.
     */
    private int relativeCount;
    private final JournalRequest_ jreqForEntryIterator;

    public SimpleGlobalLabelUsage(
            String name,
            Collection<LabelName> labelNames,
            int count,
            JournalRequest_ jreqForEntryIterator) {
        normalizedName = name;
        this.count = count;
        this.labelNames = labelNames;
        this.relativeCount = 0;
        this.jreqForEntryIterator = jreqForEntryIterator;
    }

    @Override
    public final Context getContext() {
        return jreqForEntryIterator.getContext();
    }

    @Override
    public final String getNormalizedLabelName() {
        return normalizedName;
    }

    @Override
    public final LabelNameIterator getLabelNames() {
        // Builds a new iterator over the same collection on each call, so callers can iterate
        // repeatedly.
        return new CollectionLabelNameIterator(labelNames);
    }

    @Override
    public final EntryIterator getEntries() {
        // Runs a fresh labeled-entries query on each call, using the stored journal request; the
        // count field is not recomputed from this result.
        return getContext().getJournal().getLabeledEntries(labelNames, jreqForEntryIterator);
    }

    @Override
    public final int getEntryCount() {
        return count;
    }

    @Override
    public final int getRelativeEntryCount() {
        return relativeCount;
    }

    @Override
    public final void setRelativeEntryCount(int count) {
        relativeCount = count;
    }

    @Override
    public final String toString() {
        // For example, the name "release" with count 3 gives "release (3)".
        return normalizedName + " (" + count + ")";
    }

}
