/*
 * Builds label usage counts and iterates over them through the collection iterator base. Counts
 * cover either every label of a group's project and type, or an explicitly requested set of label
 * names. Each getInstance asks the label manager for a map from label id to usage count and turns
 * the entries into usage objects. Zero or negative counts are dropped unless INCLUDE_ZERO_ACTIVITY
 * is among the options, and the result is sorted by label name before it goes to the private
 * constructor.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.TractionCollectionIterator;

import core.traction.Engine;
import core.traction.db.DbEngine;
import core.traction.db.atom.DbLabelName;
import core.traction.db.manager.LabelManager;
import core.traction.sdk.LabelGroup_;
import core.traction.sdk.LabelsQueryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DbLabelUsageIterator
        extends TractionCollectionIterator<LabelUsage> 
        implements LabelUsageIterator {

    /**
     * Usage records order themselves by comparing the LabelName each subclass returns, which is
     * what Collections.sort relies on in both init methods.
     */
    protected static abstract class DbBasicLabelUsage implements LabelUsage, Comparable<DbBasicLabelUsage> {

        protected final CJournalRequest jrequest;
        protected final int usageCount;

        protected DbBasicLabelUsage(CJournalRequest jrequest, int usageCount) {
            this.jrequest = jrequest;
            this.usageCount = usageCount;
        }

        public int getEntryCount() {
            return usageCount;
        }

        public int getRelativeEntryCount() {
            return 0;
        }

        public EntryIterator getEntries() {
            // TODO Either return an iterator or remove this method
            return null;
        }

        @Override
        public int compareTo(DbBasicLabelUsage other) {
            return getLabelName().compareTo(other.getLabelName());
        }
    }

    /**
     * Holds only the label id and looks up the LabelName through Engine.atoms on every
     * getLabelName call, including each comparison during sorting.
     */
    private static final class DbLabelUsage extends DbBasicLabelUsage {

        private final long labelId;

        private DbLabelUsage(CJournalRequest jrequest, long labelId, int usageCount) {
            super(jrequest, usageCount);
            this.labelId = labelId;
        }

        @Override
        public final LabelName getLabelName() {
            return Engine.atoms.getLabelName(labelId);
        }
    }

    /**
     * Keeps the LabelName object it was given, so no later lookup is needed.
     */
    private static final class DbSpecificLabelUsage extends DbBasicLabelUsage {

        private final LabelName labelName;

        private DbSpecificLabelUsage(CJournalRequest jrequest, LabelName labelName, int usageCount) {
            super(jrequest, usageCount);
            this.labelName = labelName;
        }

        @Override
        public final LabelName getLabelName() {
            return labelName;
        }
    }
    
    /**
     * Only labels that appear as keys in the usage map can show up. For example, {7=3, 9=0} gives
     * just label 7, or labels 7 and 9 when zero activity is included.
     */
    private final static List<DbLabelUsage> getInitResults(CJournalRequest jrequest, Map<Long, Integer> usageInfo,
                                                           boolean includeZeroActivity) {
        final List<DbLabelUsage> results = new ArrayList<>();
        for (final Long labelId : usageInfo.keySet()) {
            final int usageCount = usageInfo.get(labelId);
            if (usageCount <= 0 && !includeZeroActivity) {
                continue;
            }
            results.add(new DbLabelUsage(jrequest, labelId, usageCount));
        }
        Collections.sort(results);
        return results;
    }

    /**
     * Iterates the requested names rather than the map. A requested label missing from the map
     * gets a count of 0 from getCount and appears only when zero activity is included.
     */
    private final static List<DbSpecificLabelUsage> getInitResultsForSpecific(CJournalRequest jrequest,
                                                                              Set<DbLabelName> labelNames,
                                                                              Map<Long, Integer> usageInfo,
                                                                              boolean includeZeroActivity) {
        final List<DbSpecificLabelUsage> results = new ArrayList<>(labelNames.size());
        for(final LabelName labelName : labelNames) {
            final int usageCount = getCount(labelName.getId(), usageInfo);
            if (usageCount <= 0 && !includeZeroActivity) {
                continue;
            }
            results.add(new DbSpecificLabelUsage(jrequest, labelName, usageCount));
        }
        Collections.sort(results);
        return results;
    }

    /**
     * A label id missing from the map counts as zero usage.
     */
    private final static int getCount(long labelNameId, Map<Long, Integer> usageInfo) {
        final Integer count = usageInfo.get(labelNameId);
        if (count == null) {
            return 0;
        }
        return count;
    }

    private final static LabelManager labelManager() {
        return DbEngine.getRepositoryQueryManager().getLabelManager();
    }

    public final static DbLabelUsageIterator getInstance(CJournalRequest jrequest, LabelGroup group,
                                                         Set<UsageQueryOption> options) {
        final boolean includeZeroActivity = options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
        // The group must be a LabelGroup_ instance, or the cast throws ClassCastException. Its
        // project id, and its name parsed as a LabelType, select the labels to count.
        final LabelGroup_ group_ = (LabelGroup_) (Object) group;
        final int projID = group_.project().getId();
        final LabelType type = LabelType.fromString(group_.getName());
        final Map<Long, Integer> usageInfo = labelManager().getLabelUsage(1, projID, type, jrequest);
        return new DbLabelUsageIterator(getInitResults(jrequest, usageInfo, includeZeroActivity));
    }

    public final static DbLabelUsageIterator getInstance(CJournalRequest jrequest,
                                                         LabelsQueryImpl<DbLabelName> query,
                                                         Set<UsageQueryOption> options) {
        final boolean includeZeroActivity = options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
        // Collects the ids of the requested names so that a single usage query covers all of them.
        final List<Long> labelNameIds = query.getRequestedLabelNames().stream()
                .mapToLong(LabelName::getId)
                .boxed()
                .collect(Collectors.toList());
        final Map<Long, Integer> usageInfo = labelManager().getLabelUsage(1, labelNameIds, jrequest);
        return new DbLabelUsageIterator(getInitResultsForSpecific(jrequest, query.getRequestedLabelNames(), usageInfo, includeZeroActivity));
    }

    /**
     * The raw cast lets a list of either usage subclass be handed to the base constructor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private DbLabelUsageIterator(Iterable<? extends LabelUsage> results) {
        super((Iterable) results);
    }

    @Override
    public LabelUsageIterator copy() {
        // The copy is built over the same results collection held by the base class.
        return new DbLabelUsageIterator(results);
    }
}
