/*
 * Declares the Meter instances for journal writes, journal reads, metadata updates, queries and
 * result sorting as shared static fields. Each meter is built from a group name, a meter name and
 * a description. Code elsewhere references the fields directly. The nested MBeans provider adds
 * every meter declared here to a JmxRegistry when registerJmxBeans is called, so the meters are
 * created at class initialization but exposed only after registration.
 */
package tsi;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.meter.Meter;

/**
 * The collection of {@link Meter}s that are added to the MBeanServer by the
 * {@link MBeans object}.
 */
public final class TsiDbMeters {

    /**
     * Five group names, passed as the first constructor argument; meters in one group share the
     * constant.
     */
    private static final String GROUP_NAME_META_UPDATE = "metaUpdate";
    private static final String GROUP_NAME_QUERY = "query";
    private static final String GROUP_NAME_TSIDB_WRITE = "tsiDbWrite";
    private static final String GROUP_NAME_TSIDB_READ = "tsiDbRead";
    private static final String GROUP_NAME_RESULTS_SORT = "resultsSort";

    /**
     * The metaUpdate group has one meter per kind of low-level metadata change. Being static
     * final, each one is created once and shared by all callers and by every MBeans instance.
     */
    public static final Meter metaUpdateAppendRecordAdmin = new Meter(GROUP_NAME_META_UPDATE, "appendRecordAdmin", "Low-level meta updates for tsiDb.appendAdmin");
    public static final Meter metaUpdateAppendRecordEntryAll = new Meter(GROUP_NAME_META_UPDATE, "appendRecordEntryAll", "Low-level meta updates for tsiDb.postRecord: flush full table");
    public static final Meter metaUpdateAppendRecordEntryOne = new Meter(GROUP_NAME_META_UPDATE, "appendRecordEntryOne", "Low-level meta updates for tsiDb.postRecord: write one journal entry");
    public static final Meter metaUpdateAppendRecordFlushMailHeaders = new Meter(GROUP_NAME_META_UPDATE, "appendRecordFlushMailHeaders", "Low-level meta update flushing mail headers");
    public static final Meter metaUpdateAddSymbol = new Meter(GROUP_NAME_META_UPDATE, "addSymbol", "Low-level meta updates for adding symbols (new tag names, etc.)");
    public static final Meter metaUpdateAddOrModifyProject = new Meter(GROUP_NAME_META_UPDATE, "addOrModifyProject", "Low-level meta updates for creating a new space or modifying an existing space's settings");
    public static final Meter metaUpdateFulltext = new Meter(GROUP_NAME_META_UPDATE, "fulltext", "Low-level meta updates for building native fulltext indices");
    public static final Meter metaUpdateSortSymbols = new Meter(GROUP_NAME_META_UPDATE, "sortSymbols", "Low-level meta updates for sorting the symbols (tag names) within a space");
    public static final Meter metaUpdateFlushDirtyJournalEntries = new Meter(GROUP_NAME_META_UPDATE, "flushDirtyJournalEntries", "Flush 'dirty' journal entries (includes metadata and references)");
    public static final Meter metaUpdateFlushTagChanges = new Meter(GROUP_NAME_META_UPDATE, "flushTagChanges", "Flush tag change");

    /**
     * Journal writes are split into admin records and entry records, each with its own meter.
     */
    public static final Meter tsiDbAppendRecordAdmin = new Meter(GROUP_NAME_TSIDB_WRITE, "appendRecordAdmin", "Low-level journal writing/index updating for admin operations (ADM)");
    public static final Meter tsiDbAppendRecordEntry = new Meter(GROUP_NAME_TSIDB_WRITE, "appendRecordEntry", "Low-level journal writing/index updating for adding records (MSG)");

    /**
     * A single meter covers every low-level journal record read.
     */
    public static final Meter tsiDbReadRecord = new Meter(GROUP_NAME_TSIDB_READ, "readRecord", "Low-level journal record read");

    /**
     * Setup meters for the three chronological query kinds (plain, updated, active threads),
     * paired with the NextFqid meters below for the same kinds.
     */
    public static final Meter queryMainChronSetup = new Meter(GROUP_NAME_QUERY, "mainChronSetup", "Setting up a rchron/chron query");
    public static final Meter queryMainChronUpdatedSetup = new Meter(GROUP_NAME_QUERY, "mainChronUpdatedSetup", "Setting up a rchron/chron updated query");
    public static final Meter queryMainChronThreadsSetup = new Meter(GROUP_NAME_QUERY, "mainChronThreadsSetup", "Setting up a rchron/chron active threads query");

    /**
     * Time spent finding the next FQID for each of the three kinds, through the space+date
     * mapping.
     */
    public static final Meter queryMainChronNextFqid = new Meter(GROUP_NAME_QUERY, "mainChronNextFqid", "Finding next FQID for rchron/chron via space+date mapping for space or global index table");
    public static final Meter queryMainChronUpdateNextFqid = new Meter(GROUP_NAME_QUERY, "mainChronUpdateNextFqid", "Finding next FQID for rchron/chron updated via space+date mapping for space or global index table");
    public static final Meter queryMainChronThreadsNextFqid = new Meter(GROUP_NAME_QUERY, "mainChronThreadsNextFqid", "Finding next FQID for rchron/chron active threads via space+date mapping for space or global index table");
    /**
     * Used only by active threads queries, to pick the newest or oldest comment of a thread within
     * the requested date range.
     */
    public static final Meter queryMainChronThreadsCurrentCommentFqid = new Meter(GROUP_NAME_QUERY, "mainChronThreadsCurrentCommentFqid", "Identifying the current (newest or oldest in the requested date range) comment in a thread for an active threads query");

    /**
     * Meters for queries that drive the result set, kept apart from the search-term meters below
     * even where the kind matches, as with fulltext.
     */
    public static final Meter queryMainMeta = new Meter(GROUP_NAME_QUERY, "mainMeta", "meta_request queries");
    public static final Meter queryMainLabels = new Meter(GROUP_NAME_QUERY, "mainLabels", "Labeled entries queries");
    public static final Meter queryMainLabelsChanged = new Meter(GROUP_NAME_QUERY, "mainLabelsChanged", "Labels changed queries (added/removed)");
    public static final Meter queryMainFulltext = new Meter(GROUP_NAME_QUERY, "mainFulltext", "Native fulltext search as the main query");

    /**
     * Meters for evaluating individual search terms rather than whole queries.
     */
    public static final Meter querySearchMeta = new Meter(GROUP_NAME_QUERY, "searchMeta", "meta_request searches (for x() and a() search terms)");
    public static final Meter querySearchFulltext = new Meter(GROUP_NAME_QUERY, "searchFulltext", "Native fulltext search (for c() search terms)");
    public static final Meter querySearchLabel = new Meter(GROUP_NAME_QUERY, "searchLabel", "Label searches (for label search terms)");

    /**
     * One meter per sort direction over entry dates.
     */
    public static final Meter resultsSortChron = new Meter(GROUP_NAME_RESULTS_SORT, "chron", "Chronological sorting by entry date");
    public static final Meter resultsSortRchron = new Meter(GROUP_NAME_RESULTS_SORT, "rchron", "Reverse chronological sorting by entry date");

    /** Provides the MBeans for the I/O Meter in this class. */
    public static final class MBeans extends JmxBeanProvider {
        public MBeans(Configuration config) {
            super(config);
        }

        @Override
        public final void registerJmxBeans(JmxRegistry registry) {
            // Write and read meters of the journal itself.
            tsiDbAppendRecordAdmin.add(registry);
            tsiDbAppendRecordEntry.add(registry);

            tsiDbReadRecord.add(registry);

            // All ten metaUpdate meters.
            metaUpdateAppendRecordAdmin.add(registry);
            metaUpdateAppendRecordEntryAll.add(registry);
            metaUpdateAppendRecordEntryOne.add(registry);
            metaUpdateAppendRecordFlushMailHeaders.add(registry);
            metaUpdateAddSymbol.add(registry);
            metaUpdateAddOrModifyProject.add(registry);
            metaUpdateFulltext.add(registry);
            metaUpdateSortSymbols.add(registry);
            metaUpdateFlushDirtyJournalEntries.add(registry);
            metaUpdateFlushTagChanges.add(registry);

            // Chronological query meters: three setup meters, three NextFqid meters and the thread
            // comment meter.
            queryMainChronSetup.add(registry);
            queryMainChronUpdatedSetup.add(registry);
            queryMainChronThreadsSetup.add(registry);
            queryMainChronNextFqid.add(registry);
            queryMainChronUpdateNextFqid.add(registry);
            queryMainChronThreadsNextFqid.add(registry);
            queryMainChronThreadsCurrentCommentFqid.add(registry);

            // Main query and search term meters, registered separately although they share the
            // query group.
            queryMainMeta.add(registry);
            queryMainFulltext.add(registry);
            queryMainLabels.add(registry);
            queryMainLabelsChanged.add(registry);

            querySearchMeta.add(registry);
            querySearchFulltext.add(registry);
            querySearchLabel.add(registry);

            // Both sort meters, the last ones registered.
            resultsSortChron.add(registry);
            resultsSortRchron.add(registry);
        }
    }

}
