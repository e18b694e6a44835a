/*
 * Indexes the journal's entries for fast lookup: per-project and global lists of journal_entry
 * records, date-ordered lists of label additions and removals, label membership nodes, author and
 * entry-type indexes, a Message-ID trie, and project and journal properties. init either loads all
 * of this from meta_meta and the idx files after checking the stored format version, or creates it
 * empty for a rebuild. addEntry and load then fold each appended record and admin sub-record into
 * the structures, and update, updateJe and the property savers write them back. Queries such as
 * findRecords, findChronologyEntries, findEntries, getEntry and the added/removed label requests
 * read the same in-memory state and filter entries through meta_request subclasses. The dbDirty
 * and flush_updateje flags decide how much update rewrites, and the static helpers reach the
 * installed instance through tsiDb.Meta.
 */
package tsi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.NativeFulltextBuildEntryFormat;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.admin.NewProject_;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.util.FqidPredicate;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.cache.FastProjectSort;
import tsi.config.ConfigurationManager;
import tsi.datamgr.datafile;
import tsi.datamgr.datamgr;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.dbdriver;
import tsi.journal.servio;
import tsi.sdk.EntryMapping;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.TsiDbEntriesRequest;
import tsi.sdk.TsiDbLabelsChangedRequest;
import tsi.sdk.props.PropertiesGetPutProperty;
import tsi.util.ConsoleUtil;

/**
 * Maintains metadata about activity in the journal for fast lookup of entries.
 * <p/>
 * It combines persistent storage of several idx structures with persistent
 * accounting of grammar references.
 */
public final class meta {

    static final String RefFname = "meta";

    /**
     * File extension that init uses when it builds the path of the custom entry type file
     * (metaetype plus this suffix).
     */
    public static final String WORD_EXT = ".idx";
    /**
     * Format version that update writes into meta_meta. check_meta_version and init refuse to
     * start unless the stored value equals it exactly; a lower value and a higher value give
     * different messages.
     */
    public static final int Version = 39;

    /**
     * Selectors for findIndex, findSymbol, addSymbol and findRecords. TYPE_NODE resolves labels
     * like TYPE_CATEGORY, but findSymbol returns the name without the prefix up to name_offset.
     */
    public final static int TYPE_PROJECT = 0;
    public final static int TYPE_CATEGORY = 1;
    public final static int TYPE_NODE = 2;

    /**
     * Marker in journal_entry.correction and journal_entry.published meaning that no such record
     * is set. Its value also equals searchind's "not found" result, which applyForCorrection
     * compares against.
     */
    public final static int LAST_MSG = -1;
    public static final int NOT_FOUND = -1;
    /**
     * Bit values that match the flags writenewcat sets: 1 for an active label and 2 for a type
     * label.
     */
    public static final int NODE_ACTIVE = 1;
    public static final int NODE_TYPE = 2;

    /**
     * Values returned by projinfo.getpublishalg, where 0 means the project has no draft
     * publishing. update_publishje re-resolves links for PUBALG_MIXED and reprocesses the entry's
     * links for PUBALG_PUB, while addEntry skips link processing entirely for PUBALG_PUB.
     */
    public static final int PUBALG_MIXED = 1;
    public static final int PUBALG_DRAFT = 2;
    public static final int PUBALG_PUB = 3;

    /**
     * States passed to removeInactive. ALL keeps every change, because compileNavigableMap then
     * skips filtering. NET_ADD keeps only changes whose target still holds the label as an active
     * item. NET_SUB keeps only changes whose target no longer does.
     */
    private static final int LABEL_STATE_ALL = 0;
    private static final int LABEL_STATE_NET_ADD = 1;
    private static final int LABEL_STATE_NET_SUB = 2;

    /**
     * Bits of the fqLevel argument of getList. FQ_PROJ prefixes ":project:" to each name, and
     * FQ_TYPE prefixes "type:" to names of non-topic labels.
     */
    public static final int FQ_PROJ = 1;
    public static final int FQ_TYPE = 2;

    /**
     * Project property under which modProject stores the text that follows the colon in its
     * "project:anonid" argument.
     */
    public static final String ATTR_ANONYMOUSID = "anonid";

    static final boolean doItemLevel = true;

    /**
     * Sort order of the results returned by {@link AddedRemovedRequest#getResults(AddedRemovedSortOrder)}.
     */
    public enum AddedRemovedSortOrder {

        /**
         * Sort in ascending order.
         */
        ASCENDING(21),

        /**
         * Sort in descending order.
         */
        DESCENDING(22);

        /**
         * Numeric code exposed through getSdkSortOrder. AddedRemovedResultsImpl switches on the
         * constant itself and treats anything other than DESCENDING as ascending.
         */
        private final int sdkSortOrder;

        private AddedRemovedSortOrder(int sdkSortOrder) {
            this.sdkSortOrder = sdkSortOrder;
        }

        public final int getSdkSortOrder() {
            return this.sdkSortOrder;
        }
    }

    /**
     * Lets searchind binary-search both journal_entry and meta_entry lists by raw millisecond
     * date, so any list passed to it must already be in non-decreasing date order.
     */
    interface HasMsgDate {
        public long getMsgDateRaw();
    }

    /**
     * A reference data structure has some of the same properties as a grammar record.
     * Interface defines these properties without reference to the particular implementation. 
     */
    interface HasGrammarProperties {

        /**
         * The index code works with grammar-like records through these accessors. The verb selects
         * the kind of reference, source and direct object (DO) are entry fqids with optional item
         * ids, and misc carries extra data: a label id for label changes, or a kind in the high 16
         * bits and a state bit for verb 14.
         */
        short getVerb();

        void setVerb(short verb);

        long getSource();

        long getSourceFqid();

        short getSourceItemId();

        void setSourceItemId(int itemId);

        void setSourceFqid(long value);

        void setSource(long fqid);

        long getDO();

        long getDOFqid();

        void setDOFqid(long value);

        void setDO(long fqid);

        void setDO(long fqid, int itemId);

        short getDOItemId();

        void setDOItemId(short value);

        int getMisc();

        void setMisc(int value);

        int compareToGrammar(HasGrammarProperties grammar2);

        boolean isSame(HasGrammarProperties other);

        boolean isIdentical(HasGrammarProperties other);

    }

    /**
     * SDK-style project flags read by setProjectInfo. For the first three, true means enabled;
     * setProjectInfo inverts them into internal bits 1, 2 and 4 and stores moderated as bit 8.
     */
    public interface ProjFlags { public boolean isActive(); public boolean getViewGenerationEnabled(); public boolean getEntryEnabled(); public boolean isModerated(); }

    /**
     * Pairs a labels query with the meta_request that bounds the date range and filters entries.
     * The default methods read the requested label names and status straight from the query, and
     * the implementation below recomputes the results on every getResults call.
     */
    public interface AddedRemovedRequest {
        public LabelsQueryImpl<TsiDbLabelName> getQuery();
        public default Set<TsiDbLabelName> getLabelNames() {
            return getQuery().getRequestedLabelNames();
        }
        public default Label.Status getStatus() {
            return getQuery().getLabelStatus();
        }
        public meta_request getMetaRequest();
        public AddedRemovedResults getResults(AddedRemovedSortOrder sortOrder);
    }

    /**
     * Merged view of the label changes that survived filtering. Each map value is the target
     * entry's fqid shifted left 16 bits with the target item id ORed into the low bits, which is
     * how stripHash builds values at item level.
     */
    public interface AddedRemovedResults {
        public boolean isEmpty();
        public Iterator<? extends Map.Entry<meta_entry, Long>> getResults();
        public boolean labelChangeInEntry(Long fqItemId, int labelId);
        public DateRange getCoveredDateRange();
        public int getUpperSizeBound();
        public AddedRemovedSortOrder getSortOrder();
    }

    /**
     * Built by getAddedRemovedRequest. It holds the query and the request and defers all of the
     * work to getResults.
     */
    private static final class DefaultAddedRemovedRequest implements AddedRemovedRequest {
        private final LabelsQueryImpl<TsiDbLabelName> query;
        private final meta_request mr;
        private DefaultAddedRemovedRequest(LabelsQueryImpl<TsiDbLabelName> query, meta_request mr) {
            this.query = query;
            this.mr = mr;
        }
        @Override
        public final LabelsQueryImpl<TsiDbLabelName> getQuery() {
            return this.query;
        }
        @Override
        public final meta_request getMetaRequest() {
            return this.mr;
        }
        /**
         * Picks the additions or removals list from the requested status and groups the in-range,
         * wanted changes by label id with stripHash at item level. compileNavigableMap then drops
         * other labels, applies the net-state filter and merges what is left into one map ordered
         * by meta_entry comparison.
         */
        @Override
        public final AddedRemovedResults getResults(AddedRemovedSortOrder sortOrder) {
            List<meta_entry> rawResults = meta.getRawAddedRemovedResults(this);
            int state = meta.getAddedRemovedLabelsState(this);
            // Native category ids of the requested labels; compileNavigableMap discards changes to
            // any other label.
            Set<Integer> labelNameIds = new HashSet<>(TsiDbAtomUtil.getNativeCategoryIds(this.query.getRequestedLabelNames()));
            Hashtable<Integer, TreeMap<meta_entry, Long>> ht = new Hashtable<>();
            // A null project set keeps every project. itemlevel true packs the item id into each
            // value, so labelChangeInEntry can match a single item.
            tsiDb.Meta.stripHash(ht, rawResults, null, true, this.getMetaRequest());
            return new AddedRemovedResultsImpl(ht, meta.compileNavigableMap(ht, labelNameIds, state, true), sortOrder);
        }
    }

    private static final class AddedRemovedResultsImpl implements AddedRemovedResults {
        /**
         * Per-label maps after filtering, kept so labelChangeInEntry can answer for one label
         * without scanning the merged map.
         */
        private final Hashtable<Integer, TreeMap<meta_entry, Long>> labelNameIds2data;
        private final NavigableMap<meta_entry, Long> treem;
        private final AddedRemovedSortOrder sortOrder;
        private AddedRemovedResultsImpl(
                Hashtable<Integer, TreeMap<meta_entry, Long>> labelNameIds2data,
                NavigableMap<meta_entry, Long> treem,
                AddedRemovedSortOrder sortOrder) {
            this.labelNameIds2data = labelNameIds2data;
            this.treem = treem;
            this.sortOrder = sortOrder;
        }
        @Override
        public final boolean isEmpty() {
            return this.treem.isEmpty();
        }
        /**
         * DESCENDING iterates the merged map's descending view, so nothing is copied; any other
         * order iterates the map in its own key order.
         */
        @Override
        public final Iterator<? extends Map.Entry<meta_entry, Long>> getResults() {
            final Map<meta_entry, Long> results;
            switch (this.sortOrder) {
                case DESCENDING:
                    results = this.treem.descendingMap();
                    break;
                default:
                    results = this.treem;
            }
            return results.entrySet().iterator();
        }
        /**
         * True only when the label id was among the requested ones and one of its kept changes has
         * exactly this packed value. A plain fqid without the item bits therefore does not match
         * values packed at item level.
         */
        @Override
        public final boolean labelChangeInEntry(Long fqItemId, int labelId) {
            Map<meta_entry, Long> mapForLabelId = labelNameIds2data.get(labelId);
            if (mapForLabelId == null) {
                return false;
            }
            return mapForLabelId.containsValue(fqItemId);
        }
        /**
         * Returns null for more than 1000 results so that it does not look up every entry date.
         * Otherwise the range spans the earliest to the latest target entry date, widened by one
         * millisecond on each side: dates 100, 250 and 180 give 99 to 251. No results give an
         * empty range centred on now.
         */
        @Override
        public final DateRange getCoveredDateRange() {
            if (this.treem.size() > 1000) {
                return null;
            }
            Iterator<Long> resultFqItemIdIter = this.treem.values().iterator();
            if (resultFqItemIdIter.hasNext()) {
                // The map values are packed fqid/item values, so the entry fqid has to be
                // extracted before its date can be looked up.
                long fqid = TsiDbLabelsChangedRequest.getFqidIdFromFqItemId(resultFqItemIdIter.next());
                long entryDate = tsiDb.Meta.getEntryDateRaw(fqid);
                long earliestEntryDate = entryDate;
                long latestEntryDate = entryDate;
                while (resultFqItemIdIter.hasNext()) {
                    fqid = TsiDbLabelsChangedRequest.getFqidIdFromFqItemId(resultFqItemIdIter.next());
                    entryDate = tsiDb.Meta.getEntryDateRaw(fqid);
                    // The first value seeds both bounds, so each later value can move at most one
                    // of them.
                    if (entryDate < earliestEntryDate) {
                        earliestEntryDate = entryDate;
                    } else if (entryDate > latestEntryDate) {
                        latestEntryDate = entryDate;
                    }
                }
                return new StandardDateRange(new Date(earliestEntryDate - 1L), new Date(latestEntryDate + 1L));
            } else {
                return StandardDateRange.createEmptyCenteredOnNow();
            }
        }
        /**
         * Returns the merged map's entry count.
         */
        @Override
        public final int getUpperSizeBound() {
            return this.treem.entrySet().size();
        }
        @Override
        public final AddedRemovedSortOrder getSortOrder() {
            return this.sortOrder;
        }
    }

    /**
     * Wraps another meta_request and narrows its isWanted by author, by project and, optionally,
     * to one accepted fqid per correction series.
     */
    private static final class RequestedFiltersMetaRequest extends meta_request {

        private final Set<Integer> authorIds;
        private final Set<Integer> projectIds;
        private final Set<Long> fqids;

        /**
         * A null or empty author array means any author, and a null project set means any project.
         * avoidDuplicates creates the set that isWanted fills as it accepts entries, so one
         * instance remembers every fqid it has accepted.
         */
        static final RequestedFiltersMetaRequest createInstance(
                meta_request mr,
                int[] requestedAuthorIds,
                Set<Integer> requestedProjectIds,
                boolean avoidDuplicates) {
            Set<Integer> authorIds;
            if (ArrayUtils.isEmpty(requestedAuthorIds)) {
                authorIds = null;
            } else {
                authorIds = Arrays.stream(requestedAuthorIds).boxed().collect(Collectors.toSet());
            }
            Set<Integer> projectIds = requestedProjectIds;
            Set<Long> fqids;
            if (avoidDuplicates) {
                fqids = new HashSet<>();
            } else {
                fqids = null;
            }
            return new RequestedFiltersMetaRequest(mr, authorIds, projectIds, fqids);
        }

        private RequestedFiltersMetaRequest(meta_request mr, Set<Integer> authorIds, Set<Integer> projectIds, Set<Long> fqids) {
            super(mr);
            this.authorIds = authorIds;
            this.projectIds = projectIds;
            this.fqids = fqids;
        }

        /**
         * Tests run in order: the author comes from the stored journal entry, the project from
         * entry.projid of the fqid, and then the duplicate check runs if it was enabled.
         */
        @Override
        public final boolean isWanted(long fqid) {
            if (this.authorIds != null
                    && !this.authorIds.contains(metaobj.getJournalEntry(fqid).userId)) {
                return false;
            }
            if (this.projectIds != null && !this.projectIds.contains(entry.projid(fqid))) {
                return false;
            }
            // An fqid accepted before is rejected. When the head of the entry's correction series
            // has a correction recorded, only the head's own fqid passes, so the individual
            // versions of a corrected entry collapse to the head.
            if (this.fqids != null) {
                Long fqidObj = fqid;
                if (this.fqids.contains(fqidObj)) {
                    return false;
                }
                long efqid = 0;
                try {
                    // If findOriginal throws, efqid stays 0 and the test below runs against the
                    // journal entry for fqid 0.
                    efqid = metaobj.findOriginal(fqid);
                } catch (EntryOutOfRangeException e) {
                    // do nothing
                }
                journal_entry je = metaobj.getJournalEntry(efqid);
                if (je.correction != LAST_MSG && je.fqid != fqid) {
                    return false;
                }
                // The fqid is remembered only after every test has passed.
                this.fqids.add(fqidObj);
            }
            return true;
        }
    }

    /**
     * Delegates isWanted entirely to the caller's predicate. The date range, sort flags, minimum
     * and maximum go to the base class unchanged.
     */
    private static final class CustomFilteringMetaRequest extends meta_request {

        private final FqidPredicate fqidFilter;

        private CustomFilteringMetaRequest(
                daterange idt,
                int iflags,
                int imin,
                int imax,
                RequestModerationParameters moderationParams,
                FqidPredicate fqidFilter) {
            super(idt, iflags, imin, imax, moderationParams);
            this.fqidFilter = fqidFilter;
        }

        @Override
        public final boolean isWanted(long fqid) {
            if (this.fqidFilter.test(fqid)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Accepts only entries that the request's security manager allows the user to read, tested in
     * the requested moderation mode.
     */
    private static final class ChronologyMetaRequest extends meta_request {

        private final TractionSecurityManager_ security;

        private ChronologyMetaRequest(
               daterange idt,
               int iflags,
               int imin,
               int imax,
               RequestModerationParameters moderationParams,
               TractionSecurityManager_ security) {
            super(idt, iflags, imin, imax, moderationParams);
            this.security = security;
        }

        @Override
        public final boolean isWanted(long fqid) {
            if (ReadEntryPermission.checkEntryVisibleToUser(fqid, this.security, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed()) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Mutates labelNameIds2data in place. It removes keys that are not in labelNameIds, then for a
     * nonzero state lets removeInactive filter each remaining map against the label's active
     * items, and finally merges all maps. When two labels hold an equal key, the value from the
     * map merged later wins.
     */
    private static final <g extends AbstractGrammar> NavigableMap<g, Long> compileNavigableMap(
            Hashtable<Integer, TreeMap<g, Long>> labelNameIds2data,
            Set<Integer> labelNameIds,
            int state,
            boolean doItemLevel) {
            NavigableMap<g, Long> treem = new TreeMap<>();
            Iterator<Integer> iter = labelNameIds2data.keySet().iterator();
            while (iter.hasNext()) {
                Integer inv = iter.next();
                if (!labelNameIds.contains(inv)) {
                    iter.remove();
                }
            }
            // State 0 (LABEL_STATE_ALL) skips filtering; removeInactive would empty every map for
            // that state.
            if (state > 0) {
                Enumeration<Integer> en = labelNameIds2data.keys();
                while (en.hasMoreElements()) {
                    Integer inv = en.nextElement();
                    TreeMap<g, Long> tm = labelNameIds2data.get(inv);
                    tsiDb.Meta.removeInactive(tm, inv, doItemLevel, state);
                }
            }
            Enumeration<Integer> en = labelNameIds2data.keys();
            while (en.hasMoreElements()) {
                Integer inv = en.nextElement();
                Map<g, Long> tm = labelNameIds2data.get(inv);
                treem.putAll(tm);
            }
            return treem;
        }

    public static final AddedRemovedRequest getAddedRemovedRequest(
            JournalRequest_ jreq,
            LabelsQueryImpl<TsiDbLabelName> labelNames,
            FqidPredicate fqidFilter) {
        // The range starts from the request's own dates. With a minimum result count, the start is
        // moved back to the beginning of time as the existing comment below explains.
        daterange dt = daterange.createDefaultInstance(jreq);
        if (jreq.getMinResults() > 0) {
            // A minimum number of results was requested, and there is no guarantee that the
            // requested date range covers that many, so extend the range to the start of time.
            dt = dt.createRangeExtendedToStartOfTime();
        }
        // Fills startind and stopind for the request's project. stripHash, which
        // DefaultAddedRemovedRequest relies on, reads only the raw start and end dates.
        dt.cvtDate2Ind((short) jreq.projectId());
        TsiDbEntriesRequest.SortOrder sortOrder = TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq);
        // The caller's predicate alone decides isWanted. The sort flags, minimum and maximum ride
        // along on the request for any reader that uses them.
        meta_request mr = new CustomFilteringMetaRequest(
                dt, sortOrder.getMetaSortOrder(), jreq.getMinResults(), jreq.getMaxResults(), jreq.getRequestModerationParameters(), fqidFilter);
        return new DefaultAddedRemovedRequest(labelNames, mr);
    }

    /**
     * REMOVED and REMOVED_GONE read the global removals list, and every other status reads the
     * additions list. The list returned is the live list held by the instance, not a copy.
     */
    private static final List<meta_entry> getRawAddedRemovedResults(AddedRemovedRequest req) {
        switch (req.getStatus()) {
        case REMOVED:
        case REMOVED_GONE:
            return tsiDb.Meta.getGlobalSubs();
        default:
            return tsiDb.Meta.getGlobalAdds();
        }
    }

    /**
     * REMOVED and ADDED keep every change. REMOVED_GONE keeps removals whose target no longer
     * holds the label. Any other status keeps additions whose target still holds it.
     */
    private final static int getAddedRemovedLabelsState(AddedRemovedRequest req) {
        switch (req.getStatus()) {
        case REMOVED:
        case ADDED:
            return LABEL_STATE_ALL;
        case REMOVED_GONE:
            return LABEL_STATE_NET_SUB;
        default:
            return LABEL_STATE_NET_ADD;
        }
    }

    /**
     * Returns true only when l was appended to v. l is recorded in h before the wanted test, so an
     * id that mr rejects is also skipped on later calls with the same h. A null mr accepts every
     * id.
     */
    private final static boolean addid(Collection<Long> v, Map<Long, Long> h, Long l, meta_request mr) {
        long fqid = l;
        if (h.get(l) != null) {
            return false;
        }
        h.put(l, l);
        if (mr != null && !mr.isWanted(fqid)) {
            return false;
        }
        v.add(l);
        return true;
    }

    /**
     * A null set means no project restriction; otherwise the entry's project id must be in it.
     */
    private static final boolean includeEntryProject(long fqid, Set<Integer> requestedProjectIds) {
        if (requestedProjectIds == null) {
            return true;
        }
        if (requestedProjectIds.contains(entry.projid(fqid))) {
            return true;
        }
        return false;
    }

    /**
     * Topic labels keep their bare name; any other type gets its type name and a colon in front,
     * so name x of a type named t becomes "t:x".
     */
    public static final String getLabelNameForCreation(String localName, LabelType type) {
        if (type == LabelType.TOPIC) {
            return localName;
        } else {
            return type.getName() + ":" + localName;
        }
    }

    /**
     * Writes a label-definition record with code 2, the layout that writecatstate also writes and
     * load's case 2 reads back. It carries the packed id, the flags, the name, a newline and an
     * empty attribute set.
     */
    public static void writenewcat(servio sb, short pid, short catid, String name, boolean isType, boolean isActive) {
        int flags = 0;
        if (isActive) {
            flags |= 1;
        }
        if (isType) {
            flags |= 2;
        }

        // Packs the project into the high 16 bits and the local label index into the low 16: pid 3
        // with catid 5 gives 0x00030005 (196613), the form findRefNode unpacks.
        int idx = (pid << 16) | catid;
        sb.writeshort((short) 2);
        sb.writeint(idx);
        sb.writeint(flags);
        sb.writestringUTF8(name);
        sb.writestringUTF8("\n");
        servio.writeAttributes(sb, new Hashtable<String, String>());
    }

    /**
     * Chooses the cache implementation from the server property journal_entry_data_cache_use_tsi,
     * read without defaults and false when absent. Both implementations get the same parameters.
     */
    private static final JournalEntryDataCache createEntryDataCache() {
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        if (serverData.getPropertiesNoDefaults().getBooleanProperty("journal_entry_data_cache_use_tsi", false)) {
            return new TsiMiniCacheJournalEntryCache(serverData.getJournalEntryDataCacheParameters());
        } else {
            return new GuavaCacheJournalEntryDataCache(serverData.getJournalEntryDataCacheParameters());
        }
    }

    private static final TsiDbJournalInfo journalInfo() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    /**
     * A null project maps to Journal.properties in the journal directory; any other project maps
     * to its file name form plus ".prop".
     */
    private static final String getPathToProjectPropFile(TsiDbProject project) {
        return journalInfo().getPath() + File.separator + (project == null ? "Journal.properties" : project.toSafeFileName() + ".prop");
    }

    private static final String getCommentForProjectPropFile(TsiDbProject project) {
        return "Project Properties for " + project.getName() + " (id=" + project.getId() + ")";
    }

    private static final TsiDbAtomFactory atoms() {
        return journalInfo().atoms();
    }

    /**
     * Printed by addEntry just before it rethrows a reference to a non-existent entry. The steps
     * include the journal path so that the operator can copy the directory and run the repair tool
     * on it.
     */
    private static final void logIgnoreBadGrammarsInstructions() {
        String journalPath = journalInfo().getPath();
        Debug.err.println();
        Debug.err.println("This is an unexpected condition that indicates a possible problem with your journal.");
        Debug.err.println("To ignore this error, you can restart your server passing -ignoreBadGrammars on the command line.");
        Debug.err.println("If you want to fix your journal, follow these instructions:");
        Debug.err.println("1. Backup your journal directory located at " + journalPath);
        Debug.err.println("2. Make sure that your backup is in a safe place.");
        Debug.err.println("3. Create a new empty directory into which a patched Journal.db file can be written, e.g., \"fixed-journal\".");
        Debug.err.println("4. Now open a Windows console or Unix shell, and change to the traction directory in your TeamPage installation, e.g.,");
        Debug.err.println("   C:\\Program Files\\Traction\\traction");
        Debug.err.println("5. Run the command");
        Debug.err.println("   cleangrammar " + journalPath + " fixed-journal");
        Debug.err.println("6. Copy fixed-journal/Journal.db to " + journalPath +", overwriting your original Journal.db file.");
        Debug.err.println("If you have any trouble, you may need to revert to your backup.");
        Debug.err.println("7. Edit your Traction.properties file using Wordpad on Windows or your preferred text editor on Unix, setting the property");
        Debug.err.println("   rebuilld=true");
        Debug.err.println("8. Restart your server without the command line option. If the rebuild is successful, you should be done.");
        Debug.err.println("If the rebuild fails again, continue running with the -ignoreBadGrammars command-line option,");
        Debug.err.println("and contact vendor support at +1 (555) 010-0100, support@vendor.example.");
        Debug.err.println();
    }

    private static final boolean shouldProjectQualify(int fqLevel) {
        if ((fqLevel & FQ_PROJ) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Topic labels are never type-qualified, because their stored names carry no type prefix.
     */
    private static final boolean shouldTypeQualify(int fqLevel, boolean isTopic) {
        if (((fqLevel & FQ_TYPE) != 0) && !isTopic) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears both the reference metadata cache and the entry data cache of the instance installed
     * in tsiDb.Meta, not of any particular instance.
     */
    public static final void clearJournalEntryCache() {
        journal_entry.expireReferenceMetadataCache();
        tsiDb.Meta.entryDataCache.clear();
    }

    /**
     * Hands out ids from the installed instance's counter in steps of 17, so successive calls
     * return 1, 18, 35 after a fresh start. The counter is persisted by update and restored by
     * init. static synchronized locks the class, so this excludes only other static synchronized
     * methods.
     */
    static synchronized int getNewMetaId() {
        int ret = tsiDb.Meta.nextMetaId;
        tsiDb.Meta.nextMetaId += 17;
        return ret;
    }

    /**
     * Same scheme as getNewMetaId, but in steps of 4: 1, 5, 9 and so on.
     */
    static synchronized int getNewJePnId() {
        int ret = tsiDb.Meta.nextJePageNameId;
        tsiDb.Meta.nextJePageNameId += 4;
        return ret;
    }

    /**
     * Does nothing while tsiDb.Meta is unset, so a position reported before the instance is
     * installed is not kept.
     */
    public static synchronized void setfinalMsgPos(long pos) {
        if (tsiDb.Meta != null) {
            tsiDb.Meta.finalMsgPos = pos;
        }
    }

    /**
     * Writes a project record with code 1, which load's case 1 reads back: a short project id, int
     * flags, the name line, then the attributes. Locking attrs keeps other Hashtable operations on
     * the same table from interleaving with the write.
     */
    public static void writeProjectEntry(servio sb, short pid, int flags, String name, Hashtable<String, String> attrs) {
        sb.writeshort((short) 1);
        sb.writeshort(pid);
        sb.writeint(flags);
        sb.writestringUTF8(name);
        sb.writestringUTF8("\n");
        synchronized (attrs) {
            servio.writeAttributes(sb, attrs);
        }
    }

    /*
     * FIELDS
     */

    private ArrayList<projinfo> projects = new ArrayList<>();
    /** all journal entries in journal order */
    private ArrayList<journal_entry> global_je = new ArrayList<>();
    /**
     * Entries excised since the last updateJe. Their cached reference metadata is released only
     * after updateJe has persisted the entry lists.
     */
    private ArrayList<journal_entry> excised_je = new ArrayList<>();
    /**
     * Date of the most recently appended entry. It is 0 until addEntry runs after startup, and
     * getLastEntryDate treats 0 as "now"; it is not written to meta_meta.
     */
    private long lastEntryDateRaw = 0;
    /**
     * Journal-wide properties. update writes them into meta_meta when dbDirty is set, and
     * JournalWriteAttributes journals them as a code 19 record.
     */
    Hashtable<String, String> attributes = new Hashtable<>();
    /**
     * Per-project entry lists, one block per project id, rewritten in full by every updateJe.
     */
    idx_je meta_je;

    /**
     * Flushed by update and updateJe. Its block size is also used when the label change lists are
     * written into meta_ca.
     */
    protected idx_me meta_me;

    /**
     * Opened in init and flushed in update.
     */
    idx_ri meta_ri;

    /** label additions and removals */
    idx_me meta_ca;

    /**
     * Global journal-order list of entries, kept in block 0; init reads it into global_je.
     */
    idx_gje meta_gje;

    /** entries by author */
    idx_etyp meta_usr;

    /** for entrytype accounting */
    idx_etyp meta_etyp;

    /**
     * Maps lower-cased Message-ID values to entry fqids, so In-Reply-To and References headers of
     * later entries can be resolved.
     */
    trie mailheader;

    public pagename_ops pn;

    /**
     * Date-ordered lists of every label addition and removal, loaded from meta_ca blocks 1 and 4
     * and extended as entries are indexed.
     */
    GlobalCategoryAdditions globalCatAdditions;
    GlobalCategoryRemovals globalCatRemovals;

    /** entry type information stored locally */
    HashMap<String, Integer> entrytype_lookup;

    /**
     * Path of the custom entry type file. Each record in it is a UTF string followed by an int id.
     */
    String typefname;

    static final String TYPE_FNAME = "metaetype";
    
    /**
     * Counters persisted in meta_meta in this order by update and read back in the same order by
     * init, so the two sequences must stay in step.
     */
    int nextMetaId = 1;
    int nextPageNameId = 1;
    int nextJePageNameId = 1;
    int entryTypeId = 1;
    /**
     * Journal position up to which the indexes are built. checkForUpdate compares it with the
     * journal file's final position to decide on an incremental rebuild.
     */
    long finalMsgPos;
    /**
     * Number of global_je entries already handed to the fulltext index; needsFtUpdate compares it
     * with the list size.
     */
    int lastFtBuild = 0;
    /**
     * Set when a change needs every entry record rewritten. update then calls updateJe(null) and
     * clears it.
     */
    boolean flush_updateje = false;
    /**
     * When true, update also writes the project count, full project data, journal attributes and
     * password data. update clears it at the end.
     */
    public boolean dbDirty = false;

    /**
     * Built once so that sorting does not create a comparator per call.
     */
    private final Comparator<Long> fqidEntryCreationDateAscendingOrder = fqidEntryCreationDateComparator(true);
    private final Comparator<Long> fqidEntryCreationDateDescendingOrder = fqidEntryCreationDateComparator(false);

    /**
     * Orders nulls first when ascending and last when descending. Two fqids in the same project
     * compare by record number, not by date; fqids in different projects compare by stored entry
     * date. For example, records 9 and 4 of one project sort 4 before 9 ascending, whatever their
     * dates. Descending negates each result.
     */
    private final Comparator<Long> fqidEntryCreationDateComparator(boolean ascending) {
        return new Comparator<Long>() {
            @Override
            public final int compare(Long o1, Long o2) {
                if (o1 == null) {
                    if (o2 == null) {
                        return 0;
                    } else {
                        return getReturnValue(-1);
                    }
                } else if (o2 == null) {
                    return getReturnValue(1);
                } else {
                    long fqid1 = o1;
                    long fqid2 = o2;
                    int projId1 = entry.projid(fqid1);
                    int entryId1 = entry.recid(fqid1);
                    int projId2 = entry.projid(fqid2);
                    int entryId2 = entry.recid(fqid2);
                    if (projId1 == projId2) {
                        return getReturnValue(Integer.compare(entryId1, entryId2));
                    } else {
                        return getReturnValue(getEntryDate(projId1, entryId1).compareTo(getEntryDate(projId2, entryId2)));
                    }
                }
            }
            private final int getReturnValue(int value) {
                if (ascending) {
                    return value;
                } else {
                    return -value;
                }
            }
        };
    }

    /**
     * Created once per instance by the constructor from the server settings.
     */
    public final JournalEntryDataCache entryDataCache;

    public meta() {
        this.entryDataCache = createEntryDataCache();
    }

    public void flushmailheader() throws IOException {
        long startNanos = TsiDbMeters.metaUpdateAppendRecordFlushMailHeaders.start();
        try {
            mailheader.flush();
        } finally {
            TsiDbMeters.metaUpdateAppendRecordFlushMailHeaders.end(startNanos);
        }
    }

    /**
     * Check META_META.DATA to verify version #. Do this before
     * it is loaded.
     */
    public void check_meta_version() throws IOException {
        // Reads the file's header directly: int 1, int -1, the bytes "Meta", then the version,
        // which must equal Version. A header that does not match, a short file or any I/O error
        // all end in a CannotInitializeException.
        RandomAccessFile ra = null;
        boolean failed = true;
        try {
            ra = new RandomAccessFile(tsiDb.iodriver.construct_dbpath("meta_meta", ".data"), "r");
            // If either leading int differs, failed stays true and the version check below fails.
            if (   ra.readInt() == 1 
                && ra.readInt() == -1) {
                
                byte[] vsig = new byte[4];
                ra.read(vsig);
                
                if (   vsig[0] == 'M' && vsig[1] == 'e'
                    && vsig[2] == 't' && vsig[3] == 'a') {
                    
                    if (ra.readInt() == Version) {
                        failed = false;
                    }
                } else {
                    failed = true;
                }
            }
            ra.close();
            // The file is closed before the mismatch is reported.
            if (failed) {
                throw new CannotInitializeException("This journal was last used with an earlier version of Traction.", true);
            }           
        } catch (IOException e) {
            if (ra != null) {
                ra.close();
            }
            throw new CannotInitializeException("Cannot read meta_meta.data to check version#.", true);
        }
    }

    /**
     * Initializes the meta structures, checking the stored version unless rebuilding.
     */
    public void init(boolean Rebuild) throws IOException {
        // A rebuild skips the version check, since every structure is recreated empty.
        if (!Rebuild) {
            check_meta_version();
        }

        meta_je = new idx_je("meta_je", Rebuild);
        meta_me = new idx_me("meta_me", Rebuild);
        meta_ri = new idx_ri("meta_ri", Rebuild);
        mailheader = new trie("mailheader_trie", Rebuild);
        // On rebuild the new trie is flushed at once, so its empty state is written out before any
        // entry is added.
        if (Rebuild) {
            flushmailheader();
        }
        pn = new pagename_ops();
        pn.init(Rebuild);
        // A missing file for any of these indexes means the journal was created before they
        // existed, which is reported as a version error.
        try {
            meta_ca = new idx_me("meta_ca", Rebuild);
            meta_gje = new idx_gje("meta_gje", this, Rebuild);
            meta_usr = new idx_etyp("meta_usr", Rebuild);
            meta_etyp = new idx_etyp("meta_etype", Rebuild);
        } catch (FileNotFoundException e) {
            Debug.logWarning(Debug.journal, "Journal last used with an earlier version");
            throw new CannotInitializeException("This journal was last used with an earlier version of TeamPage.", true);
        }
        entrytype_lookup = new HashMap<>();
        typefname = tsiDb.iodriver.construct_dbpath("metaetype", WORD_EXT);
        
        globalCatAdditions = new GlobalCategoryAdditions();
        globalCatRemovals = new GlobalCategoryRemovals();

        File f = new File(typefname);

        // Normal start: the version is checked again inside the locked read, and then the
        // counters, projects, label change lists, attributes, password data and the global entry
        // list are read in exactly the order that update writes them.
        if (!Rebuild) {
            final idx_meta meta_meta = new idx_meta("meta_meta", Rebuild);

            meta_meta.read(1, null);
            meta_meta.lock(new datamgr() {
                    @Override
                    public void lockfn(datamgr dm, Object obj) throws IOException {
                        int version = dm.getInt();
                        
                        // check
                        byte[] vsig = new byte[4];
                        dm.get(vsig);
                        // Inside the locked block the data begins with -1 and "Meta"; anything
                        // else is taken to be a journal from a pre-release format.
                        if (   version == -1 && vsig[0] == 'M' && vsig[1] == 'e'
                            && vsig[2] == 't' && vsig[3] == 'a') {
                            
                            version = dm.getInt();
                            if (version < Version) {
                                throw new CannotInitializeException("This journal was last used with an earlier version of Traction TeamPage.", true);
                            }
                            else if (version != Version) {
                                throw new CannotInitializeException("This journal was last used with a NEWER version of Traction TeamPage.", true);
                            }
                        } else {
                            throw new CannotInitializeException("This journal was created with a pre-release or earlier version of Traction TeamPage.", true);
                        }
                        
                        // Same order as update's putInt/putLong calls; changing one side without
                        // the other misreads every following value.
                        nextMetaId = dm.getInt();
                        nextPageNameId = dm.getInt();
                        nextJePageNameId = dm.getInt();
                        entryTypeId = dm.getInt();
                        finalMsgPos = dm.getLong();
                        lastFtBuild = dm.getInt();
                        int numproj = dm.getInt();
                        projects = new ArrayList<>(numproj);
                        for (int i = 0; i < numproj; i++) {
                            // Each projinfo.read consumes that project's bytes from the same
                            // stream, so the projects must be read in id order.
                            projects.add(projinfo.read(meta.this, ((datafile) dm).getBRAF(), i));
                        }
                        globalCatAdditions.load(meta_ca);
                        globalCatRemovals.load(meta_ca);
                        attributes = servio.readAttributes(attributes, ((datafile) dm).getBRAF());
                        tsiDb.Passwd.load(((datafile) dm).getBRAF());
                        // Fills global_je from block 0 of meta_gje.
                        meta_gje.read(0, global_je);
                    }
                }, null);
            meta_meta.close();
            // A missing entry type file is created empty before loadentrytypes opens it read-only.
            if (!f.exists()) {
                initCustomEntryTypesFile();
            }
            loadentrytypes();
        } else {
            // Rebuild: the entry type file starts over empty, dbDirty makes the first update write
            // the full project list, and meta_meta is created empty.
            f.delete();
            initCustomEntryTypesFile();
            dbDirty = true;

            final idx_meta meta_meta = new idx_meta("meta_meta", Rebuild);
            meta_meta.close(); // just create the file

            projects = new ArrayList<>(1);
        }
    }

    /**
     * Discards the in-memory label change lists without touching the files; the next flush of a
     * longer list writes only the part after lastFlushSize.
     */
    final void initGlobalCatOps() {
        globalCatAdditions = new GlobalCategoryAdditions();
        globalCatRemovals = new GlobalCategoryRemovals();
    }

    /**
     * Seeds every project that has no entries through doinitprojentry, then sorts its labels.
     * changed becomes true as soon as there is one project, so the entry lists are rewritten
     * whenever any project exists.
     */
    public final void initProjects(JournalRequest_ jreq) throws IOException {
        boolean changed = false;
        for (int i = 0; i < projects.size(); i++) {
            projinfo pi = projects.get(i);
            doinitprojentry(-1, (short) i, pi, jreq);
            changed = true;
            pi.dosort();
        }
        if (changed) {
            updateJe(null);
        }
    }

    /**
     * Posts a placeholder entry holding one item with the text "-" at the current time. For an
     * empty project it becomes record 0, which the excise command "name0" that follows then
     * removes.
     */
    private void writedummyentry(int userid, short pid, String pname) {
        entry msg = entry.newEntry(userid, 0, 0, 0);
        msg.setMsgDateRaw(System.currentTimeMillis());

        item nitem = new item();
        nitem.setText("-");
        msg.appendItemRaw(nitem);
        tsiDb.postRecord(msg, pid, 0, null, null);
    }

    /**
     * Acts only on a project with no entries. After posting the placeholder, a project with
     * init_proj_entry applies the excise directly, re-registers the project and posts an initial
     * entry from its template properties. A project without it appends the excise as an admin
     * record.
     */
    private void doinitprojentry(int userid, short pid, projinfo pi, JournalRequest_ jreq) throws IOException {
        if (pi.journal_ptrs.size() == 0) {
            writedummyentry(userid, pid, pi.name);

            entry msg = entry.newEntry(userid, 0, 0, 0);
            msg.initPrepend();
            msg.setMsgDateRaw(System.currentTimeMillis());

            GetPutProperty projProps = pi.getProperties();
            if (projProps.hasProperty("init_proj_entry")) {
                tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + "0", jreq);
                this.modProject(msg.getPrepend(), pi.name + ":", null);

                ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();
                NewProject_.setInitialEntryProperties(projProps, initialEntry);

                item nitem = new item();
                nitem.setText(initialEntry.content);
                msg.appendItemRaw(nitem);

                // The template's author is used only when a non-built-in user with that id exists;
                // otherwise the entry keeps the userid passed in.
                if (tsiDb.Passwd.getUsernameNonBuiltIn(initialEntry.authorUserId, null) != null) {
                    msg.setUserId(initialEntry.authorUserId);
                }

                HashMap<String, String> propertyMap = new HashMap<String, String>(initialEntry.entryProperties);

                String defaultEntryStyle = projProps.getProperty("defaultentrystyle");
                // The project's default entry style fills entry_style unless the template already
                // set one.
                if (defaultEntryStyle != null && !propertyMap.containsKey("entry_style")) {
                    propertyMap.put("entry_style", defaultEntryStyle);
                }

                if (initialEntry.customEntryType != null) {                    
                    // The custom entry type is stored in the multi-line packed form and is
                    // unpacked before use.
                    msg.setEntryTypeString(PropertyPackerUtil.unpackMultiLineString(initialEntry.customEntryType));
                }
                EntryProperties props = msg.getEntryProperties();
                props.setOtherProperties(propertyMap);
                msg.setEntryProperties(props);

                tsiDb.postRecord(msg, pid, 0, null, null);
            } else {
                tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + "0", jreq);
                tsiDb.appendAdmin(msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
            }
        }
    }

    /**
     * Runs the same placeholder-then-excise sequence for a named project whatever its current
     * size. An unknown name does nothing. Marks the metadata dirty and rewrites the entry lists.
     */
    public void writeInitialEntry(int userid, String pname, JournalRequest_ jreq) throws IOException {
        short pid;
        if ((pid = (short)findIndex(TYPE_PROJECT, 0, pname)) != -1) {
            projinfo pi = this.projects.get(pid);
            writedummyentry(userid, pid, pi.name);

            entry msg = entry.newEntry(userid, 0, 0, 0);
            msg.initPrepend();
            msg.setMsgDateRaw(System.currentTimeMillis());

            tsiDb.doAdmin(msg, msg.getPrepend(), "excise " + pi.name + "0", jreq);
            this.dbDirty=true;
            tsiDb.appendAdmin(msg.getUserId(), msg.getMsgDate(), msg.getPrepend());
            updateJe(null);
        }
    }

    /**
     * Marks every current entry as already fulltext-indexed without indexing any of them.
     */
    void clear_ftdirty() {
        lastFtBuild = global_je.size();
    }

    /**
     * Retrieve sorted metadata about label additions that have been applied.
     */
    private List<meta_entry> getGlobalAdds() {
        // Returns the live additions list, not a copy.
        return this.globalCatAdditions.get();
    }

    /**
     * Retrieve sorted metadata about label removals that have been applied.
     */
    private List<meta_entry> getGlobalSubs() {
        return this.globalCatRemovals.get();
    }

    /**
     * False when fulltext rebuilding is disabled or when lastFtBuild already equals the number of
     * entries.
     */
    protected final synchronized boolean needsFtUpdate() {
        if (!tsiDb.rebuildFtsearch) {
            return false;
        }
        if (this.lastFtBuild == this.global_je.size()) {
            return false;
        }
        return true;
    }

    /**
     * Ensures that the fulltext index covers all entries in the journal.
     */
    protected synchronized void makeFtCurrent(JournalRequest_ jreq, boolean printStatus) throws IOException {
        // Same as the three-argument form with no progress reporter.
        makeFtCurrent(jreq, printStatus, null);
    }

    final synchronized void makeFtCurrent(
            JournalRequest_ jreq, boolean printStatus, RebuildIndicesProgress.SimplePhase progress)
            throws IOException, ServerShuttingDownException {
        if (!needsFtUpdate()) {
            return;
        }
        // The work runs inside an operation registered with the shutdown tracker's index update
        // group and is released by try-with-resources even when indexing throws.
        try (OperationRegistration reg = 
                Engine.shutdown.getOperationsTracker().indexUpdate().getOperationRegistration("make-ft-current")) {
            // The entry count is captured once, so entries appended during the run are picked up
            // by a later call.
            makeFtCurrent_(jreq, global_je.size(), printStatus, progress);
        }
        if (printStatus) {
            System.err.println("done.");
        }
    }

    private synchronized void makeFtCurrent_(
            JournalRequest_ jreq, long numgje, boolean printStatus, RebuildIndicesProgress.SimplePhase progress)
            throws IOException {
        // Works on a copy of the request with the fulltext build format and no custom filter, so
        // the caller's request is left unchanged.
        jreq = (JournalRequest_) jreq.copy();
        jreq.setEntryFormat(new NativeFulltextBuildEntryFormat());
        jreq.setCustomFilter(null);
        // Progress state handed to ConsoleUtil.progress; only slot 0, the percentage, changes
        // here.
        int[] pcts = new int[4];
                
        pcts[0] = 0;
        pcts[1] = -1;
        pcts[2] = 0;
        pcts[3] = 2000;
                
        Date startTime = new Date();
        Date[] date_arr = new Date[2];
        date_arr[0] = startTime;
        date_arr[1] = startTime;

        long endpos = numgje;
        long start = lastFtBuild;

        if (progress != null) {
            progress.updateTotal(endpos);
        }

        // lastFtBuild advances after every record, including ones that failed, so a bad record is
        // logged once and skipped rather than retried. A shutdown stops the loop with lastFtBuild
        // at the first record not yet processed.
        while (lastFtBuild < numgje) {
            if (progress != null) {
                progress.setCompleted(lastFtBuild);
            }

            try {
                if (Engine.shutdown.inShutdown()) {
                     break;
                }
                try {
                    entry ne = entry.getEntry(this.global_je.get(lastFtBuild).fqid, 18);
                    int coridx;

                    // don't index hidden entries or invisible corrections
                    
                    if (!ne.isHidden()
                            && (
                                    ((coridx = ne.getCorrection()) == meta.LAST_MSG || coridx <= ne.getMessageId())
                                    || ne.isCurrentPublished()
                               )) {
                        tsiDb.addToftindex(jreq, ne);
                        if (printStatus) {
                            // Percent of the records processed in this run: with start 100, endpos
                            // 300 and lastFtBuild 150, (50 * 100) / 200 gives 25.
                            pcts[0] = (int) (((lastFtBuild - start) * 100) / (endpos - start));
                            ConsoleUtil.progress(pcts, date_arr);
                        }
                    }
                } catch (RuntimeException e) {
                    Debug.logSevere(e, "The record at " + lastFtBuild + " could not be added to the fulltext index");
                }
            } catch (EntryOutOfRangeException e) {
                Debug.err.println();
                Debug.logSevere(e, "Unexpected failure updating fulltext table");
                throw new TractionRuntimeException(e);
            }
            lastFtBuild++;
        }

        if (progress != null) {
            progress.setCompleted(lastFtBuild);
        }

        if (printStatus) {
            pcts[0] = 100;
            ConsoleUtil.progress(pcts, date_arr);

            System.err.print("\n\n\nWriting fulltext tables....");
        }
        // Persists lastFtBuild with the rest of meta_meta before the fulltext store is flushed.
        update(TsiDbMeters.metaUpdateFulltext);
        tsiDb.Ftsearch.flush(true);
    }

    /*
     * Accessors
     */
    public synchronized long getfinalMsgPos() {
        return finalMsgPos;
    }

    public TsiDbProject getProjectForName(String name) {
        // "*GLOBAL*" names the global pseudo-project. A null name becomes the empty string, which
        // findIndex rejects, so it yields the invalid project.
        if ("*GLOBAL*".equals(name)) {
            return TsiDbProject.global();
        }

        int id = findProjectIndex(StringUtils.defaultString(name));
        if (id == -1) {
            return TsiDbProject.invalid();
        }
        return TsiDbProject.forProjInfo(id, projects.get(id).name);
    }

    public TsiDbProject getProjectForId(int id) {
        // -126 is the id that maps to the global pseudo-project; any other id outside the list
        // yields the invalid project.
        if (id == -126) {
            return TsiDbProject.global();
        }

        if (id >= 0 && id < projects.size()) {
            return TsiDbProject.forProjInfo(id, projects.get(id).name);
        }

        return TsiDbProject.invalid();
    }

    /**
     * A label's local id is its position in the project's node list, counted even for nodes that
     * are skipped, so the ids stay aligned with findRefNode. The third node of project 2 gets (2
     * << 16) | 2 = 131074.
     */
    public List<TsiDbLabelName> getProjectCats(int projectId) {
        // Only ids of existing projects are accepted.
        if (projectId >= 0 && projectId < projects.size()) {
            List<TsiDbLabelName> ret = new ArrayList<>();
            int baseCatId = projectId << 16;
            int localCatId = 0;
            for (ref_node rn : this.projects.get(projectId).getAllCats()) {
                // The response type node itself is left out of the result.
                if (!LabelType.RESPONSE.getName().equals(rn.ref_name)) {
                    int catId = baseCatId | localCatId;
                    ret.add(new TsiDbLabelName(catId));
                }
                ++localCatId;
            }
            return ret;
        }
        return Collections.emptyList();
    }

    /**
     * Copies each project's .prop file, then Journal.properties, into the in-memory attribute
     * tables. Equal keys are overwritten and keys missing from the files stay. A null instance
     * from createInstance is skipped.
     */
    public void loadProps() throws IOException {
        int numproj = projects.size();
        for (int i = 0; i < numproj; i++) {
            projinfo pi = projects.get(i);
            TsiDbProject project = TsiDbProject.forProjInfo(i, pi.name);
           PropertiesGetPutProperty sp =
                   PropertiesGetPutProperty.createInstance(getPathToProjectPropFile(project), getCommentForProjectPropFile(project), false, false);
            if (sp != null) {
                synchronized (pi.attributes) {
                    for (String keynm : sp.getPropertyNames()) {
                        String valnm = sp.getRaw(keynm);
                        pi.attributes.put(keynm, valnm);
                    }
                }
             }
        }

        PropertiesGetPutProperty sp = PropertiesGetPutProperty.createInstance(getPathToProjectPropFile(null), "Journal.properties", false, false);
        if (sp != null) {
            for (String keynm: sp.getPropertyNames()) {
                String valnm = sp.getRaw(keynm);
                attributes.put(keynm, valnm);
            }
        }
    }

    /**
     * Delegates to each project in id order, passing the project's index.
     */
    public void loadrs() throws IOException {
        int numproj = projects.size();
        for (int i = 0; i < numproj; i++) {
            projinfo pi = projects.get(i);
            pi.loadRs(this, i);
        }
    }

    public void updateForAppendAdmin() throws IOException {
        update(TsiDbMeters.metaUpdateAppendRecordAdmin);
    }

    /**
     * Flushes all meta structures after a request has been applied.
     * 
     * @throws IOException 
     */
    public void updateForAppendRecordFlushAll() throws IOException {
        update(TsiDbMeters.metaUpdateAppendRecordEntryAll);
    }

    /**
     * Stores the journal entry data for a single entry after its request has been applied.
     * 
     * @param msg the entry after its request has been processed. 
     * @throws IOException 
     */
    public void updateForAppendRecordWriteOne(entry msg) throws IOException {
        // Only this entry's record is appended to the global list file, but every project's list
        // is still rewritten.
        long startNanos = TsiDbMeters.metaUpdateAppendRecordEntryOne.start();
        try {
            updateJe(msg);
        } finally {
            TsiDbMeters.metaUpdateAppendRecordEntryOne.end(startNanos);
        }
    }

    /**
     * Times the full update with the given meter; the meter is ended even when update throws.
     */
    public synchronized void update(Meter useMeter) throws IOException {
        long meter = useMeter.start();
        try {
            update();
        } finally {
            useMeter.end(meter);
        }
    }

    /**
     * Flush meta structure info to disk.
     */
    public synchronized void update() throws IOException {
        // Rewrites block 1 of meta_meta through the locked write: the header, version and
        // counters, then the projects, the dirty journal entries, the pending label changes and,
        // when dirty, the attributes and password data. The layout must stay exactly what init
        // reads.
        final idx_meta meta_meta = new idx_meta("meta_meta", false);
        meta_meta.write(1, 1, 4, null, false);

        meta_meta.lock(new datamgr() {
                @Override
                public void lockfn(datamgr dm, Object obj) throws IOException {

                    // dbDirty is read once, so every dirty-dependent part of this write agrees
                    // even if the flag changes meanwhile.
                    boolean save = dbDirty;

                    dm.putInt(-1);
                    dm.put((byte) 'M');
                    dm.put((byte) 'e');
                    dm.put((byte) 't');
                    dm.put((byte) 'a');

                    dm.putInt(Version);
                    dm.putInt(nextMetaId);
                    dm.putInt(nextPageNameId);
                    dm.putInt(nextJePageNameId);
                    dm.putInt(entryTypeId);
                    dm.putLong(finalMsgPos);
                    dm.putInt(lastFtBuild);

                    int numproj = projects.size();
                    // Without dirty changes the project count is not written and each project
                    // writes with save false.
                    if (save) {
                        dm.putInt(numproj);
                    }
                    for (int i = 0; i < numproj; i++) {
                        projinfo pi = projects.get(i);
                        pi.write(meta.this, ((datafile) dm).getBRAF(), i, save);
                    }

                    // Dirty journal entries are flushed before the label change lists are
                    // appended.
                    journal_entry.flushDirty();

                    long catFullStartNanos = TsiDbMeters.metaUpdateFlushTagChanges.start();
                    try {
                        globalCatAdditions.flush(meta_ca, meta_me);
                        globalCatRemovals.flush(meta_ca, meta_me);
                    } finally {
                        TsiDbMeters.metaUpdateFlushTagChanges.end(catFullStartNanos);
                    }

                    // Attributes and password data are written only when dirty, and after the
                    // label lists in the same block.
                    if (save) {                      
                        servio sb = new servio();
                        servio.writeAttributes(sb, attributes);
                        ((datafile) dm).getBRAF().write(sb.getData());
                        tsiDb.Passwd.write(((datafile) dm).getBRAF());
                    }

                    meta_me.flush();
                    meta_ri.flush();
                    meta_ca.flush();
                }
            }, null);
        // These indexes are flushed after the locked write has finished.
        meta_usr.flush();
        meta_etyp.flush();
        meta_meta.flush();
        meta_meta.close();

        pn.flush();
        // A pending full rewrite of the entry records runs last, after meta_meta is closed.
        if (flush_updateje) {
            updateJe(null);
            flush_updateje = false;
        }
        dbDirty = false;
    }

    /**
     * Writes JeEntries
     * 
     * @param msg an optional entry whose updates to the meta structure should be stored.
     *  A null {@code msg} causes all JeEntries to be stored; a non-null {@code msg}
     *  causes just the one JeEntry to be appended. 
     * @throws IOException 
     */
    public void updateJe(entry msg) throws IOException {
        // Every project's entry list is rewritten in full on each call; msg only decides whether
        // the global list is appended to or rewritten. With msg set, a single record is appended
        // to meta_gje block 0.
        int numproj = projects.size();

        for (int pid = 0; pid < numproj; pid++) {
            projinfo pi = projects.get(pid);
            int sz = pi.journal_ptrs.size();

            meta_je.write(pid, sz, meta_je.computeBlockSize(), pi.journal_ptrs, false);
        }

        ArrayList<journal_entry> gje_vec;
        boolean gje_append;

        if (msg == null) {
            gje_vec = global_je;
            gje_append = false;
        } else {
            gje_vec = new ArrayList<>();
            // Looks the entry up by its fqid, so it must already be in its project's list, as
            // addEntry ensures before this is called.
            gje_vec.add(this.getJournalEntry(msg.getFqid()));
            gje_append = true;
        }

        meta_gje.write(0, gje_vec.size(), meta_gje.computeBlockSize(), gje_vec, gje_append);

        meta_je.flush();
        meta_gje.flush();
        meta_me.flush();

        // the metadata of excised entries has been persisted, so their cached references can be released
        for (int i = 0; i < excised_je.size(); i++) {
            excised_je.get(i).discardCachedReferenceMetadata();
        }
        excised_je.clear();
    }

    public final synchronized boolean checkForUpdate(JournalRequest_ jreq) throws IOException, RebuildIndicesException {
        // The journal descriptor is closed by try-with-resources whether or not a rebuild runs.
        try (dbdriver Journalf = tsiDb.iodriver.getJournalFd(false)) {
            long curpos = getfinalMsgPos();
            long updatepos = Journalf.getfinalMsgPos();
            Debug.journal.println("checkForUpdate = ", curpos, " ", updatepos);
            // Rebuilds only when the journal file has grown past the indexed position, returning
            // true only then; the rebuild starts at the indexed position.
            if (curpos < updatepos) {
                Debug.logImportantInfo("Starting incremental rebuild from " + curpos + " (index data starts at " + updatepos + ")");
                tsiDb.Rebuild(jreq, Journalf, curpos, tsiDb.rebuildFtsearch, true);
                setfinalMsgPos(updatepos);
                
                // A rebuild changes many entries, so update is asked to rewrite every entry record
                // as well.
                flush_updateje = true;
                update();

                Debug.logImportantInfo("Incremental rebuild complete.");

                return true;
            }
            return false;
        }
    }

    /*
     ***********************************************************************
     * Entry Queries
     ***********************************************************************
     */
    public int getLastIndex(int proj_id) {
        // Returns the project's record count, one past its last record id, or -1 when there are no
        // projects at all; callers subtract 1 for out-of-range messages.
        if (projects.size() == 0) {
            return -1;
        }
        projinfo pi = projects.get(proj_id);
        return pi.journal_ptrs.size();
    }

    /**
     * True only for 0 <= index < record count.
     */
    public boolean isValidIndex(int proj_id, int index) {
        if (index < 0 || projects.size() == 0) {
            return false;
        }
        projinfo pi = projects.get(proj_id);
        if (index >= pi.journal_ptrs.size()) {
            return false;
        }
        return index < pi.journal_ptrs.size();
    }

    public Date getProjectCreationDate(int pj) {
        if (pj >= 0 && pj < projects.size()) {
            projinfo pi = projects.get(pj);
            return new Date(pi.creationDate);
        } else {
            return null;
        }
    }

    public int getProjectCreatedBy(int pj) {
        if (pj >= 0 && pj < projects.size()) {
            projinfo pi = projects.get(pj);
            return pi.createdBy;
        } else {
            return -1;
        }
    }

    /**
     * The project id must name a known project and the record id must be below that project's
     * record count.
     */
    public boolean checkValidFqid(long fqid) {
        int pj = entry.projid(fqid);
        int messid = entry.recid(fqid);

        if (pj >= 0 && pj < projects.size()) {
            projinfo pi = projects.get(pj);
            if (messid >= 0 && messid < pi.journal_ptrs.size()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public Date getFirstEntryDate() {
        return new Date(getFirstEntryDateRaw());
    }

    /**
     * @return the date of the first entry if there is at least one entry in the journal;
     *  otherwise, the current time
     */
    public long getFirstEntryDateRaw() {
        // Without entries the current time is returned, so the result is never before now on an
        // empty journal.
        if (!global_je.isEmpty()) {
            return global_je.getFirst().msgDateRaw;
        } else {
            return System.currentTimeMillis();
        }
    }

    public Date getLastEntryDate() {
        // Falls back to the current time until an entry has been appended since startup.
        return (lastEntryDateRaw != 0) ? new Date(lastEntryDateRaw) : new Date();
    }

    public int getLastJournalIndex() {
        return global_je.size();
    }

    /**
     * Binary search by raw date. An exact match returns that index, which may be any one of
     * several equal dates. Otherwise both directions return the first later position, except that
     * dir < 0 gives -1 when no entry is later. With dates 10, 20, 30: 25 gives 2 either way; 35
     * gives -1 for dir < 0 and 3 otherwise; an empty list gives -1.
     */
    private int searchind(List<? extends HasMsgDate> v, long dtRaw, int dir) {
        int l = 0, idx = 0;
        int sz = v.size();
        if (sz == 0) {
            return -1;
        }
        int u = sz;

        while (l < u) {
            idx = (l + u) / 2;

            long otherDt = v.get(idx).getMsgDateRaw();
            int comparison = Long.compare(dtRaw, otherDt);
            if (comparison < 0) {
                u = idx;
            } else if (comparison > 0) {
                l = idx + 1;
            } else {
                return idx;
            }
        }

        // For dir < 0, l equals the insertion point after the loop, so idx becomes l unless l is
        // past the end.
        if (dir < 0) {
            if (idx != u) {
                if (l < sz) {
                    idx = l;
                } else {
                    idx = -1;
                }
            }
        } else if (dtRaw > v.get(idx).getMsgDateRaw()) {
            ++idx;
        }
        return idx;
    }

    /**
     * startind is the first entry dated after the start, or the exact match; stopind is the
     * exclusive end, so an entry dated exactly at the end date is excluded. With dates 10, 20, 30,
     * start 35 and end 40 give start -1 and stop 3, which becomes the empty range 3 to 3.
     */
    public final void cvtDate2JournalInd(daterange sr) {
        sr.startind = searchind(global_je, sr.startDateRaw, -1);
        sr.stopind = searchind(global_je, sr.endDateRaw, 1);
        // stopind is -1 only for an empty list, which gives 0 to 0; a start past every entry
        // collapses the range onto stopind.
        if (sr.startind == -1 || sr.stopind == -1) {
            if (sr.stopind != -1) {
                sr.startind = sr.stopind;
            } else {
                sr.stopind = sr.startind = 0;
            }
        }
    }

    /**
     * The exception reports size - 1 as the last valid index.
     */
    public final long cvtJournalIndex2FqMessId(int journalIndex) throws EntryOutOfRangeException {
        if (journalIndex < global_je.size()) {
            return global_je.get(journalIndex).fqid;
        }
        throw new EntryOutOfRangeException(journalIndex, global_je.size() - 1);
    }

    /**
     * Unknown projects or records raise IndexOutOfBoundsException from the lists; callers
     * translate it where they need to.
     */
    journal_entry getJournalEntry(long messid) {
        return getJournalEntry(entry.projid(messid), entry.recid(messid));
    }

    journal_entry getJournalEntry(int proj_id, int record) {
        projinfo pi = projects.get(proj_id);
        return pi.journal_ptrs.get(record);
    }

    /**
     * Returns the record id of the latest correction of this record, or LAST_MSG; an unknown
     * record becomes an EntryOutOfRangeException naming the last valid record.
     */
    public int getCorrectionIndex(long messid, RequestModerationParameters moderationParams) throws EntryOutOfRangeException {
        try {
            return getJournalEntry(messid).correction;
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(entry.recid(messid), this.getLastIndex(entry.projid(messid)) - 1);
        }
    }

    public int getEntryType(long messid) {
        journal_entry je = getJournalEntry(messid);
        return je.request;
    }

    /**
     * Adds the fqid and, when the record is a correction (request 3), also the record it corrects
     * in the same project. h deduplicates across calls, so each id is added to v at most once.
     */
    public void addCorrectionHeads(long messid, Collection<Long> v, Hashtable<Long, Long> h) {
        Long l = messid;
        if (h.get(l) == null) {
            v.add(l);
            h.put(l, l);
        }
        journal_entry je = getJournalEntry(messid);
        if (je.request == 3) {
            l = entry.fqid(entry.projid(messid), je.refId);
            if (h.get(l) == null) {
                v.add(l);
                h.put(l, l);
            }
        }
    }

    public int getAuthor(long fqid) throws EntryOutOfRangeException {
        try {
            return getJournalEntry(fqid).userId;
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(entry.recid(fqid), getLastIndex(entry.projid(fqid)) - 1);
        }
    }

    /**
     * Project name followed by the record number, e.g. "Docs" and 12 give "Docs12", the same form
     * the excise commands above build with "0".
     */
    public String makeEntryName(long messid) {
        projinfo pi = projects.get(entry.projid(messid));
        return pi.name + Integer.toString(entry.recid(messid));
    }

    public final Date getEntryDate(long fqmessid) {
        return getEntryDate(entry.projid(fqmessid), entry.recid(fqmessid));
    }

    public final long getEntryDateRaw(long fqmessid) {
        return getEntryDateRaw(entry.projid(fqmessid), entry.recid(fqmessid));
    }

    public final Date getEntryDate(int proj_id, int record) {
        return new Date(getEntryDateRaw(proj_id, record));
    }

    /**
     * Returns -1 for a record that does not exist instead of throwing.
     */
    public final long getEntryDateRaw(int proj_id, int record) {
        try {
            return getJournalEntry(proj_id, record).msgDateRaw;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Applies an excise request to the entry: drops its cached data and marks it hidden.
     */
    void flushEntry(entry msg, long fqid) throws EntryOutOfRangeException, IOException {
        // Drops the entry's cached data, sets flag bit 1 and runs the hide logic, which can move
        // the current correction of its series. The entry is then queued so that updateJe releases
        // its cached references after persisting it.
        journal_entry je = getJournalEntry(fqid);

        if (je == null) {
            Debug.logError(new NullPointerException("flush target journal entry for " + fqid), "Failed to retrieve this entry for flush");

        } else {
            this.entryDataCache.remove(fqid);
            je.flags |= 1;
            process_hidden(msg, je, true);
            excised_je.add(je);
        }
    }

    /**
     * The project is created when the name is unknown, taking its creation date and author from
     * msg when msg is given. With a stream, a project record is written; a new project also gets
     * its default label records and is persisted straight away.
     */
    public void modProject(servio sb, String str, entry msg) {
        boolean isCreating = false;
        int ind;
        // str must contain a colon; without one, substring(0, -1) throws.
        String proj = str.substring(0, ind = str.indexOf(":"));
        String anonid = null;
        // Anything after the colon is stored as the anonymous id property. A bare "name:" leaves
        // the existing value untouched.
        if (ind + 1 < str.length()) {
            anonid = str.substring(ind + 1);
        }
        int pid;
        projinfo pi;
        if ((pid = findIndex(TYPE_PROJECT, 0, proj)) == -1) {
            addSymbol(meta.TYPE_PROJECT, 0, proj, 0, true, false);
            pid = findIndex(TYPE_PROJECT, 0, proj);
            isCreating = true;
        }
        pi = projects.get(pid);
        if (isCreating) {
            pi.flags = 0;
            if (msg != null) {
                pi.creationDate = msg.getMsgDate().getTime();
                pi.createdBy = msg.getUserId();
            }
        }

        if (anonid != null) {
            this.setProjectProperty((short) pid, ATTR_ANONYMOUSID, anonid);
        }

        dbDirty = true;

        if (sb != null) {
            writeProjectEntry(sb, (short) pid, pi.flags, proj, pi.attributes);

            // Default topic labels end with flag bit 1 cleared, the response and entry type nodes
            // with bits 1 and 2 set, and the default response and entry labels with bit 1 cleared;
            // these are the bits writenewcat uses for active and type.
            if (isCreating) {
                for (String labelName : NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(LabelType.TOPIC)) {
                    this.setCatState(sb, (short) pid, labelName, false, 1, false);
                }
                this.setCatState(sb, (short) pid, LabelType.RESPONSE.getName(), true, 3, false);
                this.setCatState(sb, (short) pid, LabelType.ENTRY.getName(), true, 3, false);
                for (LabelType type : EnumSet.of(LabelType.RESPONSE, LabelType.ENTRY)) {
                    for (String labelName : NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(type)) {
                        this.setCatState(sb, (short) pid, type.getViewFormattedLabelName(null, labelName, false), false, 1, false);
                    }
                }
           
                // Persists the new project and its labels and reloads per-project data; a write
                // failure is logged, not thrown.
                try {
                    update(TsiDbMeters.metaUpdateAddOrModifyProject);
                    this.loadrs();
                } catch (IOException e) {
                    Debug.logSevere(e, "Failed to write metasyms db");
                }
            }
        }
    }

    public int getNumProjects() {
        return projects.size();
    }

    public int countActiveProjects() {
        int ret = 0;
        for (int i = 0, sz = this.projects.size(); i < sz; ++i) {
            projinfo pi = this.projects.get(i);
            if (pi.isActive()) {
                ++ret;
            }
        }
        return ret;
    }

    public SimpleAtomCounts getProjectCount() {
        int active = 0;
        int inactive = 0;
        for (int i = 0, sz = this.projects.size(); i < sz; ++i) {
            projinfo pi = this.projects.get(i);
            if (pi.isActive()) {
                ++active;
            } else {
                ++inactive;
            }
        }
        return new SimpleAtomCounts(active, inactive);
    }

    /**
     * Publishes every non-hidden record of the project with flag 1, then asks update for a full
     * rewrite of the entry records. An out-of-range record ends the loop silently.
     */
    private void setpjpublished(projinfo pi, short pjid, int flag) throws IOException {
        try {
            for (int i = 0, sz = pi.journal_ptrs.size(); i < sz; ++i) {
                long fqid = entry.fqid(pjid, i);
                journal_entry je = this.getJournalEntry(fqid);

                if (!je.isHidden()) {
                    update_publishje(fqid, flag);
                }
            }
        } catch (EntryOutOfRangeException e) {/*nop*/}

        flush_updateje = true;
    }

    /**
     * Runs under the tsiDb class lock. A null flags argument leaves the stored flags unchanged,
     * but the publish check, the project record and the properties file are still processed.
     */
    public void setProjectInfo(servio sb, String proj, ProjFlags flags) throws IOException {
        synchronized (tsiDb.class) {
            short pid;
            projinfo pi;
            if ((pid = (short) findIndex(TYPE_PROJECT, 0, proj)) != -1) {
                pi = this.projects.get(pid);
                long oldflags = pi.flags;

                // SDK true means enabled, stored as a cleared bit. Active, views enabled, entries
                // disabled and moderated give 0 | 0 | 4 | 8 = 12.
                if (flags != null) {
                    boolean active = flags.isActive();
                    boolean viewEnabled = flags.getViewGenerationEnabled();
                    boolean entryEnabled = flags.getEntryEnabled();
                    boolean moderated = flags.isModerated();
                    /*
                     *  convert from SDK entry flags to internal entry flags
                     *   NB: SDK flag = false indicates state change 
                     *       Internal flag = true indicates state change
                     */
                    pi.flags = (active ? 0 : 1)
                            | (viewEnabled ? 0 : 2)
                            | (entryEnabled ? 0 : 4)
                            | (moderated ? 8 : 0);
                }

                // If the project now publishes drafts and none of the bits in 0x38 were set in the
                // old flags, every visible record is published; a failure there is ignored.
                if (pi.getpublishalg() != 0 && (oldflags & 0x38L) == 0L) {
                    try {
                        setpjpublished(pi, pid, 1);
                    } catch (IOException e) /* nop */ {
                    }
                }

                modProject(sb, proj + ":", null);
                saveProps(pid);
            }
        }
    }
    
    /**
     * Writes a new properties file from the in-memory attributes; a negative id means the
     * journal-wide Journal.properties. The copy is taken under the table's lock and saved after
     * the lock is released.
     */
    private void saveProps(short projectId) throws IOException {
        PropertiesGetPutProperty sp;
        Hashtable<String, String> attr = null;

        if (projectId >= 0) {
            TsiDbProject project = atoms().getProject(projectId);

            projinfo pi = this.projects.get(projectId);
            sp = PropertiesGetPutProperty.createInstance(new Properties(), getPathToProjectPropFile(project),
                    getCommentForProjectPropFile(project));
            attr = pi.attributes;
        }
        else {
            sp = PropertiesGetPutProperty.createInstance(new Properties(), getPathToProjectPropFile(null), "Journal.properties", false);
            attr = this.attributes;
        }

        if (attr != null) {
            synchronized (attr) {
                sp.copyFrom(attr);
            }
            sp.save();
        }
    }

    public projinfo getProjectAttributes(short projid) {
        return projects.get(projid);
    }

    /**
     * Retrieves properties stored with the journal. 
     */
    public GetProperty getJournaledAttributes() {
        // A live view: each lookup reads the current table and unpacks multi-line values, so later
        // changes show through.
        return new GetProperty() {
            @Override
            public String getProperty(String name) {
                if (attributes == null) {
                    return null;
                }
                Object ret = attributes.get(name);
                if (ret == null) {
                    return null;
                }
                return PropertyPackerUtil.unpackMultiLineString(ret.toString());
            }
            @Override
            public Set<String> getPropertyNames() {
                return getJournalAttributeNames();
            }
        };
    }

    /**
     * Empties the journal-wide table in memory only; nothing is written until update or saveProps
     * runs.
     */
    public void clearJournaledAttributesInPreparationForNewJournalCreation() {
        this.attributes.clear();
    }

    public boolean isDraftPublishEnabled(short proj_id) {
        projinfo pi = projects.get(proj_id);
        return pi.getpublishalg() != 0;
    }

    int getPublishAlg(short projid) {
        projinfo pi = projects.get(projid);
        return pi.getpublishalg();
    }

    public String getJournalProperty(String name) {
        return attributes.get(name);
    }

    /**
     * Returns a copy of the key set, so callers can iterate while the table changes.
     */
    public Set<String> getJournalAttributeNames() {
        synchronized (this.attributes) {
            if (this.attributes == null) {
                return ImmutableSet.of();
            }
            return new HashSet<>(this.attributes.keySet());
        }
    }

    public int getProjectFlags(short proj_id) {
        projinfo pi = projects.get(proj_id);
        return pi.flags;
    }

    /**
     * @param proj_id an ID for a valid project
     * @param flag a project flag bit
     * @return true iff the flag is set for the indicated project
     */
    private final boolean hasProjectFlag(short proj_id, int flag) {
        if ((getProjectFlags(proj_id) & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param proj_id an ID for a valid project
     * @return true iff the project is active
     */
    public boolean isProjectActive(short proj_id) {
        // Bit 1 set means inactive, the bit setProjectInfo sets when the SDK reports the project
        // as not active.
        if (hasProjectFlag(proj_id, 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param proj_id an ID for a valid project
     * @return true iff the "View Disabled" flag is stored for the indicated project
     */
    @Deprecated
    public boolean isProjectViewDisabled(short proj_id) {
        if (hasProjectFlag(proj_id, 2)) {
            return true;
        }
        return false;
    }

    /**
     * A read-only project can have no new entries appended.
     * 
     * @param proj_id an ID for a valid project
     * @return true iff the "Read Only" information is stored about the indicated project
     */
    public boolean isProjectReadOnly(short proj_id) {
        // Bit 4 is the bit setProjectInfo sets when entries are disabled.
        if (hasProjectFlag(proj_id, 4)) {
            return true;
        }
        return false;
    }

    public void setJournalProperty(String propertyName, String newPropertyValue) {
        this.setProjectProperty((short)-1, propertyName, newPropertyValue);
    }

    /**
     * Any negative id targets the journal-wide table. A null value removes the key. dbDirty is set
     * only when the stored value actually changes, so setting the same value again does not force
     * a full write.
     */
    public void setProjectProperty(short projectId, String propertyName, String newPropertyValue) {
        Hashtable<String, String> properties;
        if (projectId >= 0) {
            projinfo pi = this.projects.get(projectId);
            if (pi == null) {
                properties = null;
            } else {
                properties = pi.attributes;
            }
        }
        else {
            properties = this.attributes;
        }

        if (properties == null) {
            Debug.logWarning("Failed to set a new value for the project property " + propertyName + " for the unrecognized project ID " + projectId + ".");
        }
        else {
            String oldPropertyValue;
            if (newPropertyValue == null) {
                oldPropertyValue = properties.remove(propertyName);
            } else {
                oldPropertyValue = properties.put(propertyName, newPropertyValue);
            }
            if (!Objects.equals(oldPropertyValue, newPropertyValue)) {
                this.dbDirty = true;
            }
        }
    }

    /**
     * Applies each change, with null values removing keys, then journals the complete attribute
     * table as a code 19 record. A null or empty map writes nothing.
     */
    public final void updateJournalProperties(Map<String, String> changes, servio sb) {
        if (CollectionsUtil.isNullOrEmpty(changes)) {
            return;
        }

        for (Map.Entry<String, String> e : changes.entrySet()) {
            setJournalProperty(e.getKey(), e.getValue());
        }
        
        this.JournalWriteAttributes(sb);
    }

    /**
     * An unknown label id reads as inactive.
     */
    public final boolean getCatActive(int catid) {
        ref_node rn = findRefNode(TYPE_CATEGORY, catid);
        if (rn == null) {
            return false;
        } else {
            return rn.isActive();
        }
    }

    private final String getCatNameForCatAttributes(LabelNameField lnf) {
        return lnf.getEffectiveType().getViewFormattedLabelName(null, lnf.name, false);
    }

    /**
     * Only the active status of the change is applied; a null status means there is nothing to do.
     * A label record is written and dbDirty set only when setActiveStatus reports a change.
     */
    public final void setCatAttributes(short proj_id, LabelNameSettingsChangeRecord change, servio sb) {
        if (change.newActiveStatus == null) {
            return;
        }

        String catname = getCatNameForCatAttributes(change.target);
        int idx = this.findIndex(meta.TYPE_CATEGORY, proj_id, catname);

        ref_node rn = findRefNode(meta.TYPE_CATEGORY, idx);
        if (rn == null) {
            Debug.logWarning(Debug.journal, new IllegalArgumentException(proj_id + ":" + catname), "Failed to apply cat state change " + change + " because target label name could not be found");
        } else if (rn.setActiveStatus(change.newActiveStatus)) {
            writecatstate(sb, idx, rn);

            this.dbDirty = true;
        }
    }

    /**
     * Resolves which record stands for the requested one and whether it is the current draft or
     * current published version, following the same rules as getEntry without building an entry. A
     * null moderationParams means SHOW_ALL.
     */
    public TsiDbBasicEntryMetadata getBasicEntryMetadata(long fqid, boolean applyCorrections, RequestModerationParameters moderationParams) throws EntryOutOfRangeException {
        int proj_id = entry.projid(fqid);
        int record = entry.recid(fqid);
        projinfo pi = null;
        journal_entry je = null;
        journal_entry headje = null;

        if (moderationParams == null) {
            moderationParams = RequestModerationParameters.SHOW_ALL;
        }

        try {
            pi = projects.get(proj_id);
        } catch (IndexOutOfBoundsException ee) {
            throw new EntryOutOfRangeException();
        }

        try {
            je = pi.journal_ptrs.get(record);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(record, this.getLastIndex(proj_id) - 1);
        }

        int currec = record;
        boolean iscurdraft = false;
        boolean iscurpub = false;
        boolean pjpublish = (pi.getpublishalg() != 0);

        headje = this.getJournalEntry(this.findOriginal(entry.fqid(proj_id, record)));

        // Only a series head with a correction is redirected: to its latest correction when the
        // project has no draft publishing or the entry is previewed as a draft, otherwise to its
        // published record, or to itself when none is published.
        if (applyCorrections && headje.fqid == je.fqid && je.correction != LAST_MSG) {
            // in preview mode, make sure we get right entry
            if (!pjpublish || (pjpublish && moderationParams.isDraftPreviewMode(atoms().getProject(proj_id).getEntryId(record)))) {
                je = pi.journal_ptrs.get(currec  = je.correction);
                if (!je.isPublished()) {
                    iscurdraft = true;
                }
            } else {
                // take it from the published
                if (je.published != LAST_MSG) {
                    currec = je.published;
                    je = pi.journal_ptrs.get(currec);
                } else {
                    currec = record;
                    je = pi.journal_ptrs.get(record);
                    if (!je.isPublished()) {
                        iscurdraft = true;
                    }
                }
            }
        }

        // With publishing, an unpublished record is the current draft when it is the head's latest
        // correction, or the head itself when uncorrected, and not hidden; it is current published
        // when it is the head's published record.
        if (pjpublish) {
            if (!je.isPublished()) {
                if (headje.correction != LAST_MSG) {
                    if (currec == headje.correction) {
                        iscurdraft = true;
                    }
                } else {
                    if (je.fqid ==  headje.fqid) {
                        iscurdraft = true;
                    }
                }
                if (iscurdraft && je.isHidden()) {
                    iscurdraft = false;
                }
            }
            if (currec == headje.published) {
                iscurpub = true;
            }
        } else {
            // Without publishing, a record is current when it is its head's latest correction or
            // has no correction. With head 5 corrected by 8 and then 12, record 8's correction was
            // set to 12, so asking for 8 gives "not current".
            if (je.correction != LAST_MSG) {
                if (currec == headje.correction) {
                    iscurpub = true;
                }
            } else {
                iscurpub = true;
            }
        }
        return new TsiDbBasicEntryMetadata(je, applyCorrections, pjpublish, iscurdraft, iscurpub, moderationParams);
    }

    entry getEntry(int proj_id, int record, int rf, RequestModerationParameters moderationParams) throws EntryOutOfRangeException {
        projinfo pi = null;
        journal_entry je = null;
        journal_entry headje = null;

        if (moderationParams == null) {
            moderationParams = RequestModerationParameters.SHOW_ALL;
        }

        try {
            pi = projects.get(proj_id);
        } catch (IndexOutOfBoundsException ee) {
            throw new EntryOutOfRangeException();
        }

        try {
            je = pi.journal_ptrs.get(record);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(record, this.getLastIndex(proj_id) - 1);
        }

        entry ne = entry.newEntry(je.userId, je.request, je.refId, rf);
        ne.setProjectId(proj_id);
        ne.setMessageId(record); // reset to correct value

        int currec = record;
        boolean iscurdraft = false;

        ne.setRequestedId(record);
        // Uses supportsPublishedDraft, while getBasicEntryMetadata tests getpublishalg() != 0.
        boolean pjpublish = pi.supportsPublishedDraft();

        // The entry is first filled from the requested record; rf bit 1 plays the part of
        // applyCorrections below.
        je.fillentry(ne);

        TsiDbProject sdkpj = atoms().getProject(proj_id);
        TsiDbTractionId sdkid = atoms().getEntryId(sdkpj, record);
        headje = this.getJournalEntry(this.findOriginal(entry.fqid(proj_id, record)));

        if ((rf & 1) != 0 && headje.fqid == je.fqid && je.correction != LAST_MSG) {
            // in preview mode, make sure we get right entry
            if (!pjpublish || (pjpublish && moderationParams.isDraftPreviewMode(sdkpj, sdkid))) {
                je = pi.journal_ptrs.get(currec= je.correction);
                if (!je.isPublished()) {
                    iscurdraft = true;
                }
            } else {
                // take it from the published
                if (je.published != LAST_MSG) {
                    currec = je.published;
                    je = pi.journal_ptrs.get(currec);
                } else {
                    currec = record;
                    je = pi.journal_ptrs.get(record);
                    if (!je.isPublished()) {
                        iscurdraft = true;
                    }
                }
            }
            // reset flags
            ne.resetFlag();
            // After a redirect the flags are reset and the entry is refilled from the chosen
            // record, whose id, item count, author, request and refId replace the original's. The
            // requested id keeps the record that was asked for.
            je.fillentry(ne);

            ne.setMessageId(currec);
            ne.setNumItems(je.numItems);
            ne.setUserId(je.userId);
            ne.setRequest(je.request);
            ne.setRefId(je.refId);
        }

        // Flag 64 goes where getBasicEntryMetadata sets iscurdraft and flag 32 where it sets
        // iscurpub; flag 16 is added for projects without draft publishing.
        if (pjpublish) {
            if (!je.isPublished()) {
                if (headje.correction != LAST_MSG) {
                    if (currec == headje.correction) {
                        iscurdraft = true;
                    }
                } else {
                    if (je.fqid ==  headje.fqid) {
                        iscurdraft = true;
                    }
                }
                if (iscurdraft && !je.isHidden()) {
                    ne.setFlag(64);
                }
            }
            if (currec == headje.published) {
                ne.setFlag(32);
            }
        } else {
            ne.setFlag(16);
            if (je.correction != LAST_MSG) {
                if (currec == headje.correction) {
                    ne.setFlag(32);
                }
            } else {
                ne.setFlag(32);
            }
        }
        return ne;
    }

    /**
     * Same conversion as cvtDate2JournalInd, but over one project's records, so the indexes are
     * record ids. An unknown project id becomes a runtime exception naming it.
     */
    public void cvtDate2Ind(int projId, daterange dateRange) {
        projinfo pi;
        try {
            pi = this.projects.get(projId);
        } catch (IndexOutOfBoundsException e) {
            throw new TractionRuntimeException("Failed to resolve space with ID " + projId, e);
        }
        dateRange.startind = searchind(pi.journal_ptrs, dateRange.startDateRaw, -1);
        dateRange.stopind = searchind(pi.journal_ptrs, dateRange.endDateRaw, 1);
        if (dateRange.startind == -1 || dateRange.stopind == -1) {
            if (dateRange.stopind != -1) {
                dateRange.startind = dateRange.stopind;
            } else {
                dateRange.stopind = dateRange.startind = 0;
            }
        }
    }

    public short findProjectIndex(String proj) {
        return (short)findIndex(TYPE_PROJECT, 0, proj);
    }

    public int findCategoryIndex(short proj, String cat) {
        return findIndex(meta.TYPE_CATEGORY, proj, cat);
    }

    /**
     * Caches the exact string used in each lookup. Matching ignores case, so differently-cased
     * names get separate entries, and nothing here ever removes an entry.
     */
    private final Map<String, Integer> project2id = new ConcurrentHashMap<>();
    
    /**
     * Projects: the cached index, else a case-insensitive scan. Labels: ":proj:label" resolves in
     * the named project instead of proj_id, and the result packs that project into the high 16
     * bits. A null or empty name gives NOT_FOUND.
     */
    public int findIndex(int dbtype, int proj_id, String str) {
        if (StringUtils.isEmpty(str)) {
            return NOT_FOUND;
        }
        int ind;
        int upperwd = proj_id << 16;
        projinfo pi;
        switch (dbtype) {
            case TYPE_PROJECT:
                Integer match = this.project2id.get(str);
                if (match != null) {
                    return match;
                }
                for (int i = 0; i < projects.size(); i++) {
                    pi = projects.get(i);
                    if (str.equalsIgnoreCase(pi.name)) {
                        this.project2id.put(str, i);
                        return i;
                    }
                }
                return NOT_FOUND;

            case TYPE_CATEGORY:
            case TYPE_NODE:
                if (str.charAt(0) == ':') {
                    ind = str.indexOf(':', 1);
                    if (ind == -1) {
                        return NOT_FOUND;
                    }
                    if ((proj_id = findIndex(TYPE_PROJECT, 0, str.substring(1, ind))) == NOT_FOUND) {
                        return NOT_FOUND;
                    }
                    else {
                        upperwd = proj_id << 16;
                        str = str.substring(ind + 1);
                    }
                }

                pi = projects.get(proj_id);

                int catId = pi.getCatId(str);
                if (catId == -1) {
                    return NOT_FOUND;
                }
                return catId | upperwd;

            default:
                return NOT_FOUND;

        }
    }

    /**
     * The dbtype argument is not consulted; the index is unpacked as project (high 16 bits) and
     * local node (low 16), so 131079 gives project 2, node 7. A negative index gives null.
     */
    public ref_node findRefNode(int dbtype, int index) {
        projinfo pi;
        if (index < 0) {
            return null;
        }

        int newproj = index >> 16;
        int ind = index & 0xffff;
        pi = projects.get(newproj);
        return pi.getCatNodeAt(ind);
    }

    public final String findProjectSymbol(int projid) {
        return findSymbol(TYPE_PROJECT, 0, projid);
    }

    public final String findCategorySymbol(int projid, int index) {
        return findSymbol(TYPE_CATEGORY, projid, index);
    }

    /*
     * Return the symbol given the index
     */
    public String findSymbol(int dbtype, int proj_id, int index) {
        // The inverse of findIndex. A label from a project other than proj_id comes back as
        // ":proj:name", so a later findIndex with the same proj_id resolves it again.
        int nproj_id;
        ref_node rn;
        projinfo pi;
        String pj = null;

        if (index < 0) {
            return null;
        }

        switch (dbtype) {
            case TYPE_PROJECT:
                if (index >= projects.size()) {
                    return null;
                }
                pi = projects.get(index);
                return pi.name;

            case TYPE_CATEGORY:
                nproj_id = index >> 16;
                if (nproj_id != proj_id) {
                    // The project id doubles as the index for the project lookup.
                    String projName = findSymbol(TYPE_PROJECT, nproj_id, nproj_id);
                    if (projName == null) {
                        Debug.logWarning(Debug.journal, new IllegalArgumentException("No such project " + proj_id), "Failed to find category symbol");
                        return null;
                    }
                    pj = ":" + projName + ":";
                }
                rn = findRefNode(meta.TYPE_CATEGORY, index);
                if (rn == null) {
                    Debug.logWarning(Debug.journal, new IllegalArgumentException("No such category ID " + index + " in proj " + proj_id), "Failed to find category symbol");
                    return null;
                }
                if (pj == null) {
                    return rn.ref_name;
                } else {
                    return pj + rn.ref_name;
                }

            // The TYPE_NODE case returns the stored name from name_offset onward, the part after
            // its type prefix.
            case TYPE_NODE:
                nproj_id = index >> 16;
                if (nproj_id != proj_id) {
                    String projName = findSymbol(TYPE_PROJECT, nproj_id, nproj_id);
                    if (projName == null) {
                        Debug.logWarning(Debug.journal, new IllegalArgumentException("No such project " + proj_id), "Failed to find node");
                        return null;
                    }
                    pj = ":" + projName + ":";
                }
                rn = findRefNode(meta.TYPE_CATEGORY, index);
                if (rn == null) {
                    Debug.logWarning(Debug.journal, new IllegalArgumentException("No such category ID " + index + " in proj " + proj_id), "Failed to find node");
                    return null;
                }
                if (pj == null) {
                    return rn.ref_name.substring(rn.name_offset);
                } else {
                    return pj + rn.ref_name.substring(rn.name_offset);
                }
        }
        return null;
    }

    /**
     * Walks the date-ordered change list from the position searchind gives for the start date and
     * stops at the first change dated after the end. Kept changes are grouped by label id (misc).
     * Within one label, the first value stored for an equal key is kept.
     */
    private void stripHash(Hashtable<Integer, TreeMap<meta_entry, Long>> h, List<meta_entry> recats, Set<Integer> requestedProjectIds, boolean itemlevel, meta_request mr) {
        int imax, i, imin;

        if ((imin = searchind(recats, mr.dt.startDateRaw, -1)) == -1) {
            return;
        }
        imax = recats.size();
        for (i = imin; i < imax; i++) {
            meta_entry me = recats.get(i);
            // Skips changes dated before the start that the search position can still include.
            if (me.msgDateRaw >= mr.dt.startDateRaw) {
                if (me.msgDateRaw > mr.dt.endDateRaw) {
                    return;
                }
                long doid = me.getDOFqid();
                if (!includeEntryProject(doid, requestedProjectIds)) {
                    continue;
                }
                if (!mr.isWanted(doid)) {
                    continue;
                }
                Long l;
                // The value is the target fqid, or at item level that fqid shifted left 16 bits
                // ORed with the item id: target 5 with item 3 gives 327683.
                if (itemlevel == false) {
                    l = doid;
                } else {
                    l = (doid << 16) | me.getDOItemId();
                }
                TreeMap<meta_entry, Long> sth;
                if ((sth = h.get(me.getMisc())) == null) {
                    sth = new TreeMap<>();
                    sth.put(me, l);
                    h.put(me.getMisc(), sth);
                } else if (sth.get(me) == null) {
                    sth.put(me, l);
                }
            }
        }
    }

    /**
     * Collects the targets of the label's active items, packed the same way as stripHash's values
     * when itemlevel is set and as plain fqids otherwise. The map is then rebuilt in place so that
     * the caller's map object survives.
     */
    public <g extends AbstractGrammar> void removeInactive(Map<g, Long> tm, Integer inv, boolean itemlevel, int state) {
        List<ref_item> refvec;
        ref_item ri;
        ref_node rn;
        int maxind;
        g g;
        rn = findRefNode(TYPE_CATEGORY, inv.intValue());
        try {
            refvec = rn.getNodes(this);
        } catch (IOException e) {
            throw new TractionRuntimeException(e);
        }
        maxind = refvec.size();
        TreeMap<g, Long> ntm = new TreeMap<>();
        HashSet<Long> hs = new HashSet<>();
        for (int i = 0; i < maxind; i++) {
            ri = refvec.get(i);
            // Inactive items never count, so a label that was removed again does not keep a change
            // under NET_ADD.
            if (ri.isActive() == true) {
                Long l = itemlevel == true ? ri.getTarget() : ri.getTargetFqid();
                hs.add(l);
            }
        }
        Set<g> kset = tm.keySet();
        Iterator<g> it = kset.iterator();
        while (it.hasNext()) {
            g = it.next();
            Long lv = tm.get(g);
            // Any state other than NET_ADD and NET_SUB keeps nothing, which empties the map.
            switch (state) {
                case LABEL_STATE_NET_ADD:
                    if (hs.contains(lv) == true) {
                        ntm.put(g, lv);
                    }
                    break;
                case LABEL_STATE_NET_SUB:
                    if (hs.contains(lv) == false) {
                        ntm.put(g, lv);
                    }
                    break;
            }
        }

        tm.clear();
        tm.putAll(ntm);
    }

    /**
     * Collects the label additions (at index 4) and label removals (at index 1) within the
     * date range of the request, keyed by label ID.
     */
    public List<Hashtable<Integer, TreeMap<meta_entry, Long>>> findCategoryChangeActivity(meta_request mr, boolean itemlevel) throws IOException {
        // A 16-slot list with only slots 1 and 4 filled and the others null. No project
        // restriction applies, and mr both bounds the dates and filters the entries.
        List<Hashtable<Integer, TreeMap<meta_entry, Long>>> rethash = new ArrayList<>(Collections.nCopies(16, null));
        rethash.set(1, new Hashtable<Integer, TreeMap<meta_entry, Long>>());
        rethash.set(4, new Hashtable<Integer, TreeMap<meta_entry, Long>>());

        stripHash(rethash.get(4), getGlobalAdds(), null, itemlevel, mr);
        stripHash(rethash.get(1), getGlobalSubs(), null, itemlevel, mr);
        return rethash;
    }

    /**
     * Returns 0 when the symbol was added or already existed, and -1 for a malformed qualified
     * label name, an unknown project or an unknown type. Only an actual addition marks dbDirty;
     * save then persists and reloads.
     */
    private int addSymbol(int dbtype, int proj_id, String str, int flags, boolean dosort, boolean save) {
        projinfo pi;
        int ind;
        ref_node rn;

        switch (dbtype) {
            case TYPE_PROJECT:
                this.addNewProject(str);
                FastProjectSort.expire();
                // Primes the findIndex name cache with the new project.
                findIndex(TYPE_PROJECT, 0, str);
                // The permissions cache learns the new project count.
                TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getPermissionsCache().setProjectMax(projects.size());
                break;

            case TYPE_CATEGORY:
                // ":proj:name" is accepted and adds the label to the named project instead of
                // proj_id.
                if (findIndex(dbtype, proj_id, str) == NOT_FOUND) {
                    if (str.charAt(0) == ':') {
                        ind = str.indexOf(':', 1);
                        if (ind == -1) {
                            return -1;
                        }
                        if ((proj_id = findIndex(TYPE_PROJECT, 0, str.substring(1, ind))) == NOT_FOUND) {
                            return -1;
                        }
                        str = str.substring(ind + 1);
                    }

                    pi = projects.get(proj_id);
                    rn = new ref_node(str, new Date(), NOT_FOUND, flags, NOT_FOUND);
                    rn.add(this, pi, (short) proj_id);
                    if (dosort) {
                        pi.dosort();
                    }
                } else //was already there
                {
                    // An existing label is left untouched and dbDirty is not set.
                    return 0;
                }
                break;

            default:
                return -1;
        }

        dbDirty = true;
        if (save) {
            try {
                this.update(TsiDbMeters.metaUpdateAddSymbol);
                this.loadrs();
            } catch (IOException e) {
                Debug.logSevere(e, "Failed to write metasyms db");
            }
        }
        return 0;
    }

    /**
     * Sorts every project's labels, then persists and reloads; a write failure is logged, not
     * thrown.
     */
    public void reSort() {
        for (int i = 0; i < projects.size(); i++) {
            projinfo pi = projects.get(i);
            pi.dosort();
        }
        try {
            update(TsiDbMeters.metaUpdateSortSymbols);
            this.loadrs();
        } catch (IOException e) {
            Debug.logError(e, "Unexpected failure writing out metasyms db");
        }
    }

    /**
     * Same layout as writenewcat, but with the node's current flags, its stored name and its
     * attributes.
     */
    private void writecatstate(servio sb, int idx, ref_node rn) {
        sb.writeshort((short) 2);
        sb.writeint(idx);
        sb.writeint(rn.flags);
        sb.writestringUTF8(rn.ref_name);
        sb.writestringUTF8("\n");
        servio.writeAttributes(sb, rn.attributes);
    }

    /**
     * ORs the bits into the node's flags; the record is written only when a stream is given, while
     * dbDirty is always set.
     */
    public void setCatState(servio sb, int idx, int flag) {
        ref_node rn = findRefNode(TYPE_CATEGORY, idx);
        rn.flags |= flag;
        if (sb != null) {
            writecatstate(sb, idx, rn);
        }
        dbDirty = true;
    }

    public void unsetCatState(servio sb, int idx, int flag) {
        ref_node rn = findRefNode(TYPE_CATEGORY, idx);
        rn.flags &= ~flag;
        if (sb != null) {
            writecatstate(sb, idx, rn);
        }
        dbDirty = true;
    }

    /**
     * Creates the label when it is missing, with flag as its initial flags, then sets or clears
     * flag. A default label created closed therefore ends with that bit cleared. The creation is
     * persisted right away only when update is true.
     */
    public void setCatState(servio sb, short projectId, String cat, boolean open, int flag, boolean update) {
        int idx;
        if ((idx = findIndex(meta.TYPE_CATEGORY, projectId, cat)) == -1) {
            addSymbol(meta.TYPE_CATEGORY, projectId, cat, flag, true, update);
            idx = findIndex(meta.TYPE_CATEGORY, projectId, cat);
        }
        if (open) {
            setCatState(sb, idx, flag);
        } else {
            unsetCatState(sb, idx, flag);
        }
        dbDirty = true;
    }

    /**
     * Streams projects from the journal in their defined (numerical index) order.
     */
    public Stream<TsiDbProject> projects(Predicate<? super TsiDbProject> filter) {
        // Uses the atom factory of the current journal.
        return projects(atoms(), filter);
    }

    /**
     * Streams projects from the journal in their defined (numerical index) order.
     */
    public Stream<TsiDbProject> projects(TsiDbAtomFactory atoms, Predicate<? super TsiDbProject> filter) {
        // An ActiveStatusFilter is applied to projinfo before SDK objects are built. Other filters
        // run on the built objects, and a null filter passes every project.
        if (filter instanceof ActiveStatusFilter) {
            ActiveStatusFilter statusFilter = (ActiveStatusFilter)filter;
            // We can avoid building the TsiDbProject objects for filtered out projects.
            return this.projects.stream().filter(statusFilter).map(pi -> pi.toSdkProject(atoms));
        }
        Stream<TsiDbProject> tsiDbProjects = this.projects.stream().map(pi -> pi.toSdkProject(atoms));
        if (filter == null) {
            return tsiDbProjects;
        } else {
            return tsiDbProjects.filter(filter);
        }
    }

    public Set<TsiDbProject> getProjectSet(Predicate<? super Project> filter) {
        return projects(filter).collect(Collectors.toSet());
    }

    /**
     * fq true asks for both the project and the type qualifier.
     */
    public List<String> getList(String dbtype, int proj_id, boolean fq, ActiveStatusFilter statusFilter) {
        if (fq) {
            return getList(dbtype, proj_id, FQ_PROJ | FQ_TYPE, statusFilter);
        } else {
            return getList(dbtype, proj_id, 0, statusFilter);
        }
    }

    /**
     * Null dbType: names of projects that pass the status filter. Empty dbType: the project's type
     * names, or every label type name when there are no projects. Otherwise: the project's labels
     * of that type, filtered by active status and qualified as fqLevel asks.
     */
    public List<String> getList(String dbType, int projId, int fqLevel, ActiveStatusFilter statusFilter) {
        if (dbType == null) {
            return projects.stream()
                           .filter(statusFilter)
                           .map(projinfo::getName)
                           .toList();
        } else if (dbType.isEmpty()) {
            // For an empty dbType with projects present, projId must be a valid project.
            if (CollectionsUtil.isNullOrEmpty(projects)) {
                return Arrays.stream(LabelType.values()).map(LabelType::getName).toList();
            } else {
                return projects.get(projId).getTypeNames();
            }
        } else {
            List<String> catNames = projects.get(projId).getNamesForType(dbType);
            if (CollectionsUtil.isNullOrEmpty(catNames)) {
                return ImmutableList.of();
            }
            String proj = findSymbol(TYPE_PROJECT, projId, projId);
            if (proj == null) {
                return null;
            }
            // With project Docs, type t, label x and FQ_PROJ | FQ_TYPE, the published name is
            // ":Docs:t:x". The status test always looks the label up by its type-qualified name.
            CatCollectionQuery query = new CatCollectionQuery(projId, proj, dbType, fqLevel, statusFilter);
            return catNames.stream()
                           .map(query::fullyQualify)
                           .filter(CatCollectionQuery.FqCat::matchesActiveStatus)
                           .map(CatCollectionQuery.FqCat::getPublishedName)
                           .collect(Collectors.toList());
        }
    }

    public List<String> getList(String dbtype, int proj_id, boolean fq) {
        return getList(dbtype, proj_id, fq, ActiveStatusFilter.ACTIVE);
    }

    public void getReferencesEntry(long fqmessid, int referenceTypes, int search_flags, Collection<AbstractGrammar<?>> grammarList, RequestModerationParameters reqc) throws IOException, EntryOutOfRangeException {
        // referenceTypes is a verb bit set, bit n meaning verb n. Bit 10 is always dropped, and
        // asking for any of bits 16 to 18 adds bit 14, because checkflag derives those from verb
        // 14 grammars.
        referenceTypes &= ~0x400;
        if ((referenceTypes & 0x70000) != 0) {
            referenceTypes |= 0x4000;
        }
        journal_entry je = getJournalEntry(fqmessid);
        je.loadReferences();
        ArrayList<? extends AbstractGrammar<?>>[] referencesIn;
        ArrayList<? extends AbstractGrammar<?>> referencesOut;
        // Corrections and corrected records report the references held on the head of their
        // series.
        if (je.correction != LAST_MSG || je.request == 3) {
            long origfqid = this.findOriginal(fqmessid);

            journal_entry hje = this.getJournalEntry(origfqid);

            // grab all correction grammars too
            if ((search_flags & 0x10000) != 0) {
                // search_flags bit 0x10000 adds the correction references. Incoming lists come
                // from the head, while outgoing ones are the entry's own raw grammars.
                referencesIn = hje.referencesIn;

                // raw grammars are taken from the entry itself
                entry msg = entry.getEntry(fqmessid, 0, reqc);
                List<grammar> appList = msg.getAppList();
                ArrayList<? extends AbstractGrammar<?>> referencesOut_;
                if (appList == null) {
                    referencesOut_ = null;
                } else {
                    referencesOut_ = new ArrayList<AbstractGrammar<?>>(appList);
                }
                referencesOut = referencesOut_;

                int recid = entry.recid(fqmessid);
                if (referencesIn != null) {
                    grammar me1;
                    for (int j = 0; j < 16; j++) {
                        int refval = (referenceTypes & (1 << j));
                        if (refval == 0 || referencesIn[j] == null) {
                            continue;
                        }
                        for (AbstractGrammar<?> me : referencesIn[j]) {
                            // search_flags bit 1 asks for incoming references and bit 2 for
                            // outgoing ones.
                            if (j != 3) {
                                if ((search_flags & 1) != 0) {
                                    if (j == 14) {
                                        checkflag(grammarList, me, referenceTypes);
                                    } else {
                                        grammarList.add(me);
                                    }
                                }
                            } else {
                                // For each correction of the head a correction grammar is
                                // synthesized. When that correction's record precedes this one and
                                // incoming references are wanted, it points from this entry to the
                                // correction; otherwise, when outgoing ones are wanted, from the
                                // correction to this entry.
                                me1 = null;
                                long sfqid = me.getSourceFqid();
                                // synthesize a correction grammar in the matching direction
                                if (entry.recid(sfqid) < recid) {
                                    if ((search_flags & 1) != 0) {
                                        me1 = new grammar(fqmessid, (short) -1, me.getVerb(), sfqid, (short) -1, -1);
                                    }
                                } else {
                                    if ((search_flags & 2) != 0) {
                                        me1 = new grammar(me.getSourceFqid(), (short) -1, me.getVerb(), fqmessid, (short) -1, -1);
                                    }
                                }
                                if (me1 != null) {
                                    grammarList.add(me1);
                                }
                            }
                        }
                        // When the verb just handled was the only requested bit, no later verb can
                        // match, so the scan stops.
                        if (refval == referenceTypes) {
                            break;
                        }
                    }
                }
                // Outgoing raw grammars whose verb was requested are added, except verb 3.
                if ((search_flags & 2) != 0 && referencesOut != null) {
                    for (AbstractGrammar<?> me : referencesOut) {
                        int vb = me.getVerb();
                        if (((1 << vb) & referenceTypes) != 0 && vb != 3) {
                            if (vb == 14) {
                                checkflag(grammarList, me, referenceTypes);
                            } else {
                                grammarList.add(me);
                            }
                        }
                    }
                }
                return;
            }
            referencesIn = hje.referencesIn;
            referencesOut = hje.referencesOut;
        } else {
            referencesIn = je.referencesIn;
            referencesOut = je.referencesOut;
        }

        // Outgoing references whose verb bit was requested; verb 14 goes through checkflag.
        if ((search_flags & 2) != 0 && referencesOut != null) {
            for (AbstractGrammar<?> me : referencesOut) {
                int vb = me.getVerb();
                if (((1 << vb) & referenceTypes) != 0) {
                    if (vb == 14) {
                        checkflag(grammarList, me, referenceTypes);
                    } else {
                        grammarList.add(me);
                    }
                }
            }
        }

        // Incoming references are stored per verb, so only the requested slots are visited.
        if ((search_flags & 1) != 0 && referencesIn != null) {
            for (int j = 0; j < 16; j++) {
                int refval = (referenceTypes & (1 << j));
                if (refval == 0 || referencesIn[j] == null) {
                    continue;
                }
                for (AbstractGrammar<?> me : referencesIn[j]) {
                    if (j == 14) {
                        checkflag(grammarList, me, referenceTypes);
                    } else {
                        grammarList.add(me);
                    }
                }
                if (refval == referenceTypes) {
                    return;
                }
            }
        }
    }

    /**
     * Adds a copy of a flag grammar with its verb replaced according to the kind of flag,
     * if that kind was requested.
     */
    private void checkflag(Collection<AbstractGrammar<?>> grammarList, AbstractGrammar<?> me, int referenceTypes) {
        // The kind in the high 16 bits of misc (1 publish, 2 lock, 3 hide, as addEntry's comments
        // label them) maps to verb 16, 17 or 18 when bit 0x10000, 0x20000 or 0x40000 is requested.
        // A copy carries the new verb and the stored grammar is left untouched. Misc 0x20001 with
        // 0x20000 requested yields a copy with verb 17.
        AbstractGrammar<?> addg = null;
        int misc = (me.getMisc()) >> 16;
        int vb = 0;
        if (misc == 1) {
            if ((referenceTypes & 0x10000) != 0) {
                addg = new grammar(me);
                vb = 16;
            }
        } else if (misc == 2) {
            if ((referenceTypes & 0x20000) != 0) {
                addg = new grammar(me);
                vb = 17;
            }
        } else if (misc == 3) {
            if ((referenceTypes & 0x40000) != 0) {
                addg = new grammar(me);
                vb = 18;
            }
        }
        if (addg != null) {
            addg.setVerb((short) vb);
            grammarList.add(addg);
        }
    }

    public void findMetaRecords(int verb, int proj_id, int optparam, List<Long> messlist, Map<Long, Long> h, meta_request mr) throws IOException {
        int i;
        // remap response label names to the corresponding verbs
        if (verb == 5 && optparam != -1) {
            String str = findSymbol(meta.TYPE_CATEGORY, proj_id, optparam);
            if (LabelType.RESPONSE.hasTypePrefix(str)) {
                switch (LabelType.RESPONSE.getLabelNameWithNoTypePrefix(str)) {
                    case "comments":
                        verb = 8;
                        break;
                    case "emails":
                        verb = 2;
                        break;
                    case "trackbacks":
                        verb = 11;
                        break;
                    case "pings":
                        verb = 12;
                        break;
                    case "parents":
                        verb = 15;
                        break;
                }
            }
        }
        projinfo pi;
        journal_entry je;

        // since we have a projid, it should be valid
        pi = projects.get(proj_id);

        long oval;
        // Scans the project's records within the request's index range from newest to oldest, so
        // mr.dt must hold record ids from cvtDate2Ind. Sources of matching outgoing references are
        // collected.
        for (i = mr.dt.stopind - 1; i >= mr.dt.startind; i--) {
            je = pi.journal_ptrs.get(i);
            je.loadReferences();
            if (je.referencesOut == null) {
                continue;
            }

            for (meta_entry me : je.referencesOut) {
                if (me.getVerb() != verb) {
                    continue;
                }
                if (verb == 5) {
                    if (optparam != -1 && me.getMisc() != optparam) {
                        continue;
                    }
                    // Verb 5 and the mapped response verbs go through addid, which deduplicates
                    // through h and applies mr's filter. Once the verb has been remapped, optparam
                    // no longer filters.
                    addid(messlist, h, me.getSourceFqid(), mr);
                } else if (verb == 2 || verb == 15 || verb == 8 || verb == 11 || verb == 12) {
                    addid(messlist, h, me.getSourceFqid(), mr);
                } else {
                    // Other verbs are inserted at the front without deduplication or filtering, so
                    // the newest-first scan leaves them oldest first.
                    oval = me.getSourceFqid();
                    messlist.add(0, oval);
                }
            }
        }
    }

    public void findMetaReferences(int dbtype, int proj_id, daterange sr, int optparam, List<Long> messlist) throws IOException {
        journal_entry je;

        // Only the record at sr.startind is examined. Sources of its incoming references of verb
        // dbtype go to the front of the list, reversing their stored order; verb 5 also needs misc
        // to equal optparam.
        messlist.clear();

        // since we have a projid, it should be valid
        je = getJournalEntry(proj_id, sr.startind);
        je.loadReferences();
        if (je.referencesIn == null || je.referencesIn[dbtype] == null) {
            return;
        }
        for (meta_entry me : je.referencesIn[dbtype]) {
            if (dbtype == 5) {
                if (me.getMisc() != optparam) {
                    continue;
                }
            }
            messlist.add(0, Long.valueOf(me.getSourceFqid()));
        }
    }

    public void findGrammarsRecords(long messid, List<AbstractGrammar> outlist, boolean all) throws IOException {
        // Copies each outgoing reference of the entry; the all argument does not change the
        // result.
        outlist.clear();
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesOut == null) {
            return;
        }
        for (meta_entry me : je.referencesOut) {
            outlist.add(me.copy());
        }
    }

    public void findGrammarsReferences(long messid, List<AbstractGrammar> outlist, boolean all) throws IOException {
        // Copies incoming references of every verb slot except 10.
        outlist.clear();
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesIn == null) {
            return;
        }
        for (int j = 0; j < 16; j++) {
            if (j == 10) {
                continue;
            }
            if (je.referencesIn[j] == null) {
                continue;
            }
            for (meta_entry me : je.referencesIn[j]) {
                outlist.add(me.copy());
            }
        }
    }

    public boolean checkCrossReferences(long messid) throws IOException {
        // True when the entry has at least one incoming verb 7 reference.
        journal_entry je = getJournalEntry(messid);
        je.loadReferences();
        if (je.referencesIn != null && !CollectionsUtil.isNullOrEmpty(je.referencesIn[7])) {
            return true;
        } else {
            return false;
        }
    }

    public void findChronologyEntries(JournalRequest_ jreq, boolean includeCrossPosted, Collection<Long> messlist) {
        findChronologyEntries(EntryMapping.getRequestedTsiDbProjects(jreq), this.getChronologyRequest(jreq), messlist, includeCrossPosted);
    }

    /**
     * The date range becomes global journal indexes. Readability is tested with the request's
     * security context, and the results offset becomes skip_offset, which is applied only after
     * sorting.
     */
    private final meta_request getChronologyRequest(JournalRequest_ jreq) {
        daterange dt;
        dt = daterange.createDefaultInstance(jreq);
        this.cvtDate2JournalInd(dt);

        TsiDbEntriesRequest.SortOrder sortOrder = TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq);
        meta_request mr = new ChronologyMetaRequest(dt, sortOrder.getMetaSortOrder(), jreq.getMinResults(), jreq.getMaxResults(), jreq.getRequestModerationParameters(), jreq.ctx.security());
        mr.skip_offset = jreq.getResultsOffset();

        return mr;
    }

    /**
     * With cross-posting, the targets of label additions in the range are added first, one per
     * fqid. The journal-order scan then skips those, unwanted entries and, unless cross-posting is
     * on, entries of other projects.
     */
    private void findChronologyEntries(Set<TsiDbProject> requestedProjects, meta_request mr, Collection<Long> messlist, boolean includeCrossPosted) {
        Vector<Long> retl = new Vector<Long>();
        Set<Integer> requestedProjectIds;
        if (requestedProjects == null) {
            requestedProjectIds = null;
        } else {
            requestedProjectIds = requestedProjects.stream().map(Project_::getId).collect(Collectors.toSet());
        }

        journal_entry je;
        int startind, endind;

        /*
         *  if cross posting is enabled build a list of records 
         *  that should be skipped using the global set of category
         *  additions
         */
        HashSet<Long> seenFqids = null;
        if (includeCrossPosted) {
            seenFqids = new HashSet<>();

            Hashtable<Integer, TreeMap<meta_entry, Long>> ht = new Hashtable<Integer, TreeMap<meta_entry, Long>>();
            // Plain fqids, not item-level values, so one entry labelled several times counts once.
            stripHash(ht, getGlobalAdds(), requestedProjectIds, false, mr);
            Collection<TreeMap<meta_entry, Long>> c = ht.values();

            Iterator<TreeMap<meta_entry, Long>> it = c.iterator();
            while (it.hasNext()) {
                TreeMap<meta_entry, Long> tm = it.next();
                Set<meta_entry> ks = tm.keySet();
                Iterator<meta_entry> it1 = ks.iterator();

                while (it1.hasNext()) {
                    Long mid = tm.get(it1.next());
                    if (!seenFqids.contains(mid) && mr.isWanted(mid.longValue())) {
                        retl.add(mid);
                        seenFqids.add(mid);
                    }
                }
            }
        }

        startind = mr.dt.startind;
        endind = mr.dt.stopind;

        for (int i = startind; i < endind; i++) {
            je = this.global_je.get(i);
            Long fqidObj = je.fqid;
            // With includeCrossPosted true the project test is bypassed for this scan, so entries
            // of every project can pass.
            if (CollectionsUtil.contains(seenFqids, fqidObj)
                    || !(includeEntryProject(je.fqid, requestedProjectIds) || includeCrossPosted)
                    || !mr.isWanted(je.fqid)) {
                continue;
            }

            retl.add(fqidObj);
            // max_results counts records before skip_offset is removed, so a maximum of 10 with an
            // offset of 4 yields at most 6 results.
            if (retl.size() >= mr.max_results) {
                break;
            }
        }
        // mr.flags bit 1 sorts by ascending creation, bit 2 by descending creation; otherwise
        // journal order is kept.
        if ((mr.flags & 1) != 0) {
            this.sortFqidsChronologicallyByEntryCreationDate(retl);
        } else if ((mr.flags & 2) != 0) {
            this.sortFqidsReverseChronologicallyByEntryCreationDate(retl);
        }

        // An offset equal to or larger than the number of results adds nothing.
        if (mr.skip_offset > 0) { // skip offset is set, remove skip offset records
            if (retl.size() > mr.skip_offset) {
                messlist.addAll(retl.subList(mr.skip_offset, retl.size()));
            }
        } else {
            messlist.addAll(retl);
        }
    }

    public final void sortFqidsChronologicallyByEntryCreationDate(List<Long> fqids) {
        long meterStartNanos = TsiDbMeters.resultsSortRchron.start();
        try {
            Collections.sort(fqids, this.fqidEntryCreationDateAscendingOrder);
        } finally {
            TsiDbMeters.resultsSortRchron.end(meterStartNanos);
        }
    }

    public final void sortFqidsReverseChronologicallyByEntryCreationDate(List<Long> fqids) {
        long meterStartNanos = TsiDbMeters.resultsSortChron.start();
        try {
            Collections.sort(fqids, this.fqidEntryCreationDateDescendingOrder);
        } finally {
            TsiDbMeters.resultsSortChron.end(meterStartNanos);
        }
    }

    protected boolean datecheck(long omessid, daterange dt, int flags) {
        // With bit 0x8000 only one bound is tested: before the end date when bit 2 is set,
        // otherwise after the start date. Without it the date must lie strictly inside both
        // bounds: with start 100 and end 200, 150 passes and 100 does not.
        journal_entry je;

        je = getJournalEntry(omessid);
        long mdtRaw = je.msgDateRaw;
        if ((flags & 0x8000) != 0) {
            if ((flags & 2) != 0) {
                if (mdtRaw < dt.endDateRaw) {
                    return true;
                }
            } else {
                if (mdtRaw > dt.startDateRaw) {
                    return true;
                }
            }
        } else if (mdtRaw > dt.startDateRaw) {
            if (mdtRaw < dt.endDateRaw) {
                return true;
            }
        }
        return false;
    }

    /*
     * findEntries
     */
    public void findEntries(String[] entryTypes, int[] authorIds,
        Set<Integer> proj_ids, Collection<Long> messlist, meta_request mr) throws IOException {
        // Registers index blocks on mr and fills messlist through a filtering wrapper. With
        // neither types nor authors, nothing is filled. Unknown entry type names are ignored.
        int i;

        meta_request useMr = null;
        int numet = -1;
        int numauth = -1;

        if (entryTypes != null) {
            numet = entryTypes.length;
        }
        if (authorIds != null) {
            numauth = authorIds.length;
        }

        if (numet == -1) {
            if (numauth == -1) {
                // no entry types or authors requested
                if (projects != null) {
                }
            } else {
                // add all entries of the requested authors using the usr index
                for (i = 0; i < numauth; i++) {
                    // Author blocks use (author + 1) * 2, the key addEntry writes with, so author
                    // 0 reads block 2 and every negative author shares block 0.
                    mr.addDataHandler(meta_usr, (authorIds[i] + 1) * 2);
                }

                if (proj_ids != null) {
                    // With authors only, the wrapper filters by project and keeps duplicates.
                    useMr = RequestedFiltersMetaRequest.createInstance(mr, null, proj_ids, false);
                } else {
                    useMr = mr;
                }
            }
        } else {
            Integer etypeLookup;
            for (i = 0; i < numet; i++) {
                etypeLookup = entrytype_lookup.get(entryTypes[i]);
                if (etypeLookup != null) {
                    // Each known entry type contributes its block.
                    mr.addDataHandler(meta_etyp, etypeLookup.intValue());
                }
            }
            // filter the entries of these entry types by author and project
            useMr = RequestedFiltersMetaRequest.createInstance(mr, authorIds, proj_ids, true);
        }
        if (useMr != null) {
            useMr.setMeta(this);
            useMr.fill(messlist);

            // Copies flag 16384 from the wrapper back to the caller's request after filling.
            mr.setUserFlag(useMr.getUserFlag(16384));
        }
    }

    /*
     ***********************************************************************
     * CatList
     ***********************************************************************
     */
    public void findRecords(int dbtype, short proj_id, int catid, Collection<Long> messlist, Map<Long, Long> h, int min, int max, meta_request mr) throws IOException {
        // Collects active items of the label catid, walking from the end of the node's item list.
        // Items in proj_id must have record ids in the request's index range; items in other
        // projects must be dated strictly between its dates. At most max are added, and -1 means
        // no limit.
        int addedcnt = 0;

        int cmpmax = (max == -1) ? Integer.MAX_VALUE : max;

        switch (dbtype) {
            case TYPE_PROJECT:
                return;

            case TYPE_CATEGORY:
            case TYPE_NODE: {
                projinfo pi = projects.get(proj_id);
                ref_node rn = findRefNode(meta.TYPE_CATEGORY, catid);
                if (rn == null) {
                    return;
                }

                List<ref_item> refvec = rn.getNodes(this);
                int maxind = refvec.size() - 1;
                HashSet<Long> hs = null;
                int mincnt = 0;
                int minpos = -1;
                long minDateRaw = 0;
                ref_item[] minarray = null;

                for (int i = maxind; i >= 0; i--) {
                    ref_item ri = refvec.get(i);

                    if (ri.isActive() == false) {
                        continue;
                    }
                    int recid = ri.getTargetRecId();
                    short pj;
                    // Same-project items are tested by record id, items of other projects by their
                    // stored dates.
                    if ((pj = ri.getTargetProjectId()) == proj_id) {
                        if (recid >= mr.dt.stopind) {
                            continue;
                        }
                        if (mr.dt.startind <= recid) {
                            long dofqid = ri.getTargetFqid();
                            if (mr.isWanted(dofqid)) {
                                if (addedcnt >= cmpmax) {
                                    break;
                                }
                                if (addid(messlist, h, dofqid, mr)) {
                                    addedcnt++;
                                }
                            }
                        } else if (addedcnt < min) {
                            // keep the most recent entries before the range to fill up the minimum
                            if (minarray == null) {
                                minarray = new ref_item[min];
                                hs = new HashSet<>();
                            }
                            long dofqid = ri.getTargetFqid();
                            Long lo = dofqid;
                            if (!hs.contains(lo) && mr.isWanted(dofqid)) {
                                long dtRaw = pi.journal_ptrs.get(recid).msgDateRaw;
                                // Up to min older candidates are kept. Once the array is full, a
                                // newer candidate replaces the oldest one and the oldest is
                                // searched again. With min 3 and dates 50, 70, 60, then 80, the 50
                                // is replaced.
                                if (mincnt < min) {
                                    if (minDateRaw == 0 || dtRaw < minDateRaw) {
                                        minpos = mincnt;
                                        minDateRaw = dtRaw;
                                    }
                                    minarray[mincnt++] = ri;
                                    hs.add(lo);
                                } else if (minDateRaw < dtRaw) {
                                    minarray[minpos] = ri;
                                    hs.add(lo);
                                    minDateRaw = dtRaw;

                                    // find new minpos
                                    for (int j = 0; j < min; j++) {
                                        long fqid = minarray[j].getTargetFqid();
                                        if (mr.isWanted(fqid)) {
                                            long msgDateRaw = getEntryDateRaw(fqid);
                                            if (msgDateRaw < minDateRaw) {
                                                minpos = j;
                                                minDateRaw = msgDateRaw;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An item pointing past the end of another project's list is logged and
                        // skipped.
                        projinfo tp = projects.get(pj);
                        if (recid >= tp.journal_ptrs.size()) {
                            Debug.logError(new IllegalArgumentException(recid + " >= " + tp.journal_ptrs.size() + " in " + tp.name + "-" + rn.ref_name), "Can't resolve requested range in findRecords");
                        } else {
                            long fqid = entry.fqid(pj, recid);
                            if (mr.isWanted(fqid)) {
                                journal_entry tje = tp.journal_ptrs.get(recid);
                                long dtRaw = tje.msgDateRaw;
                                if (dtRaw < mr.dt.endDateRaw) {
                                    if (mr.dt.startDateRaw < dtRaw) {
                                        if (addedcnt >= cmpmax) {
                                            break;
                                        }
                                        if (addid(messlist, h, ri.getTargetFqid(), mr)) {
                                            addedcnt++;
                                        }
                                    } else if (addedcnt < min) {
                                        if (minarray == null) {
                                            minarray = new ref_item[min];
                                            hs = new HashSet<>();
                                        }
                                        Long lo = ri.getTargetFqid();
                                        if (!hs.contains(lo)) {
                                            if (mincnt < min) {
                                                if (minDateRaw == 0 || dtRaw < minDateRaw) {
                                                    minpos = mincnt;
                                                    minDateRaw = dtRaw;
                                                }
                                                minarray[mincnt++] = ri;
                                                hs.add(lo);
                                            } else if (minDateRaw < dtRaw) {
                                                minarray[minpos] = ri;
                                                hs.add(lo);
                                                minDateRaw = dtRaw;
                                                for (int j = 0; j < min; j++) {
                                                    journal_entry je = getJournalEntry(minarray[j].getTargetFqid());
                                                    if (je.msgDateRaw < minDateRaw) {
                                                        minpos = j;
                                                        minDateRaw = je.msgDateRaw;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (hs != null) {
                    hs.clear();
                }

                // When fewer than min results fell in range, candidates are added newest first,
                // and each chosen slot is refilled with the last candidate.
                while (addedcnt < min && mincnt > 0) {
                    int maxend;
                    int maxpos = maxend = mincnt - 1;
                    long targetFqid = minarray[maxpos].getTargetFqid();
                    if (!mr.isWanted(targetFqid)) {
                        continue;
                    }
                    journal_entry je = getJournalEntry(targetFqid);
                    long maxvalRaw = je.msgDateRaw;

                    for (int j = 0; j < maxend; j++) {
                        long fqid = minarray[j].getTargetFqid();
                        if (!mr.isWanted(fqid)) {
                            continue;
                        }

                        je = getJournalEntry(fqid);
                        if (je.msgDateRaw > maxvalRaw) {
                            maxpos = j;
                            maxvalRaw = je.msgDateRaw;
                        }
                    }

                    if (addid(messlist, h, minarray[maxpos].getTargetFqid(), mr)) {
                        addedcnt++;
                    }
                    if (maxpos != maxend) {
                        minarray[maxpos] = minarray[maxend];
                    }
                    mincnt--;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Removes the label references of an item of a corrected entry.
     */
    private void remove_meta(item oldItem, projinfo pi, int dbtype, short proj_id, int refid) throws IOException {
        // For each label id of the old item, finds that label's node in its own project and
        // removes the first item targeting the corrected record, then marks the node's items
        // dirty.
        int catid, catpid;
        ref_node rn;
        ref_item ri;
        long refFqid = entry.fqid(proj_id, refid);
        for (Integer oldid: oldItem.getLabelIds()) {
            catid = oldid;
            if (catid == NOT_FOUND) {
                continue;
            }

            // The label's project is the high 16 bits of its id; a node that cannot be found is
            // skipped.
            catpid = catid >> 16;
            if (proj_id == catpid) {
                rn = pi.getCatNode(findSymbol(dbtype, proj_id, catid));
            } else {
                rn = projects.get(catpid).getCatNode(findSymbol(dbtype, catpid, catid));
            }
            if (rn == null) {
                continue;
            }

            Iterator<ref_item> nodeIter = rn.getNodes(this).iterator();
            while (nodeIter.hasNext()) {
                ri = nodeIter.next();
                if (ri.getTargetFqid() == refFqid) {
                    nodeIter.remove();
                    rn.makeItemsDirty();
                    break;
                }
            }
        }
    }

    public String dumpRecats(entry msg) throws IOException {
        int catid;
        long msgid;
        projinfo pi;
        journal_entry je;
        meta_entry me;

        pi = projects.get(msg.getProjectId());
        je = pi.journal_ptrs.get(msg.getRequest() == 3 ? msg.getRefId() : msg.getMessageId());
        Iterator<meta_entry> it = je.getRecatElements();

        if (it == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        while (it.hasNext()) {
            me = it.next();
            catid = me.getMisc();
            msgid = me.getSourceFqid();

            sb.append(" ");
            switch (me.getVerb()) {
                case 1:
                    sb.append("+");
                    break;
                case 4:
                    sb.append("-");
                    break;
            }
            sb.append(findSymbol(TYPE_CATEGORY, msg.getProjectId(), catid));
            sb.append(Integer.toString(entry.recid(me.getDOFqid())));
            sb.append(".");
            sb.append(Integer.toString(me.getDOItemId()));
            sb.append("(");
            sb.append(findSymbol(TYPE_PROJECT, entry.projid(msgid), entry.projid(msgid)));
            sb.append(Integer.toString(entry.recid(msgid)));
            sb.append(")");
        }
        return sb.toString();
    }

    private void add_node(projinfo pi, entry msg, AbstractGrammar g, journal_entry jrecat) throws IOException {
        // Misc -1 carries no label, so nothing is added.
        if (g.getMisc() == -1) {
            return;
        }
        long target = g.getDOFqid();

        ref_node rn = findRefNode(TYPE_CATEGORY, g.getMisc());

        List<ref_item> nodes = rn.getNodes(this);

        long sid = g.getSourceFqid();

        ref_item ri = new ref_item(sid, target, g.getDOItemId(), entry.fqid(entry.projid(sid), Integer.MAX_VALUE));

        boolean recatflag = false;
        meta_entry me;
        ref_item rit;

        me = new meta_entry(g, msg.getMsgDateRaw());

        // For a correction the new item is inserted in record-id order, and the global addition is
        // dated at the corrected entry so that the list stays date-ordered. Otherwise the item and
        // the msg-dated addition are appended.
        if (msg.getRequest() == 3) {
            int sz = nodes.size();

            // we need to sort it in by recordid
            int i;
            for (i = 0; i < sz; i++) {
                rit = nodes.get(i);
                if (rit.getTargetRecId() > entry.recid(target)) {
                    nodes.add(i, ri);
                    break;
                }
            }
            if (i == sz) {
                nodes.add(ri);
            }
            journal_entry je = getJournalEntry(entry.fqid(msg.getProjectId(), msg.getRefId()));
            meta_entry nme = new meta_entry(g, je.msgDateRaw);
            globalCatAdditions.applyForCorrection(je, me, nme);
        } else {
            nodes.add(ri);
            // A change applied to another record counts as a recategorization in that record's
            // incoming references.
            if (jrecat != null) {
                recatflag = true;
            }
            globalCatAdditions.apply(me);
        }
       
        // The node's items are marked dirty so that a later flush writes them.
        rn.makeItemsDirty();

        this.addMetaToJE(me.getDOFqid(), me, recatflag);
    }

    private void remove_node(projinfo pi, AbstractGrammar<?> g, long dtRaw, journal_entry je) throws IOException {
        // Matching active items of the label are removed when perspective is disabled, or
        // otherwise kept with the source as their expire id. A missing label records nothing.
        try {
            ref_node rn = findRefNode(TYPE_CATEGORY, g.getMisc());
            meta_entry me;
            long source;
           
            source = g.getSourceFqid();
            if (rn == null) {
                return;
            }

            boolean recatflag = false;
            me = new meta_entry(g, dtRaw);
            // must uncategorize the original source entry
            me.setSourceFqid(findOriginal(source));
           
            if (je != null) {
                recatflag = true;
            }

            long target = g.getDOFqid();
            short it = g.getDOItemId();

            Iterator<ref_item> nodeIter = rn.getNodes(this).iterator();
            ref_item ri;
            while (nodeIter.hasNext()) {
                ri = nodeIter.next();
                if (ri.getTargetFqid() == target && ri.isActive() && ri.getTargetItemId() == it) {
                    if (tsiDb.disableperspective) {
                        nodeIter.remove();
                    } else {
                        ri.setExpireId(source);
                    }
                    rn.makeItemsDirty();
                }
            }
               
            // Recorded on the global removals list dated dtRaw, and on the reference lists of the
            // target and the source.
            globalCatRemovals.apply(me);

            this.addMetaToJE(me.getDOFqid(), me, recatflag);
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Removes the labels of an item of the corrected entry that no longer appear
     * in the corresponding item of the correction.
     */
    private void reconcile_meta(item oldItem, entry msg, projinfo pi, grammar g, long dtRaw, journal_entry je) throws IOException {
        // A label counts as kept when newItem.remCat returns true for it. Otherwise a removal is
        // recorded for the old item's id. g is mutated here and reused by the caller's loop.
        if (oldItem == null) {
            return;
        }

        item newItem = msg.getItemId(oldItem.itemId);
        boolean found;

        for (Integer catIdFromOldItem: oldItem.getLabelIds()) {
            found = false;
            if (newItem != null) {
                found = newItem.remCat(catIdFromOldItem);
            }

            if (!found) {
                g.setMisc(catIdFromOldItem);
                g.setDOItemId(oldItem.itemId);
                remove_node(pi, g, dtRaw, je);
            }
        }
    }

    /**
     * No effect unless the project publishes drafts. onoff bit 1 publishes the record; clear, it
     * unpublishes it and recomputes which version of the series is published.
     */
    private void update_publishje(long fqid, int onoff) throws EntryOutOfRangeException, IOException {
        short projid = (short) entry.projid(fqid);
        projinfo pi = projects.get(projid);
        int alg;
        journal_entry je, oldje;
        long origfqid;
        int record;

        if ((alg = pi.getpublishalg()) != 0) {
            record = entry.recid(fqid);
            je = pi.journal_ptrs.get(record);
            origfqid = this.findOriginal(fqid);

            // Publishing sets flag bits 2 and 4 and raises the head's published record to this one
            // only when this record is later.
            if ((onoff & 1) != 0) {
                je.flags |= 6;

                if (origfqid != fqid) {
                    oldje = getJournalEntry(origfqid);
                    if (record > oldje.published) {
                        oldje.published = record;
                        oldje.markDirty();
                    }
                } else {
                    if (record > je.published) {
                        je .published = record;
                    }
                }

                // Slot 2 of pnpointers is rebuilt as copies of slot 0; for PUBALG_MIXED each
                // copy's fqid and target id are resolved again.
                if (je.pnpointers != null) {
                    je.pnpointers[2] = null;
                    if (je.pnpointers[0] != null) {
                        ArrayList<pagenamehistory> links = je.pnpointers[0];
                        ArrayList<pagenamehistory> nlinks = new ArrayList<>(links.size());

                        Iterator<pagenamehistory> it = links.iterator();
                        while (it.hasNext()) {
                            pagenamehistory tpn = new pagenamehistory(it.next());

                            if (alg == PUBALG_MIXED) {
                                tpn.fqid = pn.getFqidOfPageName(projid, tpn.name, (-1), 2);
                                tpn.targetNameId = pn.getPageNameId(pagenamehistory.projidFromPageNameId(tpn.targetNameId), tpn.name, 2);
                            }
                            nlinks.add(tpn);
                        }
                        je.pnpointers[2] = nlinks;
                    }
                }

                if (alg == PUBALG_PUB) {
                    // publish via page names rather than corrections
                    entry msg = entry.getEntry(fqid, 0);

                    List<pagenamehistory> c = msg.getwikilinks(0);
                    List<pagenamehistory> al = msg.getnameop();

                    this.pn.process_entry(msg, c, al, je, msg.getFqid());
                }

                // publish it
                this.pn.pub(je, alg);
            } else {
                // Unpublishing clears bit 2 and resets this record's published field.
                je.flags &= ~2;
                je.published =  LAST_MSG;

                if (je.pnpointers != null) {
                    je.pnpointers[2] = null;
                }

                // use the references to find which corrections are still published
                oldje = getJournalEntry(origfqid);

                try {
                    oldje.loadReferences();
                } catch (IOException e) {
                }

                // The head's published record becomes the latest correction that is still
                // published. Falling back to the head itself happens only when the head has a
                // correction list.
                oldje.published =  LAST_MSG;
                if (oldje.referencesIn != null) {
                    if (oldje.referencesIn[3] != null) {
                        Iterator<meta_entry> it = oldje.referencesIn[3].iterator();
                        meta_entry mta;
                        while (it.hasNext()) {
                            mta = it.next();
                            int trecid = entry.recid(mta.getSourceFqid());
                            journal_entry tje = pi.journal_ptrs.get(trecid);
                            if (tje.isPublished()) {
                                if (oldje.published < trecid) {
                                    oldje.published = trecid;
                                }
                            }
                        }
                        if (oldje.published ==  LAST_MSG && oldje.isPublished())
                        {
                            oldje.published = entry.recid(oldje.fqid);
                        }
                    }
                }
                oldje.markDirty();

                this.pn.unpub(je, alg);
            }
            je.markDirty();
        }
    }

    /**
     * @param mfqid DO of meta_ent
     */
    private void addMetaToJE(long mfqid, meta_entry me, boolean addrecat) throws IOException {
        // The target gets the change as an incoming reference, flagged as a recategorization when
        // addrecat is set, and the source gets it as an outgoing one. Both fqids must name
        // existing records.
        journal_entry doje = getJournalEntry(mfqid);

        doje.addMetaReferenceIn(me, addrecat);
        journal_entry dosrc = getJournalEntry(me.getSourceFqid());
        dosrc.addMetaReferenceOut(me);
    }

    /*
     ***********************************************************************
     * appendRecord
     ***********************************************************************
     */
    public void addEntry(entry msg) throws IOException {
        // Indexes a newly appended record: the project and global lists, the author index,
        // request-specific handling for requests 1 and 3, mail headers, links, grammars, item
        // labels, carried-over recategorizations, the grammar mask and the entry type index.
        try {
            projinfo pi = projects.get(msg.getProjectId());
            journal_entry nje, jrecat = null;
            int metaid, headreq, userid;
            ArrayList<Long> ar;

            // The record's id must equal the current list size. A mismatch is logged and indexing
            // goes on using the list size as the id.
            if (msg.getMessageId() != pi.journal_ptrs.size()) {
                Debug.logSevere(new IllegalStateException("Meta != messageid proj=" + msg.getProjectId() + " entry=" + msg.getMessageId()), "An inconsistency was identified in the journal metadata");
            }
            nje = journal_entry.createForNewEntry(msg, entry.fqid(msg.getProjectId(), pi.journal_ptrs.size()));

            headreq = nje.request;    //save this for grammar and naming processing

            // Bit 0x20 marks a record with a custom entry type string.
            if (msg.getEntryTypeString() != null) {
                nje.flags |= 0x20;
            }
            userid = nje.userId;

            // Every negative user id shares the author key of -1.
            if (nje.userId < 0) {
                userid = -1;
            }
            pi.journal_ptrs.add(nje);

            global_je.add(nje);
            this.lastEntryDateRaw = nje.msgDateRaw;

            ar = new ArrayList<>();
            ar.add(nje.fqid);
            // Appends the fqid to the author's block (userid + 1) * 2, the key findEntries reads.
            meta_usr.write((userid + 1) * 2, 1, meta_usr.computeBlockSize(), ar, true);
            metaid = msg.getMessageId();

            int rebuildflags = 0;
            if (msg.isRebuilding()) {
                rebuildflags = 16;
            }
            // Template for the item label grammar; its source, target and verb are set again
            // before each use.
            grammar g = new grammar(msg.getFqid(), (short) -1, (short) 4, entry.fqid(msg.getProjectId(), msg.getRefId()), (short) 0, 0);

            switch (msg.getRequest()) {
                // Request 1 reconciles the labels of the referenced record's items against this
                // record and makes the later label steps target that record.
                case 1: {
                    entry oldmsg = entry.getEntry(entry.fqid(msg.getProjectId(), msg.getRefId()), 5 | rebuildflags);
                    oldmsg.setParam(null, null);
                    metaid = msg.getRefId();
                    jrecat = pi.journal_ptrs.get(metaid);
                    g.setSourceFqid(msg.getFqid());
                    g.setDOFqid(entry.fqid(msg.getProjectId(), metaid));
                    if (msg.getNumItems() != 0) {
                        for (int i = 0; i < oldmsg.getNumItems(); i++) {
                            g.setDOItemId((short) i);
                            reconcile_meta(oldmsg.getItemAt(i), msg, pi, g, msg.getMsgDateRaw(), jrecat);
                        }
                    }

                    // From here msg carries the referenced record's id as its message id.
                    msg.setMessageId(metaid);

                    break;
                }

                // Request 3 (a correction) re-points earlier corrections, drops the corrected
                // record's outgoing references and labels, and records the correction reference.
                case 3: {
                    long oldfqid = entry.fqid(msg.getProjectId(), msg.getRefId());
                    long headid = oldfqid;
                    grammar ng = new grammar(msg.getFqid(), (short) -1, (short) 3, oldfqid, (short) -1, 0);
                    meta_entry me;

                    me = new meta_entry(ng, msg.getMsgDateRaw());

                    // The latest correction is loaded, so the labels removed below are those of
                    // the current version.
                    int idx = getCorrectionIndex(oldfqid, null);
                    if (idx >= 0) {
                        oldfqid = entry.fqid(msg.getProjectId(), idx);
                    }
                    entry oldmsg = entry.getEntry(oldfqid, 2 | rebuildflags);
                    oldmsg.setParam(null, null);

                    journal_entry oldje = getJournalEntry(headid);
                    headreq = oldje.request;
                    oldje.loadReferences();

                    // point all earlier corrections at the new correction
                    if (oldje.referencesIn != null && oldje.referencesIn[3] != null) {
                        Iterator<meta_entry> it1 = oldje.referencesIn[3] .iterator();
                        meta_entry mta;

                        while (it1.hasNext()) {
                            mta = it1.next();
                            journal_entry tje = pi.journal_ptrs.get(entry.recid(mta.getSourceFqid()));
                            // Every earlier correction now names this record as the series' latest
                            // correction.
                            tje.correction = msg.getMessageId();
                        }
                    }

                    if (oldje.referencesIn != null) {
                        // Incoming verb 10 references of the head are discarded.
                        oldje.referencesIn[10] = null;
                    }

                    // drop the outgoing references of the corrected entry
                    if (oldje.referencesOut != null) {
                        Iterator<meta_entry> it1 = oldje.referencesOut.iterator();
                        meta_entry mta;

                        while (it1.hasNext()) {
                            mta = it1.next();
                            // Verb 14 references stay on their targets; every other outgoing
                            // reference is removed from its target.
                            if (mta.getVerb() == 14) {
                                continue;
                            }

                            journal_entry doje = getJournalEntry(mta.getDOFqid());
                            doje.removeMetaReference(mta);
                        }
                        oldje.clearReferenceOut();
                    } else {
                        oldje.markDirty();
                    }

                    // The correction reference becomes incoming on the head and outgoing on the
                    // new record.
                    addMetaToJE(me.getDOFqid(), me, false);
                    this.pn.ext_linkop(oldfqid, 2);

                    journal_entry je = pi.journal_ptrs.get(msg.getRefId());
                    //correcting entry
                    je.correction = msg.getMessageId();

                    metaid = msg.getRefId();
                    if (oldmsg.getNumItems() != 0) {
                        for (item oldItem: oldmsg.getItemElements()) {
                            // Labels of the old items are removed from their label nodes.
                            remove_meta(oldItem, pi, 1, msg.getProjectId(), metaid);
                        }
                    }

                    // remove the label references added by recategorizations of the corrected entry
                    Iterator<meta_entry> it1 = je.getRecatElements();
                    if (it1 != null) {
                        while (it1.hasNext()) {
                            me = it1.next();
                            if (me.getVerb() != 1) {
                                continue;
                            }
                            ref_node rn = findRefNode(TYPE_CATEGORY, me.getMisc());
                            if (rn != null) {
                                Iterator<ref_item> nodeIter = rn.getNodes(this).iterator();
                                ref_item ri;
                                while (nodeIter.hasNext()) {
                                    ri = nodeIter.next();
                                    if (ri.getTargetFqid() == me.getDOFqid()) {
                                        nodeIter.remove();
                                        rn.makeItemsDirty();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }

            ///============================
            // email header processing
            ///============================
            /* the message-id of an email entry is recorded in the
             * mail header trie, so that later replies referring to
             * it can be linked to the entry
             */
            int respid = findIndex(TYPE_CATEGORY, msg.getProjectId(), "response:replies");
            boolean foundthread = false;
        
            List<String> eh;
            // Skipped while tsiDb.checkrebuild is set or when the entry has no raw header lines.
            // Headers are matched lower-cased.
            if (!tsiDb.checkrebuild && mailheader != null && (eh = msg.getRawEmailHeaderLinesForRebuildOrCache()) != null) {
                int num = eh.size();
                String header, tmpheader;

                for (int i = 0; i < num; i++) {
                    tmpheader = eh.get(i);
                    header = tmpheader.toLowerCase();

                    Debug.mailheader.print("meta mail-header ");
                    Debug.mailheader.println(header);

                    // References is handled only before any thread header has been seen and only
                    // when the head request is 11. Each token that matches a known Message-ID adds
                    // a reply grammar.
                    if (header.startsWith("references:") && header.length() > 12) {
                        if (!foundthread) {
                            header = StringUtil.getTrimmedSubstring(header, 12);
                            foundthread = true;
                            switch (headreq) {
                                case 11: {
                                    StringTokenizer st = new StringTokenizer(header);
                                    int n = st.countTokens();
                                    for (int j = 0; j < n; j++) {
                                        long vid = mailheader.findraw(st.nextToken());
                                        if (vid >= 0) {
                                            msg.addMeta(new grammar(-1, (short) -1, (short) 5, vid, (short) -1, respid));
                                            Debug.mailheader.println("  adding references TYPE_RECV_MAIL");
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (header.startsWith("message-id:") && header.length() > 12) {
                        // A correction does not register its Message-ID, so the id keeps pointing
                        // at the first record of the series.
                        if (msg.getRequest() != 3) {
                            header = StringUtil.getTrimmedSubstring(header, 12);
                            mailheader.addraw(header, msg.getFqid());
                        }
                    } else if (header.startsWith("in-reply-to:") && header.length() > 13) {
                        foundthread = true;
                        try {
                            header = StringUtil.getTrimmedSubstring(header, 13);
                        } catch (StringIndexOutOfBoundsException e) {
                            Debug.logError(e, "Invalid email header line: " + header);
                            throw e;
                        }
                        switch (headreq) {
                            case 11:
                            case 12:
                            case 13: {
                                if (header.isEmpty()) {
                                    break;
                                }
                                long vid = mailheader.findraw(header);
                                if (vid >= 0) {
                                    msg.addMeta(new grammar(-1, (short) -1, (short) 5, vid, (short) -1, respid));
                                    Debug.mailheader.println("  adding reply-to TYPE_RECV_EMAIL for In-Reply-To header ", header, " in reply to FQID ", vid);
                                } else {
                                    Debug.mailheader.println("  unable to find an entry that had Message-ID ", header);
                                }
                                break;
                            }
                            default:
                        }
                    }
                }
            }
            ///============================
            // end email header processing
            ///============================

            msg.setFlag(8);
            // PUBALG_PUB projects skip link processing here; update_publishje runs it when a
            // record is published.
            if (pi.getpublishalg() != PUBALG_PUB) {
                List<pagenamehistory> c = msg.getwikilinks(0);
                List<pagenamehistory> al = msg.getnameop();

                this.pn.process_entry(msg, c, al, nje, msg.getFqid());
            }

            List<grammar> v = msg.getAppList();
            if (v != null) {
                Iterator<grammar> it2 = v.iterator();
                meta_entry me;

                while (it2.hasNext()) {
                    grammar go = it2.next();
                    // A source of -1 stands for this entry.
                    if (go.getSourceFqid() == -1) {
                        go.setSourceFqid(msg.getFqid());
                    }
                    me = new meta_entry(go, msg.getMsgDateRaw());

                    // The grammar mask collects the verbs this entry carries.
                    msg.setGrammarMask(me.getVerb());

                    switch (me.getVerb()) {
                        // Label changes point at the heads of both series; add_node or remove_node
                        // runs after the switch.
                        case 1:
                        case 4:
                            me.setSourceFqid(findOriginal(me.getSourceFqid()));
                            me.setDOFqid(findOriginal(me.getDOFqid()));
                            break;

                        case 3:
                            Debug.logError(new IllegalArgumentException("CORRECTS verb type"), "Ignoring unexpected correction grammar from " + msg);
                            break;

                        // A verb 5 grammar whose source is another entry is left unrecorded here.
                        case 5:
                            if (me.getSourceFqid() != msg.getFqid()) {
                                break;
                            }
                            // falls through
                        default:
                            me.setSourceFqid(findOriginal(me.getSourceFqid()));
                            // A reference to a record that does not exist is logged with repair
                            // instructions and rethrown, which stops indexing of this entry.
                            try {
                                me.setDOFqid(findOriginal(me.getDOFqid()));
                            } catch (EntryOutOfRangeException e) {
                                Debug.logSevere(e, "Encountered a reference from " + me.getSourceFqid() + " to the non-existent entry " + me.getDOFqid());
                                logIgnoreBadGrammarsInstructions();
                                throw e;
                            }
                            addMetaToJE(me.getDOFqid(), me, true);
                            break;

                        // Verb 14 is processed only when this entry is its source. The kind is in
                        // the high 16 bits of misc and the state in bit 0, and a missing target
                        // defaults to this entry.
                        case 14: {
                            int mmisc = (me.getMisc()) >> 16;

                            boolean fstate = (me.getMisc() & 0x0001) != 0;

                            long sfqid = me.getSourceFqid();
                            if (sfqid == -1 || sfqid == msg.getFqid()) {
                                if (mmisc == 1) {
                                    me.setSourceFqid(findOriginal(me.getSourceFqid()));
                                }
                                if (me.getDOFqid() == -1) {
                                    me.setDOFqid(msg.getFqid());
                                }
                                // Publishing first unhides a hidden target, then passes misc on,
                                // whose bit 0 chooses publish or unpublish.
                                if (mmisc == 1) { // publish
                                    journal_entry fje = getJournalEntry(me.getDOFqid());
                                    if (fje.isHidden()) {
                                        process_hidden(msg, fje, false);
                                    }
                                    update_publishje(me.getDOFqid(), me.getMisc());
                                } else if (mmisc == 2) { // lock
                                    journal_entry oje = getJournalEntry(this.findOriginal(me.getDOFqid()));
                                    if (fstate) {
                                        oje.flags |= 8;
                                    } else {
                                        oje.flags &= ~8;
                                    }
                                    oje.markDirty();
                                } else if (mmisc == 3) { // hide
                                    journal_entry fje = getJournalEntry(me.getDOFqid());
                                    process_hidden(msg, fje, fstate);
                                }
                                // Such changes alter records other than this one, so update must
                                // rewrite every entry record.
                                flush_updateje = true;
                                addMetaToJE(this.findOriginal(me.getDOFqid()), me, false);
                            }
                            break;
                        }
                    }

                    // Label changes are applied after the switch; a correction carrying one logs a
                    // warning but is still processed.
                    if (me.getVerb() == 1) {
                        if (msg.getRequest() == 3) {
                            Debug.logWarning(Debug.journal, new IllegalArgumentException("CORRECTS entry type"), "CATEGORIZE verb " + me + " used with " + msg);
                        }
                        short pid = (short) entry.projid(me.getDOFqid());
                        projinfo p = projects.get(pid);
                        int rid = entry.recid(me.getDOFqid());
                        add_node(pi, msg, me, p.journal_ptrs.get(rid));
                    } else if (me.getVerb() == 4) {
                        if (msg.getRequest() == 3) {
                            Debug.logWarning(Debug.journal, new IllegalArgumentException("CORRECTS entry type"), "DECATEGORIZE verb " + me + " used with " + msg);
                        }
                        short pid = (short) entry.projid(me.getDOFqid());
                        projinfo p = projects.get(pid);
                        int rid = entry.recid(me.getDOFqid());
                        remove_node(p, me, msg.getMsgDateRaw(), p.journal_ptrs.get(rid));
                    }
                }
            }
            // Item labels are credited to the head of this entry's series.
            long fqid = findOriginal(msg.getFqid());
            
            g.setSourceFqid(fqid);
            g.setVerb((short) 1);
            
            int itid, j, val, sz = msg.getNumItemIds(), curitem = 0;

            for (item itm : msg.getItemElements())
             {
                // Finds the highest item id whose item number is the current position; an item
                // with no id is skipped.
                for (j = sz - 1; j >= 0 && msg.getItemNumberFromId(j) != curitem; j--) {
                }

                if (j >= 0) {
                    g.setDOItemId((short) j);
                    
                    Integer inval;
                    for (Iterator<Integer> iter = itm.getLabelIds().iterator(); iter.hasNext(); ) {
                        if ((inval = iter.next()) == null) {
                            continue;
                        }
                        val = inval.intValue();
                        g.setMisc(val);
                        // The target is the metaid record, so for requests 1 and 3 labels land on
                        // the referenced record and otherwise on this one.
                        g.setDOFqid(entry.fqid(msg.getProjectId(), metaid));
                        add_node(pi, msg, g, jrecat);
                    }
                }

                curitem++;
            }

            // For a correction, recategorizations of the corrected record are replayed for items
            // that still exist in the new version.
            if (msg.getRequest() == 3) {
                journal_entry je = pi.journal_ptrs.get(msg.getRefId());
                Iterator<meta_entry> recats = je.getRecatElements();
                if (recats != null) {
                    meta_entry me;
                    while (recats.hasNext()) {
                        me = recats.next();
                        itid = me.getDOItemId();
                        if (msg.getItemNumberFromId(itid) == -1) {
                            continue;
                        }
                        switch (me.getVerb()) {
                            case 1:
                                add_node(pi, msg, me, null);
                                break;
                            case 4:
                                remove_node(pi, me, msg.getMsgDateRaw(), null);
                                break;
                        }
                    }
                }
            }
            // A correction copies its grammar mask onto the corrected record.
            nje.grammarmask = msg.getGrammarMask();

            if (msg.getRequest() == 3) {
                journal_entry nje1 = pi.journal_ptrs.get(msg.getRefId());
                nje1.grammarmask = nje.grammarmask;
            }

            //========================================================= 
            // ENTRYTYPE TRACKER-- so new entrytypes can be rapidly derived
            //=========================================================
            Integer eido;
            // Entry type names get ids in sequence, each new one appended to the entry type file;
            // this record is added to the block of every type it has.
            Collection<String> c = ConfigurationManager.getIndexEntryTypes().getIndexEntryTypeNames(msg.getClassifyEntryData());
            for (String str : c) {
                if ((eido = entrytype_lookup.get(str)) == null) {
                    saveentrytype(str, entryTypeId);
                    entrytype_lookup.put(str, eido = entryTypeId);
                    entryTypeId++;
                }

                ar = new ArrayList<>();
                ar.add(nje.fqid);
                meta_etyp.write(eido.intValue(), 1, meta_etyp.computeBlockSize(), ar, true);
            }
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    public long getFqidWithMessageId(String messageId) {
        try {
            // Message-IDs are stored lower-cased, so the lookup ignores case. An I/O error is
            // logged and gives -1.
            return mailheader.findraw(messageId.toLowerCase());
        } catch (IOException e) {
            Debug.logError(e, "Unexpected exception looking up entry with Message-Id " + messageId);
            return -1;
        }
    }

    private void process_hidden(entry msg, journal_entry fje, boolean fstate) throws EntryOutOfRangeException, IOException {
        journal_entry hje = getJournalEntry(this.findOriginal(fje.fqid));
        projinfo pi = projects.get(entry.projid(fje.fqid));

        // Unhiding clears bit 0x10. If the record is later than the head's current correction (any
        // record, when there is none), every correction and the head point to it.
        if (!fstate) {
            fje.flags &= ~0x10;

            if (hje.referencesIn != null && hje.referencesIn[3] != null) {
                journal_entry tje;
                int messid, i, arsz;
                ArrayList<meta_entry> ar = hje.referencesIn[3];
                arsz = ar.size();

                // the unhidden entry becomes the current correction if it is newer
                if (hje.correction < entry.recid(fje.fqid)) {
                    messid = entry.recid(fje.fqid);
                    for (i = 0; i < arsz; i++) {
                        tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                        tje.correction = messid;
                        tje.markDirty();
                    }

                    if (hje.fqid != fje.fqid) {
                        hje.correction = messid;
                        hje.markDirty();
                    }
                }

            }
            pn.perturb_hidden(msg, fje);

        } else {
            // Hiding unpublishes a published record first, then sets bit 0x10.
            if (fje.isPublished()) {
                update_publishje(fje.fqid, 0);
            }
            // if the hidden entry is the current correction, reassign the
            // correction to the newest correction that is not hidden
            fje.flags |= 0x10;
            fje.markDirty();
            if (hje.referencesIn != null && hje.referencesIn[3] != null) {
                journal_entry tje;
                int messid = -1;
                ArrayList<meta_entry> ar = hje.referencesIn[3];
                int arsz = ar.size() - 1;
                // Only hiding the current correction moves it. With more than one correction, the
                // newest visible one other than the last listed becomes current, or -1 when none
                // is visible.
                if (entry.recid(fje.fqid) == getJournalEntry(this.findOriginal(fje.fqid)).correction) {
                    if (arsz != 0) {
                        for (int i = arsz - 1; i >= 0; i--) {
                            tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                            if (!tje.isHidden()) {
                                messid = entry.recid(tje.fqid);
                                break;
                            }

                        }
                        hje.correction = messid;
                        hje.markDirty();
                        for (int i = 0; i < arsz + 1; i++) {
                            tje = pi.journal_ptrs.get(entry.recid(ar.get(i).getSourceFqid()));
                            tje.correction = messid;
                            tje.markDirty();
                        }
                    } else {
                        hje.correction = LAST_MSG;
                        hje.markDirty();
                    }
                }

            }
            pn.perturb_hidden(msg, fje);
        }
    }

    /**
     * Find the head of a correction series.
     * 
     * @param fqid ID for a journal entry
     * @return the ID of the original entry of the correction series
     * @throws EntryOutOfRangeException 
     */
    public long findOriginal(long fqid) throws EntryOutOfRangeException {
        // Splits the fqid, resolves the head's record in the same project and packs it again.
        short pj = (short) entry.projid(fqid);
        int rec = entry.recid(fqid);
        return entry.fqid(pj, findOriginal(pj, rec));
    }

    /**
     * Find the head of a correction series.
     */
    public int findOriginal(short proj_id, int recid) throws EntryOutOfRangeException {
        // An unknown record raises EntryOutOfRangeException naming the project's last valid
        // record.
        projinfo pi = projects.get(proj_id);
        journal_entry je;

        try {
            je = pi.journal_ptrs.get(recid);
        } catch (IndexOutOfBoundsException e) {
            throw new EntryOutOfRangeException(recid, pi.journal_ptrs.size() - 1);
        }

        // ultimate correction
        int ithink;
        // A record with a correction answers through that correction: its refId, or the correction
        // record itself when its request is 0. With head 5 corrected by 8, both 5 and 8 resolve to
        // 5.
        if (je.correction != LAST_MSG) {
            je = pi.journal_ptrs.get(je.correction);
            if (je.request == 0) {
                ithink = entry.recid(je.fqid);
            } else {
                ithink = je.refId;
            }
        } else if (je.request == 3) {
            ithink = je.refId;
        } else {
            ithink = recid;
        }
        return ithink;
    }

    public String getMID(long fqid, int userId) throws EntryOutOfRangeException, IOException {
        entry msg;
        TsiDbEntryInfo entryInfo;
        String messageId;

        msg = entry.getEntry(fqid, 1);
        msg.setParam(null, null);
        entryInfo = new TsiDbEntryInfo(msg, fqid);
        messageId = entryInfo.getEmailHeaders().getHeader("Message-ID");
        // A missing Message-ID is generated by saveChanges on an empty MimeMessage, which sets
        // that header.
        if (messageId == null) {
            MimeMessage mm = new MimeMessage((Session) null);
            String astr[];

            try {
                mm.saveChanges();
                astr = mm.getHeader("Message-ID");
            } catch (MessagingException e) {
                throw new IOException(e);
            }
            messageId = astr[0];

            servio ns;
            ns = new servio();
            // Journals the new id as admin record 18 (fqid, id), the record load's case 18 reads
            // back, then adds it to the trie and flushes the trie.
            ns.writeshort((short) 18);
            ns.writelong(fqid);
            ns.writestringUTF8(messageId);
            ns.writestringUTF8("\n");
            tsiDb.appendAdmin((short) userId, new Date(), ns);
            ns.close();
            this.mailheader.addraw(messageId.toLowerCase(), fqid);
            this.flushmailheader();
        }
        return messageId;
    }

    /**
     * Applies the recategorizations recorded for an entry (or, for a correction,
     * for the corrected entry) to the labels of its items.
     */
    void applyRecats(entry msg) throws IOException {
        // A negative message id means the entry has not been appended yet, so nothing is applied.
        if (msg.getMessageId() < 0) {
            return;
        }
        meta_entry me;
        // A correction reads the recategorizations held on the record it corrects.
        int mid = (msg.getRequest() == 3) ? msg.getRefId() : msg.getMessageId();
        projinfo pi = projects.get(msg.getProjectId());
        journal_entry je = pi.journal_ptrs.get(mid);
        Iterator<meta_entry> it = je.getRecatElements();

        if (it == null) {
            return;
        }

        while (it.hasNext()) {
            me = it.next();
            switch (me.getVerb()) {
                case 1:
                    msg.addCat(me.getDOItemId(), me.getMisc());
                    break;
                case 4:
                    msg.remCat(me.getDOItemId(), me.getMisc());
                    break;
            }
        }
        // Verb 1 added and verb 4 removed a label on the item; the items' label sets are rebuilt
        // afterwards.
        msg.updateCategoriesInItems();
    }

    /**
     * Times the code 19 write with the journal-properties meter.
     */
    public void JournalWriteAttributes(servio sb) {
        long meter = Meter.atomDataJournalPropsWrite.start();
        try {
            this.JournalWriteAttributes_(sb);
        } finally {
            Meter.atomDataJournalPropsWrite.end(meter);
        }
    }

    private void JournalWriteAttributes_(servio sb) {
        // Record code 19: a short giving the attribute byte count plus padding, the padding, then
        // the attributes, which load's case 19 reads back.
        sb.writeshort((short) 19);
        servio nsb = new servio();
        servio.writeAttributes(nsb, this.attributes);
        byte[] b = nsb.getData();
        sb.writeshort((short) (b.length + servio.szpad()));
        sb.writepad();
        sb.write(b);
        nsb.close();
    }

    /**
     * Replays the sub-records of an admin record after its padding until code -1. Codes: 1
     * project, 2 label, 17 excise, 16 password, 18 Message-ID, 19 journal attributes. Any other
     * code carries a short length and is skipped. Every handled sub-record except -1 sets dbDirty.
     */
    void load(BufferedRandomAccessFile f, entry msg) throws IOException {
        int sw, ival, catid, projid, i;
        short sval;
        long fqid;
        String str, name;
        ref_node rn;
        projinfo pi;
        boolean isCreating;

        f.skipBytes(servio.szpad());
        Vector<Long> eraselist = null;
        while (true) {
            sw = servio.readshort(f);
            // A run of excise sub-records is processed as soon as a different code follows,
            // including the final -1.
            if (sw != 17) {
                if (eraselist != null) {
                    try {
                        // Sorted by ascending creation and flushed from the end, so the newest
                        // entry is excised first.
                        this.sortFqidsChronologicallyByEntryCreationDate(eraselist);
                        for (i = eraselist.size() - 1; i >= 0; i--) {
                            this.flushEntry(msg, eraselist.get(i).longValue());
                        }
                    } catch (EntryOutOfRangeException e) {
                    }
                    eraselist = null;
                }
            }
            switch (sw) {
                case -1:
                    f.skipBytes(servio.szpad());
                    return;
                case 1: {
                    isCreating = false;
                    sval = servio.readshort(f);
                    ival = servio.readint(f);
                    name = f.readLineUTF8();

                    pi = null;
                    // A project id past the end creates projects until the id exists, each one
                    // named by this record.
                    while (sval >= this.projects.size()) {
                        isCreating = true;
                        pi = this.addNewProject(name);
                    }
                    if (pi == null) {
                        pi = projects.get(sval);
                    }

                    long oldflags = pi.flags;

                    pi.flags = ival;

                    if (isCreating) {
                        pi.createdBy = msg.getUserId();
                        pi.creationDate = msg.getMsgDate().getTime();
                    }
                    // Same publish-everything rule as setProjectInfo when draft publishing
                    // appears.
                    if (pi.getpublishalg() != 0 && (oldflags & 0x38L) == 0L) {
                        setpjpublished(pi, sval, 1);
                    }
                    synchronized (pi.attributes) {
                        servio.readAttributes(pi.attributes, f);
                    }
                    break;
                }
                case 2: {
                    catid = servio.readint(f);
                    projid = catid >> 16;
                    pi = projects.get(projid);
                    ival = servio.readint(f);
                    name = f.readLineUTF8();

                    // An unknown label is created in the project given by the id's high 16 bits; a
                    // known one just takes the new flags. The attributes are replaced either way.
                    if ((rn = findRefNode(1, catid)) == null) {
                        rn = new ref_node(name, msg.getMsgDate(), msg.getUserId(), ival, -1);
                        rn.add(this, pi, (short) projid);
                    } else {
                        rn.flags = ival;
                    }

                    rn.attributes = servio.readAttributes(new Hashtable<String, String>(), f);
                    break;
                }
                case 17: {
                    if (eraselist == null) {
                        eraselist = new Vector<Long>();
                    }
                    // The line is an entry name in the project-plus-record form, turned into an
                    // fqid.
                    eraselist.add(Long.valueOf(entry.getEntryId(f.readLineUTF8())));
                    break;
                }
                case 16:
                    tsiDb.Passwd.add(f, msg);
                    break;
                case 18: {
                    fqid = servio.readlong(f);
                    str = f.readLineUTF8();
                    if (mailheader != null) {
                        mailheader.addraw(str.toLowerCase(), fqid);
                    }
                    break;
                }   
                case 19: {
                    sval = servio.readshort(f);
                    f.skipBytes(servio.szpad());
                    attributes = servio.readAttributes(attributes, f);
                    break;
                }   
                default: {
                    sval = servio.readshort(f);
                    f.skipBytes(sval);
                    break;
                }
            }
            dbDirty = true;
        }
    }

    /*
     * Takes a project id and encodes it in a "unique way"
     */
    String pagename_getpjstr(short pjid) {
        // The bytes of the short written by servio become a String in the platform default
        // charset.
        String retstr;
        servio sb = new servio();

        sb.writeshort(pjid);
        retstr = new String(sb.getData());
        sb.close();
        return retstr;
    }

    /*
     * Encodes the project id and the lower-cased page name as a trie lookup key
     */
    public String cvtpagename2triename(short pjid, String pagename)
    {
        // The page name is lower-cased, so the key ignores case.
        servio sb = new servio();
        sb.writeshort(pjid);
        sb.writestringUTF8(pagename.toLowerCase());
        String lookupstr = new String(sb.getData());
        sb.close();
        return lookupstr;
    }

    /*
     * get the current valid messid
     */
    public long getCurrentPublishedId(long pfqid) throws EntryOutOfRangeException {
        // Publishing projects: the head's published record, or -1 when none is published. Other
        // projects: the head's latest correction, or the head itself.
        long fqid = findOriginal(pfqid);
        journal_entry je;
        long retval = -1;

        je = getJournalEntry(fqid);

        short projid = (short) entry.projid(fqid);

        if (this.isDraftPublishEnabled(projid)) {
            if (je.published != LAST_MSG) {
                retval = entry.fqid(projid, je.published);
            }
        } else if (je.correction != LAST_MSG) {
            retval = entry.fqid(projid, je.correction);
        } else {
            retval = fqid;
        }
        return retval;
    }

    /**
     * Returns the current unpublished draft, or -1 if there is none.
     */
    public long getCurrentDraftId(long pfqid) throws EntryOutOfRangeException {
        // Only projects with draft publishing have drafts. The candidate is the latest correction,
        // or the uncorrected head, and it is rejected when published or hidden; every other case
        // gives -1.
        long fqid = findOriginal(pfqid);
        journal_entry je;
        long retval = -1;

        je = getJournalEntry(fqid);

        short projid = (short) entry.projid(fqid);

        if (this.isDraftPublishEnabled(projid)) {
            if (je.correction != LAST_MSG) {
                retval = entry.fqid(projid, je.correction);
                je = this.getJournalEntry(retval);
                if (je.isPublished()) {
                    retval = -1;
                }

                if (je.isHidden()) {
                    retval = -1;
                }

            } // no need to worry about correction
            else {
                if (!je.isPublished()) {
                    retval = fqid;
                }

                if (je.isHidden()) {
                    retval = -1;
                }
            }
        }
        return retval;
    }

    /**
     * Tests only the exact record's published flag, not its series.
     */
    public boolean isDraft(long fqid) {
        journal_entry je = getJournalEntry(fqid);
        return !je.isPublished();
    }

    public boolean isPublished(long fqid) {
        journal_entry je = getJournalEntry(fqid);
        return je.isPublished();
    }

    /**
     * Returns the status of an entry/correction as a combination of {@link Status} bitmasks.
     */
    public int getStatus(long fqid) {
        // Hidden or visible; a visible record is a draft when its project publishes and it is
        // unpublished, and published otherwise. Locking is read from the series head, and current
        // or historic from getEntry.
        int ret = 0;
        projinfo pi = this.projects.get(entry.projid(fqid));
        journal_entry je = pi.journal_ptrs.get(entry.recid(fqid));
        boolean isPublishSupported = pi.getpublishalg() != 0;
        if (je.isHidden()) {
            ret |= Status.HIDDEN.getBitmask();
        } else {
            ret |= Status.VISIBLE.getBitmask();
            if (isPublishSupported && !je.isPublished()) {
                ret |= Status.DRAFT.getBitmask();
            } else {
                ret |= Status.PUBLISHED.getBitmask();
            }
        }

        // A corrected record reaches its head through its latest correction's refId, and a
        // correction through its own refId.
        if (je.correction != LAST_MSG) {
            int pjid = entry.projid(fqid);
            je = this.getJournalEntry(entry.fqid(pjid, je.correction));
            je = this.getJournalEntry(entry.fqid(pjid, je.refId));
        } else if (je.request == 3) {
            int pjid = entry.projid(fqid);
            je = this.getJournalEntry(entry.fqid(pjid, je.refId));
        }
        if ((je.flags & 8) != 0) {
            ret |= Status.LOCKED.getBitmask();
        } else {
            ret |= Status.UNLOCKED.getBitmask();
        }

        // An EntryOutOfRangeException here leaves the result without CURRENT or HISTORIC.
        try {
            entry ent = entry.getEntry(fqid, 0);
            if (ent.isCurrentDraft() || ent.isCurrentPublished()) {
                ret |= Status.CURRENT.getBitmask();
            } else {
                ret |= Status.HISTORIC.getBitmask();
            }
        } catch (EntryOutOfRangeException ex) {
            // not supposed to happen
        }
        return ret;
    }

    /**
     * Both branches return global_je after converting dt to global indexes; projids, when given,
     * are also added to hs.
     */
    ArrayList<journal_entry> scanPageNameSetup(short[] projids, daterange dt, HashSet<Short> hs) {
        ArrayList<journal_entry> src_jes = null;
        if (projids != null) {
            for (int i = 0; i < projids.length; i++) {
                hs.add(projids[i]);
            }
            src_jes = global_je;
            this.cvtDate2JournalInd(dt);
        } else {
            src_jes = global_je;
            this.cvtDate2JournalInd(dt);
        }
        return src_jes;
    }

    /**
     * Creates a new project with the given name, and returns the new object. The
     *  ID of the new project is based on the current length of the list of projects.
     */
    private final synchronized projinfo addNewProject(String name) {
        int nextId = this.projects.size();
        projinfo pi = new projinfo(nextId, name);
        this.projects.add(pi);
        return pi;
    }

    /**
     * Opening the file read-write creates it empty when missing.
     */
    private void initCustomEntryTypesFile() throws IOException {
        BufferedRandomAccessFile fd = getCustomEntryTypesFileReadWrite();
        if (fd != null) {
            fd.close();
        }
    }

    /**
     * Reads name and id pairs until end of file. entryTypeId ends one past the last id read, so
     * new types continue the sequence; a partial final record also ends the loop without being
     * kept.
     */
    private void loadentrytypes() throws IOException {
        String str;
        int numVal;
        try (BufferedRandomAccessFile fd = this.getCustomEntryTypesFileReadOnly()) {
            while (true) {
                str = fd.readUTF();
                numVal = fd.readInt();
                this.entrytype_lookup.put(str, numVal);
                this.entryTypeId = numVal + 1;
            }
        } catch (EOFException e) {
            // normal exit at end of file
        }
    }

    /**
     * Appends one pair at the end of the file.
     */
    private void saveentrytype(String name, int id) throws IOException {
        try (BufferedRandomAccessFile fd = getCustomEntryTypesFileReadWrite()) {
            fd.seek(fd.length());
            fd.writeUTF(name);
            fd.writeInt(id);
        }
    }

    private final BufferedRandomAccessFile getCustomEntryTypesFileReadWrite() throws IOException {
        return new BufferedRandomAccessFile(this.typefname, "rw");
    }

    private final BufferedRandomAccessFile getCustomEntryTypesFileReadOnly() throws IOException {
        return new BufferedRandomAccessFile(this.typefname, "r");
    }

    /**
     * In-memory, date-ordered list of every label addition, persisted in meta_ca block 1. Normally
     * only the part after lastFlushSize is appended; an insertion before the flushed part forces a
     * full rewrite at the next flush.
     */
    private final class GlobalCategoryAdditions {
        private ArrayList<meta_entry> additions;
        private int lastFlushSize;    

        /**
         * Set by applyForCorrection when the insertion lands inside the flushed part.
         */
        private boolean lastAddRequiresFullFlush = false;
        
        private GlobalCategoryAdditions() {
            this.additions = new ArrayList<>();
            this.lastFlushSize = 0;
        }

        final synchronized void load(idx_me meta_ca) throws IOException {
            meta_ca.read(1, this.additions);
            this.lastFlushSize = this.additions.size();
        }

        /**
         * Writes only when the list grew since the last flush; a full rewrite passes append false.
         * The block size comes from meta_me.
         */
        final synchronized void flush(idx_me meta_ca, idx_me meta_me) throws IOException {
            int sz = this.additions.size();
            if (sz > this.lastFlushSize) {
                List<meta_entry> requiresFlushing;
             
                if (this.lastAddRequiresFullFlush){
                    requiresFlushing = this.additions;
                } else{
                    requiresFlushing = this.additions.subList(this.lastFlushSize, sz);
                }
                meta_ca.write(1, requiresFlushing.size(), meta_me.computeBlockSize(), requiresFlushing, !this.lastAddRequiresFullFlush);
                this.lastFlushSize = sz;
                this.lastAddRequiresFullFlush = false;
            }
        }

        final synchronized void apply(meta_entry me) {
            this.additions.add(me);
        }

        /**
         * For use in processing a correct request 
         * @param je the corrected entry
         * @param me the addition dated at the correction
         * @param nme the addition dated at the corrected entry
         */
        final synchronized void applyForCorrection(journal_entry je, meta_entry me, meta_entry nme) {
            // searchind in direction 1 gives the insertion point for the corrected entry's date,
            // and -1 only for an empty list, where the correction-dated addition is appended
            // instead. With dates 10, 20, 30 and a corrected entry at 15, the insert goes at 1,
            // and lastFlushSize 3 forces a full rewrite.
            int idx;
            if ((idx = searchind(this.additions, je.msgDateRaw, 1)) == LAST_MSG) {
                this.additions.add(me);
            } else {
                this.additions.add(idx, nme);

                // an insertion before the flushed part requires rewriting the whole list
                if (this.lastFlushSize > idx) {
                    this.lastAddRequiresFullFlush = true;
                    this.lastFlushSize = idx;
                }              
            }
        }

        /**
         * Returns the live list, which stripHash walks directly.
         */
        final synchronized List<meta_entry> get() {
            return this.additions;
        }
    }

    /**
     * Keep a simple postdate ordered list
     */
    private final class GlobalCategoryRemovals {

        /**
         * There is no insertion path here, so flush only ever appends the tail to block 4.
         */
        private ArrayList<meta_entry> removals;
        private int lastFlushSize;    

        private GlobalCategoryRemovals() {
            this.removals = new ArrayList<>();
            this.lastFlushSize = 0;
        }

        final synchronized void load(idx_me meta_ca) throws IOException {
            meta_ca.read(4, this.removals);
            this.lastFlushSize = this.removals.size();
        }

        /**
         * Appends the entries added since the last flush, if any.
         */
        final synchronized void flush(idx_me meta_ca, idx_me meta_me) throws IOException {
            int sz = this.removals.size();
            if (sz > this.lastFlushSize) {
                List<meta_entry> requiresFlushing = this.removals.subList(this.lastFlushSize, sz);
                meta_ca.write(4, requiresFlushing.size(), meta_me.computeBlockSize(), requiresFlushing, true);
                this.lastFlushSize = this.removals.size();
            }
        }

        final synchronized void apply(meta_entry me) {
            this.removals.add(me);
        }

        final synchronized List<meta_entry> get() {
            return this.removals;
        }
    } 

    /**
     * Retrieving label names by request is useful for multiple operations.
     */
    private final class CatCollectionQuery {

        /**
         * Query settings fixed at construction; the qualifier flags are derived from fqLevel and
         * the type.
         */
        private final int projId;
        private final String proj;
        private final String dbType;
        private final boolean typeQualify;
        private final boolean projQualify;
        private final boolean isTopic;
        private final ActiveStatusFilter statusFilter;

        /**
         * Encapsulates a category name and its fully qualified name.
         */
        final class FqCat {

            /**
             * catName is the bare name; fqCatName is type-qualified for non-topic labels.
             */
            private final String catName;
            private final String fqCatName;

            private FqCat(String catName, String fqCatName) {
                this.catName = catName;
                this.fqCatName = fqCatName;
            }
            
            /**
             * Checks the active status of the label name against the filter.
             */
            public final boolean matchesActiveStatus() {
                return CatCollectionQuery.this.matchesActiveStatus(this.fqCatName);
            }

            /**
             * Returns the name, type-qualified and project-qualified as requested.
             */
            public final String getPublishedName() {
                // fqCatName already holds the type prefix, so type qualification means choosing
                // it; the project prefix is added on top.
                String baseName;
                if (typeQualify) {
                    baseName = this.fqCatName;
                } else {
                    baseName = this.catName;
                }
                if (projQualify) {
                    return ":" + proj + ":" + baseName;
                } else {
                    return baseName;
                }
            }

        }

        private CatCollectionQuery(int projId, String proj, String dbType, int fqLevel, ActiveStatusFilter statusFilter) {
            this.projId = projId;
            this.proj = proj;
            this.dbType = dbType;
            this.isTopic = LabelType.TOPIC.getName().equals(dbType);
            this.typeQualify = shouldTypeQualify(fqLevel, this.isTopic);
            this.projQualify = shouldProjectQualify(fqLevel);
            this.statusFilter = statusFilter;
        }

        /**
         * Looks the label up by its type-qualified name; a name that resolves to no node fails the
         * filter.
         */
        public final boolean matchesActiveStatus(String fqCatName) {
            ref_node rn = findRefNode(TYPE_CATEGORY, findIndex(TYPE_CATEGORY, this.projId, fqCatName));
            if (rn == null) {
                return false;
            } else {
                return this.statusFilter.matchesActiveStatus(rn.isActive());
            }
        }

        public final FqCat fullyQualify(String catName) {
            return new FqCat(catName, this.getFqCatName(catName));
        }

        /**
         * Topic names stay as they are; other types get dbType and a colon in front.
         */
        private final String getFqCatName(String catName) {
            if (this.isTopic) {
                return catName;
            } else {
                return this.dbType + ":" + catName;
            }
        }

    }

}
