/*
 * Declares static Meter instances that measure low-level journal writes and reads, metadata
 * updates, query setup and next-FQID steps, searches and result sorting, each tagged with one of
 * five group names and a description. The nested MBeans provider registers every one of these
 * meters with a JmxRegistry. Registration works from an explicit list, so a new meter field also
 * needs a matching add call in registerJmxBeans to be registered.
 */
package tsi;

import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.meter.Meter;

public final class TsiDbMeters
{
	/**
	 * Group names passed as the first constructor argument; meters sharing a name form one group,
	 * for example all ten meta update meters use "metaUpdate".
	 */
	private interface GroupNames
	{
		String GROUP_NAME_META_UPDATE = "metaUpdate";

		String GROUP_NAME_QUERY = "query";

		String GROUP_NAME_TSIDB_WRITE = "tsiDbWrite";

		String GROUP_NAME_TSIDB_READ = "tsiDbRead";

		String GROUP_NAME_RESULTS_SORT = "resultsSort";
	}

	/**
	 * The metaUpdate group covers metadata writes, from appending admin and entry records through
	 * symbols, spaces and fulltext indices to flushing dirty journal entries and tag changes.
	 */
	public static final Meter metaUpdateAppendRecordAdmin = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "appendRecordAdmin",
			"Low-level meta updates for tsiDb.appendAdmin");
	public static final Meter metaUpdateAppendRecordEntryAll = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "appendRecordEntryAll",
			"Low-level meta updates for tsiDb.postRecord: flush full table");
	public static final Meter metaUpdateAppendRecordEntryOne = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "appendRecordEntryOne",
			"Low-level meta updates for tsiDb.postRecord: write one journal entry");
	public static final Meter metaUpdateAppendRecordFlushMailHeaders = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "appendRecordFlushMailHeaders",
			"Low-level meta update flushing mail headers");
	public static final Meter metaUpdateAddSymbol = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "addSymbol",
			"Low-level meta updates for adding symbols (new tag names, etc.)");
	public static final Meter metaUpdateAddOrModifyProject = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "addOrModifyProject",
			"Low-level meta updates for creating a new space or modifying an existing space's settings");
	public static final Meter metaUpdateFulltext = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "fulltext",
			"Low-level meta updates for building native fulltext indices");
	public static final Meter metaUpdateSortSymbols = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "sortSymbols",
			"Low-level meta updates for sorting the symbols (tag names) within a space");
	public static final Meter metaUpdateFlushDirtyJournalEntries = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "flushDirtyJournalEntries","Flush 'dirty' journal entries (includes metadata and references)");
	public static final Meter metaUpdateFlushTagChanges = new Meter(GroupNames.GROUP_NAME_META_UPDATE, "flushTagChanges","Flush tag change");

	/**
	 * The tsiDbWrite group splits record appends into admin (ADM) and entry (MSG) meters, while
	 * tsiDbRead has the single record-read meter.
	 */
	public static final Meter tsiDbAppendRecordAdmin = new Meter(GroupNames.GROUP_NAME_TSIDB_WRITE, "appendRecordAdmin",
			"Low-level journal writing/index updating for admin operations (ADM)");
	public static final Meter tsiDbAppendRecordEntry = new Meter(GroupNames.GROUP_NAME_TSIDB_WRITE, "appendRecordEntry",
			"Low-level journal writing/index updating for adding records (MSG)");

	public static final Meter tsiDbReadRecord = new Meter(GroupNames.GROUP_NAME_TSIDB_READ, "readRecord", "Low-level journal record read");

	/**
	 * Chron query meters come in three variants (plain, updated, active threads), each with one
	 * meter for setup and one for finding the next FQID, plus one for choosing the current comment
	 * within a thread.
	 */
	public static final Meter queryMainChronSetup = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronSetup", "Setting up a rchron/chron query");
	public static final Meter queryMainChronUpdatedSetup = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronUpdatedSetup", "Setting up a rchron/chron updated query");
	public static final Meter queryMainChronThreadsSetup = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronThreadsSetup", "Setting up a rchron/chron active threads query");
	public static final Meter queryMainChronNextFqid = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronNextFqid", 
			"Finding next FQID for rchron/chron via space+date mapping for space or global index table");
	public static final Meter queryMainChronUpdateNextFqid = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronUpdateNextFqid", 
			"Finding next FQID for rchron/chron updated via space+date mapping for space or global index table");
	public static final Meter queryMainChronThreadsNextFqid = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronThreadsNextFqid", 
			"Finding next FQID for rchron/chron active threads via space+date mapping for space or global index table");
	public static final Meter queryMainChronThreadsCurrentCommentFqid = new Meter(GroupNames.GROUP_NAME_QUERY, "mainChronThreadsCurrentCommentFqid", 
			"Identifying the current (newest or oldest in the requested date range) comment in a thread for an active threads query");

	/**
	 * Main-query meters cover meta, label, label-change and fulltext queries run as the main
	 * query; the search meters below cover the same kinds of lookup when used as search terms (x()
	 * and a(), c(), labels).
	 */
	public static final Meter queryMainMeta = new Meter(GroupNames.GROUP_NAME_QUERY, "mainMeta", "meta_request queries");
	public static final Meter queryMainLabels = new Meter(GroupNames.GROUP_NAME_QUERY, "mainLabels", "Labeled entries queries");
	public static final Meter queryMainLabelsChanged = new Meter(GroupNames.GROUP_NAME_QUERY, "mainLabelsChanged", "Labels changed queries (added/removed)");
	public static final Meter queryMainFulltext = new Meter(GroupNames.GROUP_NAME_QUERY, "mainFulltext", "Native fulltext search as the main query");

	public static final Meter querySearchMeta = new Meter(GroupNames.GROUP_NAME_QUERY, "searchMeta", "meta_request searches (for x() and a() search terms)");
	public static final Meter querySearchFulltext = new Meter(GroupNames.GROUP_NAME_QUERY, "searchFulltext", "Native fulltext search (for c() search terms)");
	public static final Meter querySearchLabel = new Meter(GroupNames.GROUP_NAME_QUERY, "searchLabel", "Label searches (for label search terms)");

	/**
	 * One sort meter per date order, chronological and reverse chronological.
	 */
	public static final Meter resultsSortChron = new Meter(GroupNames.GROUP_NAME_RESULTS_SORT, "chron", "Chronological sorting by entry date");
	public static final Meter resultsSortRchron = new Meter(GroupNames.GROUP_NAME_RESULTS_SORT, "rchron", "Reverse chronological sorting by entry date");
	
	/**
	 * Registers all 29 meters declared above; the order here differs from declaration order, with
	 * the write and read meters first.
	 */
	public static final class MBeans extends JmxBeanProvider
	{
		@Override
		public final void registerJmxBeans(JmxRegistry registry) {
			tsiDbAppendRecordAdmin.add(registry);
			tsiDbAppendRecordEntry.add(registry);
			tsiDbReadRecord.add(registry);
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
			queryMainChronSetup.add(registry);
			queryMainChronUpdatedSetup.add(registry);
			queryMainChronThreadsSetup.add(registry);
			queryMainChronNextFqid.add(registry);
			queryMainChronUpdateNextFqid.add(registry);
			queryMainChronThreadsNextFqid.add(registry);
			queryMainChronThreadsCurrentCommentFqid.add(registry);
			queryMainMeta.add(registry);
			queryMainFulltext.add(registry);
			queryMainLabels.add(registry);
			queryMainLabelsChanged.add(registry);
			querySearchMeta.add(registry);
			querySearchFulltext.add(registry);
			querySearchLabel.add(registry);
			resultsSortChron.add(registry);
			resultsSortRchron.add(registry);
		}
	}
}
