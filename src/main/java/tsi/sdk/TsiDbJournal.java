/*
 * Implements the journal for the tsiDb store: it loads single entries and version-exact entries
 * with read-permission checks, builds entry, label and status iterators through one shared
 * TsiDbEntryIterators, and answers page-name queries. Page-name queries read raw pagenamehistory
 * records from tsiDb.Meta.pn and pass them through rewriteNameHistoryEntries. That step moves each
 * record onto a version the user may see and merges or drops redundant operations. The records
 * then become XRefNameOp operations or TsiDbPageName objects, which are filtered by visibility and
 * wrapped by the inherited iterator wrappers. Entry loading goes through a private getEntryImpl or
 * getExactEntryImpl, where a small EntryImplProvider strategy picks the Entry_ factory. Requests
 * are cast to JournalRequest_, and where draft preview must be forced a copy is changed, so the
 * caller's request stays as it was.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.CollectionPageNameIterator;
import com.bralatix.sdk.iter.ConvertingEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.CalendarActivity_;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.StandardIteratorWrapperOption;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReadEntryPermissionStatus;
import core.traction.sdk.view.EntryIteratorProjectActivity;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.fthits;
import tsi.item;
import tsi.journal.TsiDbEntryInfo;
import tsi.pagenamehistory;
import tsi.sdk.record.processor.TsiDbContentEntryRecordProcessor;
import tsi.tsiDb;
import tsi.view.XRefNameAdd;
import tsi.view.XRefNameOp;
import tsi.view.XRefNameRemove;
import tsi.view.XRefNameRename;

public final class TsiDbJournal extends AbstractJournalImpl<TsiDbJournalInfo>
{
	/**
	 * Read flags for Entry_.getEntry: the first is used by DefaultTsiDbEntryProviderById for
	 * normal lookups, the second by ExactTsiDbEntryProviderById for version-exact ones. The same
	 * literals 7 and 4 are written inline in getEntryImpl and getExactEntryImpl, so the two lookup
	 * paths only agree while these values match those literals.
	 */
	public static final int READ_FLAGS_getEntry = 7;
	public static final int READ_FLAGS_getExact = 4;
	public static final int READ_FLAGS_getEntryTest = 71;
	public static final int READ_FLAGS_getExactTest = 68;
	
	/**
	 * Adapts an id-like source into an Entry_ for entry iterators. Subclasses supply loadEntry and
	 * a debug label, and apply turns a failed load into null.
	 */
	public abstract static class AbstractTsiDbEntryProvider<T> implements Function<T,Entry_>
	{
		protected final TsiDbJournalInfo	journalInfo;
		protected final JournalRequest_		jreq;
		protected final int					readFlags;
		
		protected AbstractTsiDbEntryProvider(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int readFlags)
		{
			this.journalInfo = journalInfo;
			this.jreq = jreq;
			this.readFlags = readFlags;
		}
		
		/**
		 * An EntryOutOfRangeException becomes an info log and a null result, so a missing entry
		 * yields null for that element instead of an exception. Other exceptions pass through
		 * unchanged.
		 */
		@Override
		public final Entry_ apply(T source)
		{
			try
			{
				return loadEntry(source);
			}
			catch(EntryOutOfRangeException ex)
			{
				Debug.logInfo(Debug.sdk, ex, "Failed to load " + getTargetDebugString(source));
				return null;
			}
		}
		
		protected abstract Entry_ loadEntry(T source) throws EntryOutOfRangeException;
		
		protected abstract String getTargetDebugString(T source);
		
		/**
		 * Reads the raw entry for the id's fqid with this provider's read flags and request; the
		 * subclasses hand the result to an Entry_ factory.
		 */
		protected entry msg(TractionId id) throws EntryOutOfRangeException
		{
			return Entry_.getEntry(id.getFqid(), readFlags, jreq);
		}
	}
	
	private static abstract class AbstractTsiDbEntryProviderById extends AbstractTsiDbEntryProvider<TractionId>
	{
		protected AbstractTsiDbEntryProviderById(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int readFlags)
		{
			super(journalInfo, jreq, readFlags);
		}
		
		/**
		 * Builds a plain Entry_ through forNormal and checks no read permission itself; in
		 * getEntriesImpl that check comes from the READ_PERMISSION_FILTER wrapper option.
		 */
		@Override
		protected Entry_ loadEntry(TractionId source) throws EntryOutOfRangeException
		{
			return Entry_.forNormal(journalInfo, source.getFqid(), msg(source), jreq);
		}
	}
	
	private static final class DefaultTsiDbEntryProviderById extends AbstractTsiDbEntryProviderById
	{
		private DefaultTsiDbEntryProviderById(TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
		{
			super(journalInfo, jreq, READ_FLAGS_getEntry);
		}
		
		@Override
		protected final String getTargetDebugString(TractionId entry)
		{
			return "entry " + entry;
		}
	}
	
	private static final class ExactTsiDbEntryProviderById extends AbstractTsiDbEntryProviderById
	{
		private ExactTsiDbEntryProviderById(TsiDbJournalInfo journalInfo, JournalRequest_ jreq)
		{
			super(journalInfo, jreq, READ_FLAGS_getExact);
		}
		
		@Override
		protected final String getTargetDebugString(TractionId entry)
		{
			return "exact entry " + entry;
		}
	}
	
	/**
	 * Last step of getEntryImpl and getExactEntryImpl: it receives the raw entry, which is already
	 * loaded and permission-checked, and chooses the Entry_ factory. Entry_::forNormal matches the
	 * signature directly, and each class below carries the one extra value that another factory
	 * needs.
	 */
	@FunctionalInterface
	private static interface EntryImplProvider
	{
		Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq);
	}
	
	/**
	 * Builds the entry together with the Reference through which it was reached.
	 */
	private static final class EntryImplWithReferenceResultProvider implements EntryImplProvider
	{
		private final Reference reference;
		
		private EntryImplWithReferenceResultProvider(Reference reference)
		{
			this.reference = reference;
		}
		
		@Override
		public final Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq)
		{
			return Entry_.forReference(journalInfo, fqid, msg, jreq, reference);
		}
	}
	
	/**
	 * Builds the entry together with the search hit that produced it.
	 */
	private static final class EntryImplWithSearchResultProvider implements EntryImplProvider
	{
		private final SearchResult<?> searchResult;
		
		private EntryImplWithSearchResultProvider(SearchResult<?> searchResult)
		{
			this.searchResult = searchResult;
		}
		
		@Override
		public final Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq)
		{
			return Entry_.forSearchResult(journalInfo, fqid, msg, jreq, searchResult);
		}
	}
	
	/**
	 * Builds the entry from a database query result map supplied by the caller of getEntry.
	 */
	private static final class EntryImplWithDatabaseQueryResult implements EntryImplProvider
	{
		private final Map<String, String> dbQueryResult;
		
		private EntryImplWithDatabaseQueryResult(Map<String, String> dbQueryResult)
		{
			this.dbQueryResult = dbQueryResult;
		}

		@Override
		public final Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq)
		{
			return Entry_.forDatabaseResult(journalInfo, fqid, msg, jreq, dbQueryResult);
		}
	}
	
	/**
	 * Keeps only TsiDbProject instances and casts them; any other Project implementation is
	 * dropped without an error.
	 */
	public static final Stream<TsiDbProject> trustedProjectsToTsiDbProjects(Stream<? extends Project> projs)
	{
		return projs
				.filter(TsiDbProject.class::isInstance)
				.map(TsiDbProject.class::cast);
	}
	
	/**
	 * Reverses the entry's complete edit history and works on reversed new copies of the name
	 * records, so the caller's list is left alone. It runs rewriteNameHistory2 and then reverses
	 * the result back into the caller's order.
	 */
	public final static List<pagenamehistory> rewriteNameHistory(long fqid, List<pagenamehistory> namehistory, JournalRequest_ jreq, boolean allowMyDrafts)
	{
		List<Long> edithistory = Entry_.getCompleteEntryHistory(fqid);
		Collections.reverse(edithistory);
		namehistory = deepcopy_and_reverse(namehistory);
		List<pagenamehistory> ret = rewriteNameHistory2(edithistory,namehistory,jreq,allowMyDrafts);
		Collections.reverse(ret);
		return(ret);
	}
	
	/**
	 * Works in two passes and changes the given records in place. First, each record's fqid is
	 * moved to the next version the user may see. Second, shouldKeep merges or drops operations
	 * that cancel out within one version. The result is a new list of the surviving records.
	 */
	public final static List<pagenamehistory> rewriteNameHistory2(List<Long> edithistory, List<pagenamehistory> namehistory, JournalRequest_ jreq, boolean allowMyDrafts)
	{
		int userid = jreq.getContext().getUser().getId();
		
		// rewrite entries, de-dupe as appropriate
		for(int i = 0, sz = namehistory.size() ; i < sz ; ++i)
		{
			pagenamehistory cur  = namehistory.get(i);
			long curfqid = cur.fqid;
			long newfqid = getNextPublishedOrVisibleDraftVersion(curfqid,edithistory,userid,allowMyDrafts);
			// Once a record has no visible version, it and every record after it are removed, and
			// the loop stops. Because of that break, the cached size sz is never read against the
			// shortened list.
			if(newfqid == -1)
			{
				while(i < namehistory.size())
				{
					namehistory.remove(i);
				}
				break;
			}
			else
			{
				cur.fqid = newfqid;
			}
		}
		// shouldKeep may set fqid to -1 on later records, and those are rejected when this loop
		// reaches them.
		List<pagenamehistory> ret = new java.util.ArrayList<pagenamehistory>();
		for(int i = 0, sz = namehistory.size() ; i < sz ; ++i)
		{
			pagenamehistory cur = namehistory.get(i);
			if(shouldKeep(cur,i,namehistory))
			{
				ret.add(cur);
			}
		}
		return(ret);
	}
	
	private final static StatusChangedIterator_ statusChangedIterator(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int entryType)
	{
		return(StatusChangedIterator_.createInstance(journalInfo,jreq,entryType));
	}
	
	/**
	 * Unchecked cast: a LabelsQuery that is not a LabelsQueryImpl throws ClassCastException here.
	 */
	private static final LabelsQueryImpl<TsiDbLabelName> labelsQueryImpl(LabelsQuery query)
	{
		return((LabelsQueryImpl)query);
	}
	
	/**
	 * Builds a new list of new pagenamehistory objects, one made from each input element, in
	 * reverse order; the in-place rewrites then touch these objects rather than the inputs.
	 */
	private final static List<pagenamehistory> deepcopy_and_reverse(List<pagenamehistory> history)
	{
		List<pagenamehistory> ret = new java.util.ArrayList<pagenamehistory>();
		for(int i = history.size() - 1 ; i >= 0 ; --i)
		{
			ret.add(new pagenamehistory(history.get(i)));
		}
		return(ret);
	}
	
	/**
	 * Walks history in list order and skips versions below fqid. It returns the first version that
	 * is published or, when allowMyDrafts is set, written by userid, and -1 when none qualifies. A
	 * version whose author cannot be read is skipped. Example: for fqid 20 and history [10, 20,
	 * 30], where 20 is another user's draft and 30 is published, the result is 30.
	 */
	private final static long getNextPublishedOrVisibleDraftVersion(long fqid, List<Long> history, int userid, boolean allowMyDrafts)
	{
		for(long curfqid : history)
		{
			if(curfqid < fqid)
			{
				// skip entries before name change
				continue;
			}
			int status = tsiDb.Meta.getStatus(curfqid);
			if(Status.PUBLISHED.isInStatus(status))
			{
				return(curfqid);
			}
			try
			{
				if(allowMyDrafts && tsiDb.Meta.getAuthor(curfqid) == userid)
				{
					return(curfqid);
				}
			}
			catch(EntryOutOfRangeException ex)
			{
				Debug.logInfo(Debug.sdk,ex,"Failed to load entry info for historical draft version " + curfqid);
				continue;
			}
		}
		return(-1L);
	}
	
	/**
	 * Compares cur with every later record on the same version and name id, marking later records
	 * with -1 so the caller drops them. Example: add "A" followed by a rename to "B" in one
	 * version keeps the add with name "B" and drops the rename. When several later records match,
	 * the last match decides ret. Remove records (2) are never merged this way.
	 */
	private final static boolean shouldKeep(pagenamehistory cur, int curIndex, List<pagenamehistory> history)
	{
		// Already absorbed by an earlier record, or set to -1 by the first pass.
		if(cur.fqid == -1) { return(false); }
		boolean ret = true;
		for(int i = curIndex + 1, sz = history.size() ; i < sz ; ++i)
		{
			pagenamehistory next = history.get(i);
			if(next.fqid == cur.fqid && next.targetNameId == cur.targetNameId)
			{
				// operations: 1 = add, 2 = remove, 4 = rename
				switch(cur.operation)
				{
				case 1:
					switch(next.operation)
					{
					case 1:
						// we're adding the same name multiple times in the same version
						next.fqid = -1;
						ret = true;
						break;
					// An add followed by a remove in the same version cancels out, so both records
					// are dropped.
					case 2:
						next.fqid = -1;
						ret = false;
						break;
					// An add followed by a rename keeps only the add, now carrying the final name.
					case 4:
						next.fqid = -1;
						cur.name = next.newname;
						ret = true;
						break;
					}
					break;
				case 4:
					switch(next.operation)
					{
					// A rename followed by an add of the same name id keeps the rename and drops
					// the add.
					case 1:
						next.fqid = -1;
						ret = true;
						break;
					// A rename followed by a remove drops the rename; the remove is not marked and
					// is judged when its own turn comes.
					case 2:
						ret = false;
						break;
					// Consecutive renames collapse into one that ends at the last new name.
					case 4:
						next.fqid = -1;
						cur.newname = next.newname;
						ret = true;
						break;
					}
					break;
				}
			}
		}
		return(ret);
	}
	
	/**
	 * Converts the records into operations, then wraps them; useCurrentName goes to both the
	 * conversion and the iterator.
	 */
	public final static PageNameOperationIterator pagenamehistory2opiter(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean useCurrentName)
	{
		return(new PageNameOperationIterator_(pagenamehistory2ops(journalInfo,history,jreq,useCurrentName),jreq,useCurrentName));
	}
	
	/**
	 * Turns name records into XRefNameOp objects, one per record the user may see. A record is
	 * skipped when its entry is hidden (unless the request includes hidden articles), when the
	 * entry fails the read-permission check, when the historic name is invisible, or when the
	 * naming entry cannot be loaded. A null history gives an empty list.
	 */
	public final static List<XRefNameOp> pagenamehistory2ops(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean useCurrentName)
	{
		if(history == null) { return(new java.util.ArrayList<XRefNameOp>(0)); }
		TractionSecurityManager_ security = jreq.ctx.security();
		// Each raw naming entry is cached per fqid, so several operations from one version load it
		// only once. A failed load skips just that record and is not cached, so a later record
		// with the same fqid tries again.
		Map<Long,entry> namingEntries = new HashMap<Long,entry>();
		List<XRefNameOp> ret = new java.util.ArrayList<XRefNameOp>(history.size());
		for(pagenamehistory cur : history)
		{
			if(entry.isHidden(cur.fqid) && !jreq.includeHiddenArticles()) { continue; }
			ReadEntryPermissionStatus perm = ReadEntryPermission.checkEntryVisibleToUser(cur.fqid, security, PermissionsTestModerationMode.PERMISSION);
			if(!perm.isAllowed()) { continue; }
			TsiDbPageName name = journalInfo.atoms().getHistoricName(cur.name,cur.targetNameId,jreq.getRequestModerationParameters());
			if(name.userCanSee(security))
			{
				Long key = cur.fqid;
				entry namingMsg = namingEntries.get(key);
				if(namingMsg == null)
				{
					try
					{
						namingMsg = entry.getEntry(cur.fqid,72,jreq);
					}
					catch(EntryOutOfRangeException ex)
					{
						Debug.logError(ex,"Failed to load entry " + cur.fqid + " for name " + name);
						continue;
					}
					namingEntries.put(key,namingMsg);
				}
				
				XRefNameOp op = null;
				switch(cur.operation)
				{
				case 4:
					op = new XRefNameRename(namingMsg,cur.fqid,name,
							journalInfo.atoms().getHistoricName(cur.newname,cur.targetNameId,jreq.getRequestModerationParameters()));
					break;
				case 1:
					// For adds, the name may be replaced by its current form when useCurrentName
					// is set and a current name exists.
					if(useCurrentName)
					{
						PageName current = name.getCurrent();
						if(current != null)
						{
							name = (TsiDbPageName)current;
						}
					}
					op = new XRefNameAdd(namingMsg,cur.fqid,name);
					break;
				case 2:
					op = new XRefNameRemove(namingMsg,cur.fqid,name);
					break;
				}
				assert op != null;
				// The operation time comes from the record's raw millisecond value.
				op.dt = new java.util.Date(cur.opDateRaw);
				ret.add(op);
			}
		}
		return(ret);
	}
	
	public final static PageNameIterator pagenamehistory2nameiter(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean requireCurrent, boolean requireAssigned, boolean requireUnassignedToHaveIncomingReferences)
	{
		return(new CollectionPageNameIterator(pagenamehistory2pagename(journalInfo,history,jreq,requireCurrent,requireAssigned,requireUnassignedToHaveIncomingReferences)));
	}
	
	/**
	 * Resolves each record to its historic TsiDbPageName, skips names the user cannot see, applies
	 * a status override where the fqid calls for one, and then filters by the three flags. A null
	 * history gives an empty list.
	 */
	public final static List<PageName> pagenamehistory2pagename(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean requireCurrent, boolean requireAssigned, boolean requireUnassignedToHaveIncomingReferences)
	{
		if(history == null) { return(new java.util.ArrayList<PageName>(0)); }
		TractionSecurityManager_ security = jreq.ctx.security();
		List<PageName> ret = new java.util.ArrayList<PageName>(history.size());
		for(pagenamehistory cur : history)
		{
			TsiDbPageName name = journalInfo.atoms().getHistoricName(cur.name,cur.targetNameId,jreq.getRequestModerationParameters());
			if(name.userCanSee(security))
			{
				// Negative fqids name no version: -2 forces the name's status to draft and -3 to
				// published, while other negative values leave it unchanged.
				if(cur.fqid < 0)
				{
					if(cur.fqid == -2L)
					{
						name.setStatusOverrides(Status.DRAFT.getBitmask());
					}
					else if(cur.fqid == -3L)
					{
						name.setStatusOverrides(Status.PUBLISHED.getBitmask());
					}
				}
				
				// A name is dropped in three cases. First, when assignment is required and it is
				// unassigned, or is a draft while its project is not previewed as drafts. Second,
				// when current names are required and it is historic. Third, when unassigned names
				// must have incoming references and none comes from a current draft or published
				// version.
				if( (requireAssigned && (!name.isAssigned() || (!jreq.isDraftPreviewMode(name.getProject(),null) && name.isDraft()))) ||
						(requireCurrent && name.isHistoric()) ||
						(requireUnassignedToHaveIncomingReferences && !name.isAssigned() &&
								!hasAnyIncomingReferencesFromCurrentVersions(journalInfo,jreq.ctx,name)) )
				{
					// filtered out
				}
				else
				{
					ret.add(name);
				}
			}
		}
		return(ret);
	}
	
	/**
	 * True as soon as one referring fqid is the current draft or the current published version of
	 * its entry; older versions do not count. An IOException is rethrown unchecked.
	 */
	private final static boolean hasAnyIncomingReferencesFromCurrentVersions(TsiDbJournalInfo journalInfo, Context_ ctx, TsiDbPageName name)
	{
		try
		{
			for(long fqid : tsiDb.Meta.pn.getReferencedFqids((short)name.pid(), name.getName()))
			{
				TsiDbTractionId exact = journalInfo.atoms().getEntryId(fqid);
				if(exact.equals(exact.getCurrentDraftId(ctx)) || exact.equals(exact.getCurrentPublishedId(ctx)))
				{
					return(true);
				}
			}
			return(false);
		}
		catch(IOException ex)
		{
			throw new TractionRuntimeException(ex);
		}
	}
	
	/**
	 * Builds the project id filter for name scans, with -1 marking the global scope. Example:
	 * projects {3, 5} with global scope give [3, 5, -1]. An all-projects request gives [-1] only
	 * when it is not single-project and includes the global scope. Null comes back when there are
	 * no projects and no global scope, and in the remaining all-projects cases.
	 */
	private final static short[] requestedProjectIDs(CJournalRequest jrequest)
	{
		short[] projids = null;
		Set<? extends Project> projs = jrequest.getProjects();
		if(!jrequest.includesAllProjects())
		{
			if(!projs.isEmpty())
			{
				int len = projs.size();
				if(jrequest.getIncludeGlobalScope())
				{
					++len;
				}
				projids = new short[len];
				int i = 0;
				for(Project project : projs)
				{
					projids[i++] = (short)project.getId();
				}
				if(jrequest.getIncludeGlobalScope())
				{
					projids[len - 1] = -1;
				}
			}
			else if(jrequest.getIncludeGlobalScope())
			{
				projids = new short[] {-1};
			}
		}
		else if(!jrequest.isSingleProject() && jrequest.getIncludeGlobalScope())
		{
			projids = new short[] {-1};
		}
		return(projids);
	}
	
	/**
	 * The entry iterator factory is built once here and reused by every iterator method.
	 */
	public TsiDbJournal(TsiDbJournalInfo journalInfo)
	{
		super(journalInfo);
		entryIterators = DefaultTsiDbEntryIterators.createInstance(journalInfo);
	}
	
	/**
	 * Validates the id, then loads the entry through the normal path with the given database query
	 * result attached; the timer covers the whole load.
	 */
	@Override
	public final Entry getEntry(TractionId entryId, CJournalRequest jrequest, Map<String,String> dbQueryResult) throws AuthenticationException, JournalException
	{
		checkValidTractionIdX(entryId,jrequest,"entry");
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		try(Resource runningTimer = Stats.getEntry.getTimer().start())
		{
			return getEntryImpl(entryId,jreq,new EntryImplWithDatabaseQueryResult(dbQueryResult));
		}
	}
	
	/**
	 * Labels with status CURRENT give entries that carry the labels now; any other status gives
	 * entries whose labels changed.
	 */
	@Override
	public final EntryIterator getEntries(LabelsQuery query, CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		if(query.getLabelStatus() == Label.Status.CURRENT)
		{
			try(Resource runningTimer = Stats.getLabeledEntries.getTimer().start())
			{
				return entryIterators.createLabeledEntryIterator(jreq,labelsQueryImpl(query));
			}
		}
		else
		{
			try(Resource runningTimer = Stats.getLabelChangedEntries.getTimer().start())
			{
				return entryIterators.createLabelsChangedEntryIterator(jreq,labelsQueryImpl(query));
			}
		}
	}
	
	/**
	 * The usage iterator is built for the query, and the inherited wrapper applies the options;
	 * the timer covers only building the iterator.
	 */
	@Override
	public final LabelUsageIterator getLabelUsage(LabelsQuery query, CJournalRequest jrequest, Set<UsageQueryOption> options)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		try(Resource runningTimer = Stats.getLabelUsage.getTimer().start())
		{
			LabelUsageIterator iter = TsiDbLabelActivityIterators.createLabelUsageIterator(journalInfo, jreq, labelsQueryImpl(query), options);
			return wrapLabelUsageIterator(iter, jreq, options);
		}
	}
	
	@Override
	public final EntryIterator getUpdated(CJournalRequest jrequest)
	{
		try(Resource runningTimer = Stats.getUpdated.getTimer().start())
		{
			return entryIterators.createUpdatedEntryIterator((JournalRequest_)jrequest);
		}
	}
	
	@Override
	public final EntryIterator getActiveThreads(CJournalRequest jrequest)
	{
		try(Resource runningTimer = Stats.getActiveThreads.getTimer().start())
		{
			return entryIterators.createActiveThreadsEntryIterator((JournalRequest_)jrequest);
		}
	}
	
	@Override
	public final ProjectUsageIterator getProjectUsage(CJournalRequest jrequest, Set<UsageQueryOption> options)
	{
		// TODO implement this
		throw new NotQuiteImplementedException();
	}
	
	/**
	 * Only INCLUDE_ZERO_ACTIVITY is read from options; other options have no effect here.
	 */
	@Override
	public final LabelActivityIterator getLabelActivity(LabelsQuery query, CJournalRequest jrequest, Set<UsageQueryOption> options)
	{
		try(Resource runningTimer = Stats.getLabelActivity.getTimer().start())
		{
			return TsiDbLabelActivityIterators.createLabelActivityIterator(journalInfo, (JournalRequest_)jrequest, labelsQueryImpl(query), options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY));
		}
	}

	/**
	 * Draft preview is forced on a copy of the request, so name history includes draft versions
	 * without changing the caller's request. The history is then rewritten with the user's own
	 * drafts allowed. An IOException is logged and gives null, not an empty iterator.
	 */
	@Override
	public final PageNameOperationIterator getPageNameHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException
	{
		try
		{
			JournalRequest_ jreq = (JournalRequest_)jrequest;
			if(!jreq.isDraftPreviewMode())
			{
				JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
				jreqcopy.setDraftPreviewMode(true);
				jreq = jreqcopy;
			}
			TractionSecurityManager_ security = jreq.ctx.security();
			// Throws if the user may not see the name, before any history is read.
			security.checkSeeNameX(pagename);
			String name = pagename.getName();
			Project p = pagename.getProject();
			// -1 stands for a name without a project, the same marker requestedProjectIDs uses for
			// the global scope.
			int projid = p != null ? p.getId() : -1;
			List<pagenamehistory> retops = new java.util.ArrayList<pagenamehistory>();
			tsiDb.Meta.pn.getPageNameHistory((short)projid,name,7,retops);
			retops = rewriteNameHistoryEntries(retops,new short[] {(short)projid},jreq,true);
			return pagenamehistory2opiter(journalInfo, retops, jreq, false);
		} catch (IOException ex) {
			Debug.logError(ex, "Failed to retrieve name history for " +pagename);
			return(null);
		}
	}
	
	/**
	 * Same flow as getPageNameHistory, but the history is read by the name's id and limited to the
	 * request's default date range. An IOException gives null.
	 */
	@Override
	public final PageNameOperationIterator getPageNameIdHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		if(!jreq.isDraftPreviewMode())
		{
			JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
			jreq = jreqcopy;
		}
		TractionSecurityManager_ security = jreq.ctx.security();
		security.checkSeeNameX(pagename);
		long id = pagename.getId();
		List<pagenamehistory> retops = new java.util.ArrayList<pagenamehistory>();
		try
		{
			tsiDb.Meta.pn.getPageNameIdHistory(id,daterange.createDefaultInstance(jreq),7,retops);
			Project project = pagename.getProject();
			short projid = (short)(project != null ? project.getId() : -1);
			retops = rewriteNameHistoryEntries(retops,new short[] {projid},jreq,true);
		} catch (IOException ex) {
			Debug.logError(ex, "Failed to retrieve name ID history for " +pagename);
			return(null);
		}
		return pagenamehistory2opiter(journalInfo, retops, jreq, false);
	}
	
	/**
	 * If the scan throws, retv stays null and pagenamehistory2ops turns it into an empty list. The
	 * cast succeeds only if wrapPageNameOperationIterator returns an AddPageNameIterator.
	 */
	@Override
	public final AddPageNameIterator getAddedPageOperations(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance(jreq), 1, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv,projids,jreq,false);
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getAddedPageOperations query");
		}
		
		return((AddPageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq));
	}
	
	/**
	 * Same as getAddedPageOperations with the rename scan code; the cast needs a
	 * RenamePageNameIterator back from the wrapper.
	 */
	@Override
	public final RenamePageNameIterator getRenamedPageOperations(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance(jreq), 4, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv,projids,jreq,false);
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getRenamedPageOperations query");
		}
		
		return((RenamePageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq));
	}
	
	/**
	 * Same as getAddedPageOperations with the remove scan code; the cast needs a
	 * RemovePageNameIterator back from the wrapper.
	 */
	@Override
	public final RemovePageNameIterator getRemovedPageOperations(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance(jreq), 2, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv,projids,jreq,false);
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getRemovedPageOperations query");
		}
		
		return((RemovePageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq));
	}
	
	/**
	 * Same flow over all operation kinds. Own drafts are not allowed in the rewrite, and adds are
	 * shown under their current names.
	 */
	@Override
	public final PageNameOperationIterator getAllPageOperations(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance(jreq), 7, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv,projids,jreq,false);
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getAllPageOperations query");
		}

		return wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq);
	}
	
	/**
	 * Unlike the operation queries, the records are not rewritten. Historic and unassigned names
	 * are kept, except unassigned names that no current version refers to. A failed scan gives an
	 * empty iterator.
	 */
	@Override
	public final PageNameIterator getAllPageNames(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 56, jreq.getRequestModerationParameters());
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getAllPageNames query");
		}

		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, false, false, true), jreq);
	}
	
	/**
	 * Keeps only current, assigned names; drafts remain only when their project is previewed as
	 * drafts.
	 */
	@Override
	public final PageNameIterator getAssignedPageNames(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 8, jreq.getRequestModerationParameters());
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getAssignedPageNames query");
		}

		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, true, true, false), jreq);
	}
	
	/**
	 * Uses the same filter flags as getAllPageNames, over a different scan.
	 */
	@Override
	public final PageNameIterator getUnassignedPageNames(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 16, jreq.getRequestModerationParameters());
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getUnassignedPageNames query");
		}

		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, false, false, true), jreq);
	}
	
	/**
	 * Applies all three filters, so only current, assigned names remain.
	 */
	@Override
	public final PageNameIterator getOrphanedPageNames(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try
		{
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 32, jreq.getRequestModerationParameters());
		} catch (IOException ex) {
			Debug.logError(ex, "There was an unexpected error fulfilling this getOrphanedPageNames query");
		}
		
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, true, true, true), jreq);
	}
	
	/**
	 * The search string is split into full-text tokens, and the hits go through the normal name
	 * filtering. A failure is logged with the search and project ids and gives an empty iterator.
	 */
	@Override
	public final PageNameIterator findPageNames(CJournalRequest jrequest, String search, int maxResults, boolean requireCurrent, boolean requireAssigned)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		short[] projids = requestedProjectIDs(jrequest);
		
		List<String> words = NativeFulltextSearchUtil.getTokensForContentMatchingFunction(search,false);
		
		try
		{
			retv = fthits.searchPageNames(projids,words,maxResults);
		}
		catch( IOException ex )
		{
			Debug.logError(ex, "There was an unexpected error fulfilling this findPageNames query"
				+ " (search=" +search+ "; project IDs: " +java.util.Arrays.toString(projids)+ ")");
		}
		
		return(wrapPageNameIterator(pagenamehistory2nameiter(journalInfo,retv,jreq,requireCurrent,requireAssigned,true),jreq));
	}
	
	/**
	 * Referring versions are reduced to deduplicated original ids and loaded through getEntries.
	 * An IOException gives null.
	 */
	@Override
	public final EntryIterator getReferencesToPageName(PageName name, CJournalRequest jrequest)
	{
		try
		{
			return getEntries(getPageNameReferencedIds((PageName_)name),jrequest);
		}
		catch(IOException ex)
		{
			Debug.logError(ex,"There was an unexpected error fulfilling this getReferencesToPageName query for " + name);
			return(null);
		}
	}
	
	@Override
	public final Iterator<CalendarCount> getCalendarActivity(CJournalRequest jrequest,String forType)
	{
		return CalendarActivity_.count(jrequest, forType);
	}
	
	/**
	 * Counts distinct entries per bucket of labels, with sorting turned off on a copied request.
	 * Example: a bucket {a, b} where a matches entries {1, 2} and b matches {2, 3} counts 3. The
	 * array keeps the bucket order.
	 */
	@Override
	public final int[] getMergedLabelUsage(JournalRequest_ jreq, List<Collection<LabelName>> forLabels)
	{
		int[] ret = new int[forLabels.size()];
		jreq = (JournalRequest_)jreq.copy();
		jreq.setSortOrder(CJournalRequest.SORT_NONE);
		TsiDbLabeledRequest.Builder builder = TsiDbLabeledRequest.createBuilder(journalInfo,jreq);
		int i = 0;
		for(Collection<LabelName> labelBucket : forLabels)
		{
			Set<Long> results = new HashSet<Long>();
			for(LabelName labelName : labelBucket)
			{
				TsiDbLabeledRequest req = builder.create(jreq.ctx,(TsiDbLabelName)labelName);
				results.addAll(req.getRawResults());
			}
			ret[i++] = results.size();
		}
		return(ret);
	}
	
	/**
	 * Each public lookup overload only chooses the EntryImplProvider and then shares the private
	 * getEntryImpl.
	 */
	@Override
	protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq) throws AuthenticationException, JournalException
	{
		return getEntryImpl(id,jreq,Entry_::forNormal);
	}
	
	@Override
	protected Entry getEntryImpl(TractionId id, JournalRequest_ jreq, Reference reference) throws AuthenticationException, JournalException
	{
		return getEntryImpl(id,jreq,new EntryImplWithReferenceResultProvider(reference));
	}
	
	@Override
	protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult) throws AuthenticationException, JournalException
	{
		return getEntryImpl(id,jreq,new EntryImplWithSearchResultProvider(searchResult));
	}
	
	/**
	 * Each exact-version overload only chooses the EntryImplProvider and then shares the private
	 * getExactEntryImpl.
	 */
	@Override
	protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq) throws AuthenticationException, JournalException
	{
		return getExactEntryImpl(id,jreq,Entry_::forNormal);
	}
	
	@Override
	protected Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq, Reference reference) throws AuthenticationException, JournalException
	{
		return getExactEntryImpl(id,jreq,new EntryImplWithReferenceResultProvider(reference));
	}
	
	@Override
	protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult) throws AuthenticationException, JournalException
	{
		return getExactEntryImpl(id,jreq,new EntryImplWithSearchResultProvider(searchResult));
	}
	
	/**
	 * Loads the given ids lazily through a provider, normal or exact as asked, that yields null
	 * for ids out of range. The standard wrappers then filter, sort and page the result.
	 */
	@Override
	protected final EntryIterator getEntriesImpl(SequencedSet<TractionId> ids, JournalRequest_ jreq, boolean exact)
	{
		Function<TractionId,Entry_> creator;
		if(exact)
		{
			creator = new ExactTsiDbEntryProviderById(journalInfo,jreq);
		}
		else
		{
			creator = new DefaultTsiDbEntryProviderById(journalInfo,jreq);
		}
		return wrapEntryIterator(new CollectionEntryIterator(new TractionId2EntryIterable<>(ids,creator),100),jreq,SPECIFIC_ENTRY_ITERATOR_WRAP_OPTIONS);
	}
	
	/**
	 * Wrapper options for iterators over explicit ids. Unlike getStatusChangedImpl, these add the
	 * read-permission filter and leave out the meta filter.
	 */
	private final static Set<StandardIteratorWrapperOption> SPECIFIC_ENTRY_ITERATOR_WRAP_OPTIONS = ImmutableSet.of(
		StandardIteratorWrapperOption.SEARCH_FILTER,
		StandardIteratorWrapperOption.APPLY_SORT_ORDER,
		StandardIteratorWrapperOption.READ_PERMISSION_FILTER,
		StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
		StandardIteratorWrapperOption.SKIP_TO_START_OFFSET
		);

	/**
	 * All entries come straight from the shared iterator factory, with no extra wrapping here.
	 */
	@Override
	protected final EntryIterator getEntriesImpl(CJournalRequest jrequest)
	{
		return entryIterators.createEntryIterator((JournalRequest_)jrequest);
	}

	/**
	 * Maps each add operation back to the entry that made it, through pageNameOp2entry; the timer
	 * covers only building the iterator.
	 */
	@Override
	public final EntryIterator getAddedPages(CJournalRequest jrequest)
	{
		try(Resource runningTimer = Stats.getAddedPages.getTimer().start())
		{
			return(getEntriesFromPageNameOperations(jrequest,getAddedPageOperations(jrequest)));
		}
	}

	/**
	 * Maps each rename operation back to its entry, as getAddedPages does for adds.
	 */
	@Override
	public final EntryIterator getRenamedPages(CJournalRequest jrequest)
	{
		try(Resource runningTimer = Stats.getRenamedPages.getTimer().start())
		{
			return(getEntriesFromPageNameOperations(jrequest,getRenamedPageOperations(jrequest)));
		}
	}

	/**
	 * Maps each orphaned name to the entry it points to, through pageName2entry.
	 */
	@Override
	public final EntryIterator getOrphanedPages(CJournalRequest jrequest)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		try(Resource runningTimer = Stats.getOrphanedPages.getTimer().start())
		{
			return wrapEntryIterator(ConvertingEntryIterator.getInstance(getOrphanedPageNames(jrequest),pageName2entry(jreq)),jreq);
		}
	}
	
	public final TsiDbEntryIterators entryIterators()
	{
		return entryIterators;
	}
	
	/**
	 * Created once in the constructor and shared by every method that produces entry iterators.
	 */
	private final TsiDbEntryIterators entryIterators;
	
	@Override
	protected final ProjectActivity getProjectActivity(JournalRequest_ jrequest, int max, int offset)
	{
		return new EntryIteratorProjectActivity(jrequest,max,offset);
	}

	@Override
	public final Class<TsiDbLabelName> getLabelNameType()
	{
		return TsiDbLabelName.class;
	}

	/**
	 * Builds a raw entry from the record: an edit of its existing entry, or a new entry of the
	 * mapped type. The entry gets the record's properties, custom type and content as one item. It
	 * is passed with the post flags and attachments to tsiDb.postRecord, prepared for the SDK, and
	 * returned wrapped as a preview entry along with the page names.
	 */
	@Override
	protected final Entry getPreviewImpl(JournalRequest_ jreq, ContentEntryRecord record, List<PageNameState> pageNames)
	{
		int msgType, refId;
		// Edit records point at the entry they edit; new records have no target, so refId is 0.
		if(record instanceof ContentEntryEditRecord)
		{
			msgType = 3;
			refId = ((ContentEntryEditRecord)record).edit.entry;
		}
		else
		{
			msgType = TsiDbContentEntryRecordProcessor.sdkType2newEntryDbType(record.entryType);
			refId = 0;
		}
		entry msg = entry.newEntry(record.user.id,msgType,refId,0);
		TsiDbContentEntryRecordProcessor.setEntryProperties(msg,record);
		if(StringUtils.isNotBlank(record.customEntryType))
		{
			msg.setEntryTypeString(record.customEntryType);
		}
		item it = new item();
		it.inputText = record.content;
		msg.appendItemRaw(it);
		// Bit 1 is always set, bit 2 is added for published records and bit 8 for rich text.
		int postFlags = 1;
		if(record.published)
		{
			postFlags |= 2;
		}
		if(record.richText)
		{
			postFlags |= 8;
		}
		List<FileData> attachments = record.attachments.stream()
				.map(AttachmentField::getFileData)
				.collect(Collectors.toList());
		tsiDb.postRecord(msg,(short)record.tractionId.project.id,postFlags,attachments,jreq);
		msg.initForSdk(jreq);
		return TsiDbPreviewEntry.createInstance(journalInfo,jreq,msg,attachments,pageNames);
	}
	
	/**
	 * Loads the raw entry, checks read permission, and only then lets the provider build the
	 * result, so the provider never sees an entry the check rejected.
	 */
	private final Entry_ getEntryImpl(TractionId id, JournalRequest_ jreq, EntryImplProvider provider) throws AuthenticationException, JournalException
	{
		long fqid = ((TractionId_)id).fqid();
		boolean forceDraftMode;
		// An entry with no published version is loadable only as a draft, so draft preview is
		// forced on a copy unless the request already previews this project and id.
		forceDraftMode = !jreq.isDraftPreviewMode(id.getProject(),id) && !entry.hasPublishedVersion(fqid);
		if(forceDraftMode)
		{
			JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
			jreq = jreqcopy;
		}
		entry msg = Entry_.getEntry(fqid,7,jreq);
		
		// The second argument tells whether the fqid is its own original, as journalInfo.meta()
		// reports.
		TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(fqid, journalInfo.meta().getOriginal(fqid) == fqid);
		ReadEntryPermissionStatus perm = jreq.ctx.checkEntryVisibleToUser(entryInfo,jreq,PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreq.getUser(),id);
		
		return provider.get(journalInfo,fqid,msg,jreq);
	}
	
	/**
	 * Reads the exact version without forcing draft mode. The permission information comes from
	 * the loaded entry itself.
	 */
	private final Entry_ getExactEntryImpl(TractionId id, JournalRequest_ jreq, EntryImplProvider provider) throws AuthenticationException, JournalException
	{
		long fqid = ((TractionId_)id).fqid();
		entry msg = Entry_.getEntry(fqid,4,jreq);
		
		TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(msg);
		ReadEntryPermissionStatus perm = jreq.ctx.checkEntryVisibleToUser(entryInfo,jreq,PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreq.ctx.getUser(),id);
		
		// Reading a specific version also needs the read-history permission for the id.
		jreq.ctx.getSecurityManager().checkReadHistoryX(id);
		
		return provider.get(journalInfo,fqid,msg,jreq);
	}

	/**
	 * Status-changed entries get the meta filter but not the read-permission filter, unlike
	 * iterators over explicit ids.
	 */
	@Override
	protected final EntryIterator getStatusChangedImpl(JournalRequest_ jreq, int entryType, ReferenceTypeCode referenceType)
	{
		try(Resource runningTimer = Stats.getStatusChanged.getTimer().start())
		{
			return wrapEntryIterator(statusChangedIterator(journalInfo, jreq, entryType),
					jreq,
					ImmutableSet.of(StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
							StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,
							StandardIteratorWrapperOption.APPLY_SORT_ORDER,
							StandardIteratorWrapperOption.META_FILTER,
							StandardIteratorWrapperOption.SEARCH_FILTER));
		}
	}
	
	/**
	 * With exactly one project id, the draft-preview decision is made once for that project, and a
	 * previewed project returns the list as is. With several ids or null, the decision is made per
	 * record. Records that do not survive rewriting are dropped.
	 */
	private final List<pagenamehistory> rewriteNameHistoryEntries(List<pagenamehistory> namehistory, short[] projids, JournalRequest_ jreq, boolean allowMyDrafts)
	{
		if(projids != null && projids.length == 1)
		{
			if(jreq.isDraftPreviewMode(journalInfo.atoms().getProject(projids[0]),null)) { return(namehistory); }
			List<pagenamehistory> ret = new java.util.ArrayList<pagenamehistory>();
			for(pagenamehistory cur : namehistory)
			{
				cur = rewriteNameHistoryEntry(cur,jreq,allowMyDrafts);
				if(cur != null)
				{
					ret.add(cur);
				}
			}
			return(ret);
		}
		else
		{
			List<pagenamehistory> ret = new java.util.ArrayList<pagenamehistory>();
			for(pagenamehistory cur : namehistory)
			{
				// The project is looked up from each record's fqid, because projids may name
				// several projects or none.
				TsiDbProject curProject = journalInfo.atoms().getProject(entry.projid(cur.fqid));
				// In draft preview, this record is kept as scanned. It is only rewritten when
				// its project is not previewed as drafts.
				if(jreq.isDraftPreviewMode(curProject,null))
				{
					ret.add(cur);
				}
				else
				{
					cur = rewriteNameHistoryEntry(cur,jreq,allowMyDrafts);
					if(cur != null)
					{
						ret.add(cur);
					}
				}
			}
			return(ret);
		}
	}
	
	private final EntryIterator pageNameOperationToEntryIterator(JournalRequest_ jreq, PageNameOperationIterator opIter)
	{
		return ConvertingEntryIterator.getInstance(opIter,pageNameOp2entry(jreq));
	}
	
	/**
	 * Loads the entry behind an operation through its original id. Permission and draft-visibility
	 * failures are logged at info level and other journal errors at error level, and each gives
	 * null. An operation without a valid id also gives null.
	 */
	private final Function<PageNameOperation,Entry> pageNameOp2entry(JournalRequest_ jreq)
	{
		return op ->
		{
			TractionId id = op.getTractionId();
			if(id != null && id.isValid())
			{
				try
				{
					return getEntry(Engine.atoms.getEntryId(id.getOriginal().getFqid()),jreq);
				}
				catch(AuthenticationException | DraftNotVisibleException ex)
				{
					Debug.logInfo(Debug.sdk, ex, "Failed to load page name operation entry " + id);
				}
				catch(JournalException ex)
				{
					Debug.logError(ex, "Failed to load page name operation entry " + id);
				}
				return(null);
			}
			else
			{
				Debug.logWarning(Debug.sdk,"No Traction ID for PageNameOperation " + op + "?");
				return(null);
			}
		};
	}
	
	/**
	 * Like pageNameOp2entry, but it uses the name's own fqid instead of its original's.
	 */
	private final Function<PageName,Entry> pageName2entry(JournalRequest_ jreq)
	{
		return name ->
		{
			TractionId id = name.getTractionId();
			if(id != null && id.isValid())
			{
				try
				{
					return getEntry(Engine.atoms.getEntryId(id.getFqid()),jreq);
				}
				catch(AuthenticationException | DraftNotVisibleException ex)
				{
					Debug.logInfo(Debug.sdk, ex, "Failed to load page name entry " + id);
				}
				catch(JournalException ex)
				{
					Debug.logError(ex, "Failed to load page name operation entry " + id);
				}
				return(null);
			}
			else
			{
				Debug.logWarning(Debug.sdk,"No Traction ID for PageName " + name + "?");
				return(null);
			}
		};
	}
	
	/**
	 * Converts operations into their entries lazily, then applies the standard entry wrappers.
	 */
	private final EntryIterator getEntriesFromPageNameOperations(CJournalRequest jrequest, PageNameOperationIterator opIter)
	{
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		return wrapEntryIterator(pageNameOperationToEntryIterator(jreq,opIter),jreq);
	}
	
	/**
	 * Mapping each referring version to its original fqid collapses several versions of one entry
	 * into a single id, and the LinkedHashSet keeps the first-seen order.
	 */
	private final Set<TsiDbTractionId> getPageNameReferencedIds(PageName_ name) throws IOException
	{
		return tsiDb.Meta.pn.getReferencedFqids((short)name.pid(), name.getName())

				// unbox
				.stream()
				.mapToLong(Long::longValue)

				// original fqids
				.map(journalInfo.meta()::getOriginal)

				// convert to entry IDs
				.mapToObj(journalInfo.atoms()::getEntryId)

				// dedupe and preserve order
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	/**
	 * Rewrites one scanned record in the context of its entry's full name history, so merges with
	 * sibling operations on the same version are applied. It returns the rewritten copy, whose
	 * fqid may now point to a later visible version, or null if the record does not survive. A
	 * load failure is logged and also gives null.
	 */
	private final pagenamehistory rewriteNameHistoryEntry(pagenamehistory entry, JournalRequest_ jreq, boolean allowMyDrafts)
	{
		pagenamehistory ret = null;
		try
		{
			long fqid = entry.fqid;
			List<Long> edithistory = Entry_.getCompleteEntryHistory(fqid);
			Collections.reverse(edithistory);
			List<pagenamehistory> namehistory = tsiDb.Meta.pn.getEntryHistory(fqid,true);
			namehistory = deepcopy_and_reverse(namehistory);
			for(pagenamehistory cur : namehistory)
			{
				if(cur.equals(entry))
				{
					ret = cur;
					break;
				}
			}
			if(ret == null)
			{
				Debug.logWarning("Failed to find the name history entry " + entry + " in the page name history for the entry it is bound to (" + journalInfo.atoms().getEntryId(fqid) + ").");
				return(null);
			}
			List<pagenamehistory> newhistory = rewriteNameHistory2(edithistory,namehistory,jreq,allowMyDrafts);
			boolean foundInNewHistory = false;
			for(pagenamehistory cur : newhistory)
			{
				// Identity, not equals: the copy found above must itself survive the rewrite, and
				// an equal but different record does not count.
				if(ret == cur)
				{
					foundInNewHistory = true;
					break;
				}
			}
			if(foundInNewHistory)
			{
				if(ret.fqid == -1)
				{
					ret = null;
				}
			}
			else
			{
				ret = null;
			}
		} catch(IOException | EntryOutOfRangeException ex) {
			Debug.logError(ex, "Failed to ");
		}
		return(ret);
	}
}
