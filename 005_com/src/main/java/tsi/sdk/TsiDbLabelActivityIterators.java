/*
 * Builds two kinds of per-label reports for a journal request from the label names that a
 * FilteredLabelNamesForLabeledEntriesQuery supplies. The activity report pairs each label's
 * current labeled-entry count with distinct added and removed entry counts. The current counts
 * come from TsiDbLabeledRequest queries, and the added and removed counts come from tsiDb.Meta
 * change activity over the request's date range. The usage report wraps each label's raw
 * labeled-entry fqids in a Result and sorts the Results by hit count or by project and short name.
 * It turns each Result into a LabelUsage_ only when the iterable is walked. Both reports run their
 * label queries on an unchunked copy of the request.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.CollectionLabelActivityIterator;
import com.bralatix.sdk.iter.CollectionLabelUsageIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.query.QueryBuilder;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.util.FqidPredicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.meta_entry;
import tsi.meta_request;
import tsi.tsiDb;

@SuppressWarnings("rawtypes")
public final class TsiDbLabelActivityIterators {
    /**
     * Counts, for every requested label name, the entries currently labeled plus the distinct
     * entries that gained or lost that label within the request's date range. Label names with no
     * added or removed entries are left out unless includeZeroActivity is set.
     */
    public static final LabelActivityIterator
                    createLabelActivityIterator(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                            AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames,
                            boolean includeZeroActivity) {
        final Set<TsiDbLabelName> labelNames = filteredLabelNames.getLabelNames();
        JournalRequest_ jreqCopy = (JournalRequest_)jreq.copy();
        // The no-chunking change, with arguments 0 and Integer.MAX_VALUE, is applied to the copy,
        // not to jreq itself, so each label's count covers all raw results rather than one chunk.
        QueryBuilder.modifyJournalRequestForNoChunking(jreqCopy, 0, Integer.MAX_VALUE);
        final TsiDbLabeledRequest.Builder builder = TsiDbLabeledRequest.createBuilder(jinfo, jreqCopy);
        final Map<TsiDbLabelName, Integer> currentEntryCounts = new HashMap<>();
        // Counts are gathered for every label name before any filtering, including names later
        // dropped for zero activity, so the lookup when building each LabelActivity_ always finds
        // a value.
        for (TsiDbLabelName labelName: labelNames) {
            currentEntryCounts.put(labelName,
                                    Integer.valueOf(builder.create(labelName).getRawResults().size()));
        }
        // The date range is built from the original request and converted to index form for the
        // project, then to journal indexes, before the change-activity query uses it.
        final daterange dt = daterange.createDefaultInstance(jreq);
        dt.cvtDate2Ind((short)jreq.projectId());
        tsiDb.Meta.cvtDate2JournalInd(dt);
        final FqidPredicate fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, filteredLabelNames.checkReadPermissionOfLabeledEntryIteratorResults());
        // isWanted delegates to the filter built from jinfo, jreq and the filtered label names, so
        // only fqids that pass it enter the activity tables.
        final meta_request mr = new meta_request(dt, 0, 0, Integer.MAX_VALUE, jreq.getRequestModerationParameters()) {
            @Override
            public final boolean isWanted(long fqid) {
                return fqidFilter.test(fqid);
            }
        };
        List<Hashtable<Integer, TreeMap<meta_entry, Long>>> changeActivity;
        try {
            // An IOException from the lookup is rethrown unchecked as TractionRuntimeException,
            // with the cause kept.
            changeActivity = tsiDb.Meta.findCategoryChangeActivity(mr, false);
        } catch (IOException e) {
            throw new TractionRuntimeException("Failed to retrieve labels added/removed activity information", e);
        }
        // Element 1 of the returned list is read as the added activity and element 4 as the
        // removed activity; each maps a label id to a TreeMap whose values are fqids.
        final Hashtable<Integer, TreeMap<meta_entry, Long>> addedActivity = changeActivity.get(1);
        final Hashtable<Integer, TreeMap<meta_entry, Long>> removedActivity = changeActivity.get(4);
        final List<LabelActivity_> results = new ArrayList<>();
        for (TsiDbLabelName labelName: labelNames) {
            // The activity tables are keyed by the label's catid narrowed to int; a label absent
            // from a table gets a null map and a count of zero.
            Integer labelNameId = Integer.valueOf((int)labelName.catid());
            TreeMap<meta_entry, Long> added = addedActivity.get(labelNameId);
            TreeMap<meta_entry, Long> removed = removedActivity.get(labelNameId);
            // The same fqid may appear under several meta_entry keys, so seen limits each count to
            // distinct entries: added values 5, 5, 7 give addedCount 2.
            Set<Long> seen = new HashSet<>();
            int addedCount = 0;
            if (added != null) {
                for (Long fqid: added.values()) {
                    if (seen.add(fqid)) {
                        ++addedCount;
                    }
                }
                // Clearing seen between the two passes lets an entry that both gained and lost the
                // label count once in each total; without it that entry would be skipped in
                // removedCount.
                seen.clear();
            }
            int removedCount = 0;
            if (removed != null) {
                for (Long fqid: removed.values()) {
                    if (seen.add(fqid)) {
                        ++removedCount;
                    }
                }
            }
            // The current entry count plays no part here: a label with current entries but no
            // changes in range is still skipped when includeZeroActivity is false.
            if (!includeZeroActivity && addedCount == 0 && removedCount == 0) {
                continue;
            }
            results.add(new LabelActivity_(labelName, currentEntryCounts.get(labelName).intValue(),
                                           addedCount, removedCount));
        }
        return new CollectionLabelActivityIterator(results);
    }
    /**
     * Pairs one label name with the fqids of its labeled entries and supplies the usage report's
     * ordering and its LabelUsage_ conversion.
     */
    private static final class Result {
        private final TsiDbLabelName labelName;
        private final List<Long> hits;
        public static final Comparator<Result> getComparator(TsiDbProject contextProject, boolean sorting) {
            if (sorting) {
                return activityOrder( contextProject);
            } else {
                //lexical order:
                return projectAndLabelNameOrder(contextProject);
            }
        }
        /**
         * Larger hit lists come first, and equal sizes fall back to project, then case-insensitive
         * short name, so sizes 3, 1, 3 order as the two 3s by name, then the 1.
         */
        private static final Comparator<Result> activityOrder(TsiDbProject contextProject) {
            return Comparator
                    .comparing(Result::size)
                    .reversed()
                    .thenComparing(projectAndLabelNameOrder(contextProject));
        }
        private static final Comparator<Result> projectAndLabelNameOrder(TsiDbProject contextProject) {
            return Comparator
                    .comparing(Result::getProject)
                    .thenComparing((Result r)->r.getLabelNameString(contextProject),
                                   String.CASE_INSENSITIVE_ORDER);
        }
        /**
         * Tracks whether hits has been sorted, so repeated calls to getSortedResults sort only
         * once; the sort reorders the list that getRawResults returned.
         */
        private boolean sorted = false;
        private Result(TsiDbLabelName labelName, List<Long> hits) {
            this.labelName = labelName;
            this.hits = hits;
        }
        public final List<Long> getSortedResults() {
            if (!this.sorted) {
                tsiDb.Meta.sortFqidsReverseChronologicallyByEntryCreationDate(this.hits);
                this.sorted = true;
            }
            return this.hits;
        }
        public final int size() {
            return this.hits.size();
        }
        public final TsiDbLabelName getLabelName() {
            return this.labelName;
        }
        public final TsiDbProject getProject() {
            return this.labelName.tsiDbProject();
        }
        public final String getLabelNameString(TsiDbProject contextProject) {
            return this.labelName.getShortName(contextProject);
        }
        public final boolean hasHits() {
            if (this.hits.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        /**
         * Each call builds a new LabelUsage_ from the sorted hits, so the first conversion
         * triggers the reverse-chronological sort.
         */
        public final LabelUsage_ toLabelUsage(TsiDbJournalInfo jinfo, JournalRequest_ jreq) {
            return LabelUsage_.createInstance(jinfo, jreq, getLabelName(), getSortedResults());
        }
    }
    /**
     * sortByActivity chooses hit-count order over project-and-name order; includeWithZeroActivity
     * keeps labels that have no labeled entries.
     */
    public static final LabelUsageIterator
                    createLabelUsageIterator(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                            AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult,
                            boolean sortByActivity, boolean includeWithZeroActivity) {
        return new CollectionLabelUsageIterator(labelUsageResults(jinfo, jreq,
                getResults(jinfo, jreq, filterResult, sortByActivity, includeWithZeroActivity)));
        
    }
    private static final Iterable<LabelUsage_> labelUsageResults(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                                    ImmutableList<Result> results) {
        // Returns an Iterable rather than a list: each iterator() call streams the sorted Results
        // again and builds LabelUsage_ objects lazily as elements are taken.
        return ()->results.stream().map((Result r)->r.toLabelUsage(jinfo, jreq)).iterator();
    }
    private static final ImmutableList<Result> getResults(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                    AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> labelNames,
                    boolean sortByActivity,
                    boolean includeWithZeroActivity) {
        JournalRequest_ jreqCopy = (JournalRequest_)jreq.copy();
        QueryBuilder.modifyJournalRequestForNoChunking(jreqCopy, 0, Integer.MAX_VALUE);
        TsiDbLabeledRequest.Builder builder = TsiDbLabeledRequest.createBuilder(jinfo, jreqCopy);
        List<Result> results = new ArrayList<>();
        for (TsiDbLabelName labelName: labelNames.getLabelNames()) {
            TsiDbLabeledRequest req = builder.create(labelName);
            Result result = new Result(labelName, req.getRawResults());
            // A Result with an empty hit list is dropped unless includeWithZeroActivity is set.
            if (!includeWithZeroActivity && !result.hasHits()) {
                continue;
            }
            results.add(result);
        }
        // The request's project is cast to TsiDbProject so the comparator can resolve short label
        // names relative to it; the returned list is an immutable sorted copy.
        return ImmutableList.sortedCopyOf(Result.getComparator((TsiDbProject)jreq.getProject(), sortByActivity), results);
        
    }
}
