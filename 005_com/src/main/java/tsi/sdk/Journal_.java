/*
 * Answers journal queries against the tsiDb store: single and listed entry reads, label,
 * status-change, update and thread iterators, page-name history and page-name scans, and entry
 * previews. A single entry is read by getEntryImpl, which switches to draft preview when needed,
 * reads the raw entry message, enforces read permission and hands the message to a
 * SingleEntryProvider that builds the Entry_. Page-name queries read pagenamehistory records from
 * tsiDb.Meta.pn and pass them through rewriteNameHistoryEntries, which moves each operation onto a
 * version the user may see. The records are then converted to XRefNameOp or PageName objects and
 * wrapped as iterators. Many queries are bracketed by Stats enter/exit timers, and settings such
 * as draft preview or sort order are changed on a copy() or child request rather than on the
 * request passed in.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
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
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.CalendarActivity_;
import core.traction.sdk.StandardIteratorWrapperOption;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReadEntryPermissionStatus;
import core.traction.sdk.view.EntryIteratorProjectActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbAdminFactory;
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

public final class Journal_ extends AbstractJournal<TsiDbJournalInfo> {
	
	/**
	 * Read flags handed to Entry_.getEntry: READ_FLAGS_getEntry serves DefaultTsiDbEntryProvider
	 * and the private getEntryImpl, and READ_FLAGS_getExact serves ExactTsiDbEntryProvider and
	 * getExactEntryImpl.
	 */
	public static final int READ_FLAGS_getEntry = 7;
	public static final int READ_FLAGS_getExact = 4;
	public static final int READ_FLAGS_getEntryTest = 71;
	public static final int READ_FLAGS_getExactTest = 68;
	
	/**
	 * Wrapper options used for iterators over an explicit collection of entries.
	 */
	private static final Set<StandardIteratorWrapperOption> SPECIFIC_ENTRY_ITERATOR_WRAP_OPTIONS = ImmutableSet.of(
			StandardIteratorWrapperOption.SEARCH_FILTER,
			StandardIteratorWrapperOption.APPLY_SORT_ORDER,
			StandardIteratorWrapperOption.READ_PERMISSION_FILTER,
			StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,
			StandardIteratorWrapperOption.SKIP_TO_START_OFFSET);
			
	/**
	 * Base for the Function<TractionId, Entry_> providers used by getEntriesImpl. Each instance is
	 * bound to one journal, one request and one set of read flags, so every id it maps is read the
	 * same way.
	 */
	public static abstract class AbstractTsiDbEntryProvider implements Function<TractionId, Entry_> {

		protected final TsiDbJournalInfo journalInfo;
		protected final JournalRequest_ jreq;
		protected final int readFlags;
		
		protected AbstractTsiDbEntryProvider(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int readFlags) {
			this.journalInfo = journalInfo;
			this.jreq = jreq;
			this.readFlags = readFlags;
		}
		
		/**
		 * Returns an {@link entry} message to wrap for the given {@code id}
		 */
		protected entry msg(TractionId id) throws EntryOutOfRangeException {
			// Reads by the id's fqid. An EntryOutOfRangeException propagates to apply in the
			// subclasses, which turn it into a null result.
			return Entry_.getEntry(id.getFqid(), readFlags, jreq);
		}

	}
	
	/**
	 * Maps an id to an Entry_ read with READ_FLAGS_getEntry. An id whose entry can't be loaded
	 * gives null after an info log, instead of an exception thrown out of apply.
	 */
	public static final class DefaultTsiDbEntryProvider extends AbstractTsiDbEntryProvider {

		private DefaultTsiDbEntryProvider(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
			super(journalInfo, jreq, READ_FLAGS_getEntry);
		}
				
		@Override
		public final Entry_ apply(TractionId id) {
			try {
				return Entry_.forNormal(journalInfo, id.getFqid(), msg(id), jreq);
			} catch (EntryOutOfRangeException e) {
				Debug.logInfo(Debug.sdk, e, "Failed to load entry " + id);
				return null;
			}
		}

	}
	
	/**
	 * Same as DefaultTsiDbEntryProvider except for READ_FLAGS_getExact and the log text.
	 * getEntriesImpl picks it when exact is true, and getExactEntryFromTractionIdProvider returns
	 * it.
	 */
	public static final class ExactTsiDbEntryProvider extends AbstractTsiDbEntryProvider {

		private ExactTsiDbEntryProvider(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
			super(journalInfo, jreq, READ_FLAGS_getExact);
		}
		
		@Override
		public final Entry_ apply(TractionId id) {
			try {
				return Entry_.forNormal(journalInfo, id.getFqid(), msg(id), jreq);
			} catch (EntryOutOfRangeException e) {
				Debug.logInfo(Debug.sdk, e, "Failed to load exact entry " + id);
				return null;
			}
		}
		
	}
	
	/**
	 * Last step of the private getEntryImpl: builds the Entry_ from a message that has already
	 * been read and permission-checked. Entry_::forNormal fits this shape directly, while the two
	 * classes below pass an extra search result or database query result to the matching Entry_
	 * factory.
	 */
	@FunctionalInterface
	private static interface SingleEntryProvider {
		public Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq);
	}
	
	/**
	 * Attaches a search result to the built entry; the getEntryImpl overload that takes a
	 * SearchResult uses it.
	 */
	private static final class SingleEntryWithSearchResultProvider implements SingleEntryProvider {

		private final SearchResult<?> searchResult;
		
		private SingleEntryWithSearchResultProvider(SearchResult<?> searchResult) {
			this.searchResult = searchResult;
		}

		@Override
		public final Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq) {
			return Entry_.forSearchResult(journalInfo, fqid, msg, jreq, searchResult);
		}
		
	}
	
	/**
	 * Attaches the caller's database query result to the built entry; the public getEntry uses it.
	 */
	private static final class SingleEntryWithDatabaseQueryResult implements SingleEntryProvider {

		private final Map<String, String> dbQueryResult;
		
		private SingleEntryWithDatabaseQueryResult(Map<String, String> dbQueryResult) {
			this.dbQueryResult = dbQueryResult;
		}

		@Override
		public final Entry_ get(TsiDbJournalInfo journalInfo, long fqid, entry msg, JournalRequest_ jreq) {
			return Entry_.forDatabaseResult(journalInfo, fqid, msg, jreq, dbQueryResult);
		}
		
	}
	
	/**
	 * Creates the status-change iterator for the entry type code passed by getPublished,
	 * getUnpublished, getRejected, getUnrejected, getLocked or getUnlocked.
	 */
	private static final StatusChangedIterator_ statusChangedIterator(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int entryType) {
		return StatusChangedIterator_.createInstance(journalInfo, jreq, entryType);
	}
	
	/**
	 * Rewrites a whole name history for one entry. Both lists are reversed before
	 * rewriteNameHistory2, and the result is reversed back, so the output keeps the input's order.
	 * Example: ops [a, b, c] become copies [c', b', a'], are rewritten, and come back as the kept
	 * ones among [a', b', c']. The namehistory argument itself is not modified, because only its
	 * deep copies are changed.
	 */
	public static final List<pagenamehistory> rewriteNameHistory(long fqid, List<pagenamehistory> namehistory, JournalRequest_ jreq, 
			boolean allowMyDrafts) {
		List<Long> edithistory = Entry_.getCompleteEntryHistory(fqid);
		Collections.reverse(edithistory);
		namehistory = deepcopy_and_reverse(namehistory);
		List<pagenamehistory> ret = rewriteNameHistory2(edithistory, namehistory, jreq, allowMyDrafts);
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Rewrites a single operation against its entry's full name history. The history is reloaded
	 * from tsiDb.Meta.pn, the matching record is found with equals, and the whole history is
	 * rewritten. The result is the rewritten copy, with its fqid moved to a visible version, or
	 * null if the operation was dropped. An IOException or EntryOutOfRangeException is logged and
	 * gives null.
	 */
	public static final pagenamehistory rewriteNameHistoryEntry(pagenamehistory entry, JournalRequest_ jreq, boolean allowMyDrafts) {

		pagenamehistory ret = null;
		
		try {
			long fqid = entry.fqid;
			List<Long> edithistory = Entry_.getCompleteEntryHistory(fqid);
			// Both lists are reversed the same way as in rewriteNameHistory, so one operation is
			// rewritten identically whichever of the two paths handles it.
			Collections.reverse(edithistory);
			List<pagenamehistory> namehistory = tsiDb.Meta.pn.getEntryHistory(fqid, true);
			namehistory = deepcopy_and_reverse(namehistory);
			
			// Search the name history for the passed-in value
			for(pagenamehistory cur : namehistory) {
				// equals rather than identity, because the passed-in record is a different object
				// from the freshly loaded copies. ret then points at the copy that
				// rewriteNameHistory2 will modify.
				if(cur.equals(entry)) {
					ret = cur;
					break;
				}
			}
			
			if(ret == null) {
				Debug.logWarning("Failed to find the name history entry " + entry + " in the page name history for the entry it is bound to " +
						"(" + String.valueOf(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getEntryId(fqid)) + ").");
				return null;
			}
			
			// Rewrite the name history
			List<pagenamehistory> newhistory = rewriteNameHistory2(edithistory, namehistory, jreq, allowMyDrafts);
			
			// Search for the entry we care about in the result
			boolean foundInNewHistory = false;
			for(pagenamehistory cur : newhistory) {
				// An identity check is enough because rewriteNameHistory2 returns the same objects
				// it was given, minus the dropped ones. A record removed with the tail, or
				// rejected by shouldKeep, is not found here.
				if(ret == cur) {
					foundInNewHistory = true;
					break;
				}
			}
			
			if(foundInNewHistory) {
				// If the entry did not have a -1 FQID, then return the original
				// entry object.
				if(ret.fqid == -1) {
					ret = null;
				}
			}
			else {
				// Not in the rewritten list: the operation had no visible version, or shouldKeep
				// folded it away, so the caller drops it.
				ret = null;
			}
		} catch (IOException | EntryOutOfRangeException e) {
			Debug.logError(e, "Failed to ");
		}
		
		return ret;
	}
	
	/**
	 * Mutates namehistory in place: fqids are moved forward, and everything from the first
	 * operation with no visible version onward is removed, so callers pass deep copies. The second
	 * pass keeps what shouldKeep accepts. Along the way shouldKeep may rewrite names and mark
	 * later records with fqid -1.
	 */
	public static final List<pagenamehistory> rewriteNameHistory2(List<Long> edithistory, List<pagenamehistory> namehistory, 
			JournalRequest_ jreq, boolean allowMyDrafts) {
		// Needed only when allowMyDrafts is set, to accept draft versions written by the
		// requesting user.
		int userid = jreq.getContext().getUser().getId();
		
		// Each operation is moved to the next published (or, if allowed, own draft) version of its entry.
		// When no such version exists, that operation and all following ones are dropped.
		
		int sz = namehistory.size();
		// Example: with three operations where the second has no visible version, the first gets
		// its new fqid, the second and third are removed, and one record goes on to the second
		// pass.
		for(int i = 0; i < sz;) {
			pagenamehistory cur = namehistory.get(i);
			long curfqid = cur.fqid;
			
			long newfqid = getNextPublishedOrVisibleDraftVersion(curfqid, edithistory, userid, allowMyDrafts);
			if(newfqid != -1) {
				cur.fqid = newfqid;
				i++;
			}
			else {
				// if we decide to drop this operation, chop off the rest of the list
				while(i < namehistory.size()) {
					// Removing at index i while the list shrinks empties it from i to the end. sz
					// is stale afterwards, which is why the loop breaks right away and sz is
					// recomputed below.
					namehistory.remove(i);
				}
				
				break;
			}
		}		

		List<pagenamehistory> ret = new ArrayList<pagenamehistory>();
		sz = namehistory.size();
		// Index order matters: shouldKeep marks later records with fqid -1, and those marks must
		// be in place before the loop reaches them.
		for(int i = 0; i < sz; i++) {
			pagenamehistory cur = namehistory.get(i);
			
			if(shouldKeep(cur, i, namehistory)) {
				ret.add(cur);
			}
		}
		
		return ret;
	}
	
	/**
	 * Clones the {@link pagenamehistory} entries in {@code history} and returns them in a 
	 * newly constructed {@link List}, in reverse order.
	 * 
	 * @param history A {@link List} of {@link pagenamehistory} entries.
	 * 
	 * @return A {@link List} of copies of the {@link pagenamehistory} entries, in reverse order.
	 */
	private static final List<pagenamehistory> deepcopy_and_reverse(List<pagenamehistory> history) {
		List<pagenamehistory> ret = new ArrayList<pagenamehistory>();
		for(int i = history.size() - 1; i >= 0; i--) {
			ret.add(new pagenamehistory(history.get(i)));
		}
		return ret;
	}
	
	/**
	 * Returns the first fqid in history, in list order, that is at or above fqid and is either
	 * published or, with allowMyDrafts, written by userid; returns -1 if there is none. Example:
	 * fqid 20 with history [30, 25, 20], where only 25 is published, gives 25, because 30 is
	 * checked first and is not published.
	 */
	private static final long getNextPublishedOrVisibleDraftVersion(long fqid, List<Long> history, int userid, boolean allowMyDrafts) {
		// look at that entry and subsequent versions, to see if any is in the published status
		for (Long l : history) {
			long curfqid = l;
			
			// skip fqids earlier than the one we're scanning for
			if (curfqid >= fqid) {
				int status = tsiDb.Meta.getStatus(curfqid);
				if (Status.PUBLISHED.isInStatus(status)) {
					// if a published version exists, then follow it
					return curfqid;
				}
				
				if (allowMyDrafts) {
					// no published version; if the user is the author of the historical draft
					// then we'll return it anyway
					try {
						int curuserid = tsiDb.Meta.getAuthor(curfqid);
						if (curuserid == userid) {
							return curfqid;
						}
					} catch (EntryOutOfRangeException e) {
						// A failed author lookup counts as not written by the user, and the scan
						// moves on to the remaining versions.
						Debug.logInfo(Debug.sdk, e, "Failed to load entry info for historical draft version " + curfqid);
					}
				}
			}
		}

		// no published or visible draft version found
		return -1;
	}
	
	/**
	 * Decides whether the record at curIndex survives by scanning every later record with the same
	 * fqid and targetNameId. rewriteNameHistory2 has already moved operations onto the visible
	 * version they belong to, so records sharing an fqid land in the same version and are folded
	 * together here. Each match may overwrite ret, so the last matching later record decides.
	 * Every matched later record is marked with fqid -1 except a remove after a rename, and a
	 * marked record returns false at once on its own turn.
	 */
	private static final boolean shouldKeep(pagenamehistory cur, int curIndex, List<pagenamehistory> history) {
		
		// skip entries that have already been dropped
		if(cur.fqid == -1) return false;
		
		// A remove (operation 2) matches neither branch below, so it is kept unless an earlier add
		// marked it.
		boolean ret = true;
		
		int sz = history.size();
		for(int i = curIndex + 1; i < sz; i++) {
			pagenamehistory next = history.get(i);
			
			// subsequent operations have to match us by FQID AND name ID
			if(next.fqid != cur.fqid || next.targetNameId != cur.targetNameId) continue;
			
			// sitting on an "add" operation
			if(cur.operation == 1) {
				// Example: an add of name A, then a rename of A to B, both on fqid 40 with the
				// same targetNameId. The rename is marked -1 and the add is kept with name B,
				// leaving one add of B.
				if(next.operation == 2) {
					// an add followed by a remove drops both
					next.fqid = -1;
					ret = false;
				}
				
				else if(next.operation == 4) {
					// an add followed by a rename is kept, with the renamed name
					next.fqid = -1;
					cur.name = next.newname;
					ret = true;
				}
				else if(next.operation == 1) {
					// a repeated add is dropped
					next.fqid = -1;
					ret = true;
				}
			}
			
			// sitting on a "rename" operation
			else if(cur.operation == 4) {
				// Example: a rename to B followed by a rename to C on the same fqid. The second
				// rename is marked -1 and this one now renames to C. A later remove is not marked,
				// so it survives on its own turn while this rename is dropped.
				if(next.operation == 2) {
					// a rename followed by a remove is not kept
					ret = false;
				}
				else if(next.operation == 1) {
					next.fqid = -1;
					ret = true;
				}
				else if(next.operation == 4) {
					next.fqid = -1;
					cur.newname = next.newname;
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a {@link PageNameOperationIterator} wrapped around a 
	 * {@link List} of {@link XRefNameOp} instances that correspond to
	 * the page name history provided by {@code history}. 
	 */
	public static final PageNameOperationIterator pagenamehistory2opiter(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean requireStillCurrent) {
		// requireStillCurrent is used twice: as useCurrentName when building the operations, and
		// as the iterator's own setting.
		return new PageNameOperationIterator_(pagenamehistory2ops(journalInfo, history, jreq, requireStillCurrent), jreq, requireStillCurrent);
	}
	
	/**
	 * Converts a List of {@link pagenamehistory} entries to a List of corresponding {@link XRefNameOp}
	 * entries.
	 * 
	 * @param journalInfo Information about the TsiDb journal being used
	 * @param history
	 * @param jreq
	 * @param useCurrentName Whether to use the current name for "add" operations
	 * @return A {@link List} of {@link XRefNameOp} entries corresponding to {@code history}. 
	 * If the underlying entry can't be retrieved, or if the search identity cannot see the
	 * entry or the name, then no {@link XRefNameOp} entry is returned for that entry.
	 */
	public static final List<XRefNameOp> pagenamehistory2ops(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, boolean useCurrentName) {
		// A null history, such as the one a failed scan leaves in the page-name queries, gives an
		// empty list.
		if(history == null) return new ArrayList<XRefNameOp>(0);
		
		TractionSecurityManager_ security = jreq.ctx.security();
		int sz = history.size();
		
		// Caches the naming entry message per fqid, so several operations on one version read it
		// only once.
		Map<Long, entry> namingEntries = new HashMap<Long, entry>();
		
		List<XRefNameOp> ret = new ArrayList<XRefNameOp>(sz);
		for(pagenamehistory cur : history) {
			// skip hidden entries unless they were requested
			if(entry.isHidden(cur.fqid) && !jreq.includeHiddenArticles()) continue;

			// Check to see if the user can see this entry
			ReadEntryPermissionStatus perm = ReadEntryPermission.checkEntryVisibleToUser(cur.fqid, security, PermissionsTestModerationMode.PERMISSION); 
			// Records whose entry or name the user may not see are skipped one by one rather than
			// failing the whole list.
			if(!perm.isAllowed()) continue;
			
			TsiDbPageName name = journalInfo.atoms().getHistoricName(cur.name, cur.targetNameId, jreq.getRequestModerationParameters());
			if(!name.userCanSee(security)) continue;
			
			Long key = cur.fqid;
			entry namingMsg = namingEntries.get(key);
			if(namingMsg == null) {
				try {
					// Read flags 72 are used here rather than the READ_FLAGS_ constants. A load
					// failure is logged, the record is skipped, and nothing is cached for that
					// fqid.
					namingMsg = entry.getEntry(cur.fqid, 72, jreq);
				} catch (EntryOutOfRangeException e) {
					Debug.logError(e, "Failed to load entry " + cur.fqid + " for name " + name);
					continue;
				}
				namingEntries.put(key, namingMsg);
			}
			
			XRefNameOp op = null;

			switch(cur.operation) {
				case 1:	// add
					// With useCurrentName, an add reports the name as it is now, if a current name
					// exists, instead of the name as added. Removes and renames keep historic
					// names.
					if(useCurrentName) {
						PageName current = name.getCurrent();
						if(current != null) {
							name = (TsiDbPageName)current;
						}
					}
					op = new XRefNameAdd(namingMsg, cur.fqid, name);
				break;
				
				case 2:	// remove
					op = new XRefNameRemove(namingMsg, cur.fqid, name);
				break;
				
				case 4:	// rename
					// The rename target is resolved from newname with the same targetNameId and
					// moderation parameters as the source name.
					op = new XRefNameRename(namingMsg, cur.fqid, name, journalInfo.atoms().getHistoricName(cur.newname, cur.targetNameId, jreq.getRequestModerationParameters()));
				break;
			}
			
			assert(op != null);
			// opDateRaw is taken as milliseconds since the epoch, which is what the Date
			// constructor expects.
			op.dt = new Date(cur.opDateRaw);
			
			ret.add(op);
		}
		
		return ret;
	}

	/**
	 * Returns a {@link PageNameIterator} over the page names resolved from
	 * the given {@link pagenamehistory} entries, filtered by the
	 * {@code require*} parameters.
	 */
	public static final PageNameIterator pagenamehistory2nameiter(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, 
			boolean requireCurrent, boolean requireAssigned, boolean requireUnassignedToHaveIncomingReferences) {
		return new CollectionPageNameIterator(pagenamehistory2pagename(journalInfo, history, jreq, requireCurrent, requireAssigned, requireUnassignedToHaveIncomingReferences));
	}
	
	/**
	 * Returns a {@link List} of {@link PageName} objects for the page name history
	 * entries in {@code history} that the user can see.
	 * 
	 * @param requireCurrent Whether to skip historic names
	 * @param requireAssigned Whether to only return names that are assigned
	 * (and not drafts, unless in draft preview mode)
	 * @param requireUnassignedToHaveIncomingReferences Whether to only return
	 * unassigned names that are referenced by a current entry version
	 */
	public static final List<PageName> pagenamehistory2pagename(TsiDbJournalInfo journalInfo, List<pagenamehistory> history, JournalRequest_ jreq, 
			boolean requireCurrent, boolean requireAssigned, boolean requireUnassignedToHaveIncomingReferences) {
		// A null history gives an empty list; otherwise each visible name is resolved and then
		// filtered by the three require flags.
		if(history == null) return new ArrayList<PageName>(0);
		
		TractionSecurityManager_ security = jreq.ctx.security();
		int sz = history.size();
		
		List<PageName> ret = new ArrayList<PageName>(sz);
		for(pagenamehistory cur : history) {
			TsiDbPageName name = journalInfo.atoms().getHistoricName(cur.name, cur.targetNameId, jreq.getRequestModerationParameters());
			if(!name.userCanSee(security)) continue;
			
			// Negative fqid values mark draft/published filtering when scanning global page names
			if(cur.fqid < 0) {
				if(cur.fqid == -2) {
					name.setStatusOverrides(Status.DRAFT.getBitmask());
				}
				else if(cur.fqid == -3) {
					name.setStatusOverrides(Status.PUBLISHED.getBitmask());
				}
			}

			// A name is skipped when any requested condition fails. Example: with requireAssigned,
			// a draft name outside draft preview mode is skipped even though it is assigned. With
			// only requireUnassignedToHaveIncomingReferences, an assigned name passes, and an
			// unassigned one needs a reference from a current version. That last check reads the
			// database and runs only for unassigned names.
			if((requireAssigned && 
							(!name.isAssigned() ||
							(!jreq.isDraftPreviewMode(name.getProject(), null) && name.isDraft())))
					|| 
					(requireCurrent && name.isHistoric())
					||
					(requireUnassignedToHaveIncomingReferences &&
							!name.isAssigned() &&
							!hasAnyIncomingReferencesFromCurrentVersions(journalInfo, jreq.ctx, name))) {
				continue;
			}
			ret.add(name);
		}
		
		return ret;
	}
	
	/**
	 * Whether any of the entries that reference this {@link TsiDbPageName}
	 * are current versions.
	 */
	private static final boolean hasAnyIncomingReferencesFromCurrentVersions(TsiDbJournalInfo journalInfo, Context_ ctx, TsiDbPageName name) {
		// Reads every fqid that references the name in its project and returns true at the first
		// one that is the current draft or current published version of its entry. An empty
		// reference list gives false, and an IOException is rethrown unchecked.
		try {
			String pagename = name.getName();
			int projid = name.pid();
			List<Long> refFqids = tsiDb.Meta.pn.getReferencedFqids((short)projid, pagename);
			for(Long fqidObj : refFqids) {
				long fqid = fqidObj;
				TsiDbTractionId exact = journalInfo.atoms().getEntryId(fqid);
				if(exact.equals(exact.getCurrentDraftId(ctx)) ||
						exact.equals(exact.getCurrentPublishedId(ctx))) {
					return true;
				}
			}
			
			return false;
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}
	
	/**
	 * Builds the project id array for page-name scans, with -1 standing for the global scope.
	 * Examples: projects 3 and 5 with global scope give {3, 5, -1}; no projects with global scope
	 * give {-1}; no projects without global scope give null. When all projects are included, the
	 * result is null if exactly one project is set, and otherwise {-1} with global scope or null
	 * without it.
	 */
	private static final short[] requestedProjectIDs(CJournalRequest jrequest) {
		Project[] projs = jrequest.getProjects();
		short[] ret = null;
		
		if(!jrequest.includesAllProjects()) {
			if(projs == null || projs.length == 0) {
				if(jrequest.getIncludeGlobalScope()) {
					ret = new short[] { -1 };
				}
			}
			else {
				int len = projs.length;
				if(jrequest.getIncludeGlobalScope()) {
					// One extra slot at the end holds -1 for the global scope.
					len++;
				}
				ret = new short[len];
				
				for(int i = 0; i < projs.length; i++) {
					ret[i] = (short)projs[i].getId();
				}
				
				if(jrequest.getIncludeGlobalScope()) {
					ret[len - 1] = -1;
				}
			}
		}
		else if(projs != null && projs.length == 1) {
			ret = null;
		}
		else {
			if(jrequest.getIncludeGlobalScope()) {
				ret = new short[] { -1 };
			}
		}
		
		return ret;
	}
	
	/**
	 * A null array gives an empty list; otherwise the array is handled as in labelNamesToImplList.
	 */
	public static final Collection<TsiDbLabelName> labelNameArrayToImplList(LabelName[] labelNames) {
		if(labelNames == null) return Collections.emptyList();
		return labelNamesToImplList(Arrays.asList(labelNames));
	}
	
	/**
	 * A null collection gives an empty list. Names that castIfAssignmentCompatible does not turn
	 * into a TsiDbLabelName come back null and are skipped by addIfNotNull, so the result can be
	 * shorter than the input.
	 */
	public static final List<TsiDbLabelName> labelNamesToImplList(Collection<? extends LabelName> labelNames) {
		if(labelNames == null) return Collections.emptyList();
		List<TsiDbLabelName> ret = new ArrayList<>(labelNames.size());
		
		for(LabelName labelName : labelNames) {
			CollectionsUtil.addIfNotNull(ObjectsUtil.castIfAssignmentCompatible(labelName, TsiDbLabelName.class), ret);
		}
		
		return ret;
	}
	
	/**
	 * Built once per journal in the constructor and shared by the entry, label, update and thread
	 * queries.
	 */
	private final TsiDbEntryIterators entryIterators;

	public Journal_(TsiDbJournalInfo journalInfo) {
		super(journalInfo);
		entryIterators = DefaultTsiDbEntryIterators.createInstance(journalInfo);
	}

	@Override
	public final Date getFirstEntryDate() {
		return tsiDb.Meta.getFirstEntryDate();
	}

	@Override
	public final Date getLastEntryDate() {
		return tsiDb.Meta.getLastEntryDate();
	}

	/**
	 * Validates the id, then loads through the private getEntryImpl with dbQueryResult attached to
	 * the built entry. The Stats timer is closed in finally, so it is closed even when the load
	 * throws.
	 */
	@Override
	public final Entry getEntry(TractionId entryId, CJournalRequest jrequest, Map<String, String> dbQueryResult) throws AuthenticationException, JournalException {
		checkValidTractionIdX(entryId, jrequest, "entry");
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		final long time = Stats.getEntry.enter();
		try {
			return getEntryImpl(entryId, jreq, new SingleEntryWithDatabaseQueryResult(dbQueryResult));
		}
		finally {
			Stats.getEntry.exit(time);
		}
	}
	
	@Override
	public final Iterator<CalendarCount> getCalendarActivity(CJournalRequest jrequest, String forType) {
		return CalendarActivity_.count(jrequest, forType);
	}

	/**
	 * The base class uses this to map ids to exact versions read with READ_FLAGS_getExact.
	 */
	@Override
	protected final Function<TractionId, Entry_> getExactEntryFromTractionIdProvider(JournalRequest_ jreq) {
		return new ExactTsiDbEntryProvider(journalInfo, jreq);
	}

	@Override
	public final EntryIterator getLabeledEntries(LabelName label, CJournalRequest jrequest) {
		return getLabeledEntries(new LabelName[] { label }, jrequest);
	}
		
	/**
	 * The label names are converted to TsiDbLabelName and filtered for the user's context before
	 * the timer starts. Only the iterator construction by the shared entryIterators is timed.
	 */
	@Override
	public final EntryIterator getLabeledEntries(LabelName[] labelNames, CJournalRequest jrequest) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, labelNameArrayToImplList(labelNames));
		
		final long time = Stats.getLabeledEntries.enter();
		try {
			return entryIterators.createLabeledEntryIterator(jreq, filterResult);
		}
		finally {
			Stats.getLabeledEntries.exit(time);
		}
	}

	@Override
	public final EntryIterator getLabelChangedEntries(LabelName[] labelNames, int type, CJournalRequest jrequest) {
		// Type 0 is answered as a plain labeled-entries query; any other type goes to the
		// labels-changed iterator with that type.
		if(type == 0) {
			return getLabeledEntries(labelNames, jrequest);
		}

		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, labelNameArrayToImplList(labelNames));
		
		final long time = Stats.getLabelChangedEntries.enter();
		try {
			return entryIterators.createLabelsChangedEntryIterator(jreq, filterResult, type);
		}
		finally {
			Stats.getLabelChangedEntries.exit(time);
		}
	}
	
	@Override
	public final EntryIterator getUpdated(CJournalRequest jrequest) {
		final long time = Stats.getUpdated.enter();
		try {
			return entryIterators.createUpdatedEntryIterator((JournalRequest_)jrequest);
		}
		finally {
			Stats.getUpdated.exit(time);
		}
	}
	
	@Override
	public final EntryIterator getActiveThreads(CJournalRequest jrequest) {
		final long time = Stats.getActiveThreads.enter();
		try {
			return entryIterators.createActiveThreadsEntryIterator((JournalRequest_)jrequest);
		}
		finally {
			Stats.getActiveThreads.exit(time);
		}
	}

	/**
	 * The status-change queries differ only in the entry type code they pass to getStatusChanged.
	 */
	@Override
	public final EntryIterator getPublished(CJournalRequest jrequest) {
		return getStatusChanged(jrequest, 8);
	}
	
	@Override
	public final EntryIterator getUnpublished(CJournalRequest jrequest) {
		return getStatusChanged(jrequest, 9);
	}
	
	@Override
	public final EntryIterator getRejected(CJournalRequest jrequest) {
		// Hidden articles are switched on in a child request rather than in the request passed in,
		// so hidden entries can appear among the rejected ones.
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		jreq = (JournalRequest_)jreq.createChildRequest();
		jreq.setIncludeHiddenArticles(true);
		
		return getStatusChanged(jreq, 12);
	}
	
	@Override
	public final EntryIterator getUnrejected(CJournalRequest jrequest) {
		return getStatusChanged(jrequest, 13);
	}
	
	@Override
	public final EntryIterator getLocked(CJournalRequest jrequest) {
		return getStatusChanged(jrequest, 10);
	}
	
	@Override
	public final EntryIterator getUnlocked(CJournalRequest jrequest) {
		return getStatusChanged(jrequest, 11);
	}

	/**
	 * Uses the active labels of the request's project. requestedProjectActiveLabelNames casts that
	 * project to TsiDbProject, so the request must carry one.
	 */
	@Override
	public final LabelUsageIterator getLabelUsage(CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, requestedProjectActiveLabelNames(jreq));
		
		return getLabelUsage(jreq, filterResult, usageFlags);
	}

	@Override
	public final LabelUsageIterator getLabelUsage(LabelName[] labelNames, CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, labelNameArrayToImplList(labelNames));

		return getLabelUsage(jreq, filterResult, usageFlags);
	}
	
	/**
	 * Uses the group's active labels in stream order, with duplicates removed by getLabelNames.
	 */
	@Override
	public final LabelUsageIterator getLabelUsage(LabelGroup group, CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, getLabelNames(group.getLabels().getActive().stream()));
		
		return getLabelUsage(jreq, filterResult, usageFlags);
	}

	@Override
	public final int[] getMergedLabelUsage(JournalRequest_ jreq, List<Collection<LabelName>> forLabels) {
		/*
		 * For each collection of labels, perform the corresponding 
		 * TsiDbLabeledRequest query and add its results to a single
		 * Set<Long> (necessary to consolidate hits that are shared
		 * amongst multiple label names).  Once completed, return the 
		 * size of the collection to the return result array.
		 */

		final int[] ret = new int[forLabels.size()];
		jreq = (JournalRequest_)jreq.copy();	// copy before changing the sort order
		jreq.setSortOrder(0);
		
		// One builder serves every label in every bucket, and all queries run with the copied
		// request's sort order 0.
		TsiDbLabeledRequest.Builder builder = TsiDbLabeledRequest.createBuilder(journalInfo, jreq);
		
		int i = 0;
		for(Collection<LabelName> labelBucket : forLabels) {
			Set<Long> results = new HashSet<Long>();

			for(LabelName labelName : labelBucket) {
				// Each label must be a TsiDbLabelName, or the cast throws ClassCastException.
				TsiDbLabeledRequest req = builder.create((TsiDbLabelName)labelName);
				results.addAll(req.getRawResults());
			}
			
			// Example: in a bucket {A, B} where A hits entries 1 and 2 and B hits 2 and 3, the set
			// holds 1, 2 and 3, so the count is 3, not 4.
			ret[i++] = results.size();
		}
		
		return ret;
	}

	@Override
	public final ProjectUsageIterator getProjectUsage(CJournalRequest jrequest, int usageFlags) {
		throw new NotQuiteImplementedException();
	}

	/**
	 * Same label sources as getLabelUsage: the project's active labels, an explicit array, or a
	 * group's active labels.
	 */
	@Override
	public final LabelActivityIterator getLabelActivity(CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, requestedProjectActiveLabelNames(jreq));
		
		return getLabelActivity(jreq, filterResult, usageFlags);
	}

	@Override
	public final LabelActivityIterator getLabelActivity(LabelName[] labelNames, CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;

		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, labelNameArrayToImplList(labelNames));
		
		return getLabelActivity(jreq, filterResult, usageFlags);
	}
	
	@Override
	public final LabelActivityIterator getLabelActivity(LabelGroup group, CJournalRequest jrequest, int usageFlags) {
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		
		FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult = getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, getLabelNames(group.getLabels().getActive().stream()));
		
		return getLabelActivity(jreq, filterResult, usageFlags);
	}
	
	/**
	 * Switches to draft preview on a copy when needed and checks that the user may see the name,
	 * throwing AuthenticationException if not. It then reads the name's history within its
	 * project, using -1 for a name without a project. The history is rewritten with the user's own
	 * drafts allowed, and operations with historic names are returned. An IOException is logged
	 * and gives null.
	 */
	@Override
	public final PageNameOperationIterator getPageNameHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException {
		try {
			// Always use draft preview mode for name history
			JournalRequest_ jreq = (JournalRequest_)jrequest;
			if(!jreq.isDraftPreviewMode()) {
				JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
				jreqcopy.setDraftPreviewMode(true);
				jreq = jreqcopy;
			}
			
			TractionSecurityManager_ security = jreq.ctx.security();
			security.checkSeeNameX(pagename);

			final String name = pagename.getName();
			final Project p = pagename.getProject();
			final int projid = p != null ? p.getId() : -1;

			List<pagenamehistory> retops = new ArrayList<pagenamehistory>();
			tsiDb.Meta.pn.getPageNameHistory((short)projid, name, 7, retops);
			
			retops = rewriteNameHistoryEntries(retops, new short[] { (short)projid }, jreq, true);
			return pagenamehistory2opiter(journalInfo, retops, jreq, false);
		} catch (IOException e) {
			Debug.logError(e, "Failed to retrieve name history for "+pagename);
		}
		
		return null;
	}

	/**
	 * Same as getPageNameHistory, but reads by name id within the request's date range. The
	 * project used for rewriting is the name's project, or -1 if it has none.
	 */
	@Override
	public final PageNameOperationIterator getPageNameIdHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException {
		// Always use draft preview mode for name history
		JournalRequest_ jreq = (JournalRequest_)jrequest;
		if(!jreq.isDraftPreviewMode()) {
			JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
			jreq = jreqcopy;
		}
		
		TractionSecurityManager_ security = jreq.ctx.security();
		security.checkSeeNameX(pagename);
		
		final long id = pagename.getId();
		
		List<pagenamehistory> retops = new ArrayList<pagenamehistory>();
		try {
			tsiDb.Meta.pn.getPageNameIdHistory(id, daterange.createDefaultInstance(jreq), 7, retops);

			final Project project = pagename.getProject();
			final short projid = (short)(project != null ? project.getId() : -1);
			
			retops = rewriteNameHistoryEntries(retops, new short[] { projid }, jreq, true);			
		} catch (IOException e) {
			Debug.logError(e, "Failed to retrieve name ID history for "+pagename);
			return null;
		}

		return pagenamehistory2opiter(journalInfo, retops, jreq, false);
	}

	/**
	 * Scans add operations for the requested projects and date range, rewrites them, and converts
	 * them with current names. If the scan fails, retv stays null and the iterator is empty,
	 * because pagenamehistory2ops maps null to an empty list.
	 */
	@Override
	public final AddPageNameIterator getAddedPageOperations(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			final short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance((JournalRequest_)jreq), 1, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv, projids, jreq, false);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getAddedPageOperations query");
		}
		
		return (AddPageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq);
	}

	/**
	 * Same flow as getAddedPageOperations, with the rename scan code and the result cast to
	 * RenamePageNameIterator.
	 */
	@Override
	public final RenamePageNameIterator getRenamedPageOperations(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			final short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance((JournalRequest_)jreq), 4, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv, projids, jreq, false);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getRenamedPageOperations query");
		}
		
		return (RenamePageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq);
	}

	/**
	 * Same flow as getAddedPageOperations, with the remove scan code and the result cast to
	 * RemovePageNameIterator.
	 */
	@Override
	public final RemovePageNameIterator getRemovedPageOperations(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			final short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance((JournalRequest_)jreq), 2, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv, projids, jreq, false);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getRemovedPageOperations query");
		}
		
		return (RemovePageNameIterator)wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq);
	}

	/**
	 * Same flow as getAddedPageOperations, with its own scan code, returned as a general
	 * PageNameOperationIterator.
	 */
	@Override
	public final PageNameOperationIterator getAllPageOperations(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			final short[] projids = requestedProjectIDs(jrequest);
			retv = tsiDb.Meta.pn.scanPageNames(projids, daterange.createDefaultInstance((JournalRequest_)jreq), 7, jreq.getRequestModerationParameters());
			retv = rewriteNameHistoryEntries(retv, projids, jreq, false);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getAllPageOperations query");
		}
		
		return wrapPageNameOperationIterator(pagenamehistory2opiter(journalInfo, retv, jreq, true), jreq);
	}
	
	/**
	 * Page names are not rewritten by version visibility; only pagenamehistory2pagename filters
	 * them. Here historic and unassigned names are kept, but an unassigned name must be referenced
	 * from a current version.
	 */
	@Override
	public final PageNameIterator getAllPageNames(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 56, jreq.getRequestModerationParameters());
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getAllPageNames query");
		}
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, false, false, true), jreq);
	}

	/**
	 * Keeps only current, assigned names, and keeps drafts only in draft preview mode.
	 */
	@Override
	public final PageNameIterator getAssignedPageNames(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 8, jreq.getRequestModerationParameters());
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getAssignedPageNames query");
		}
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, true, true, false), jreq);
	}
	
	/**
	 * Filtered like getAllPageNames: unassigned names need a reference from a current version.
	 */
	@Override
	public final PageNameIterator getUnassignedPageNames(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 16, jreq.getRequestModerationParameters());
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getUnassignedPageNames query");
		}
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, false, false, true), jreq);
	}

	/**
	 * All three filters apply: current, assigned, and, for any unassigned name, referenced from a
	 * current version.
	 */
	@Override
	public final PageNameIterator getOrphanedPageNames(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		try {
			retv = tsiDb.Meta.pn.scanPageNames(requestedProjectIDs(jrequest), daterange.createDefaultInstance(jreq), 32, jreq.getRequestModerationParameters());
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getOrphanedPageNames query");
		}
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, true, true, true), jreq);
	}

	/**
	 * Tokenizes the search text and asks the full-text index for at most maxResults names, which
	 * are then filtered. The result can therefore hold fewer than maxResults names. A failed
	 * search is logged and gives an empty iterator.
	 */
	@Override
	public final PageNameIterator findPageNames(
			CJournalRequest jrequest, 
			String search,
			int maxResults, 
			boolean requireCurrent,
			boolean requireAssigned) {
		
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		List<pagenamehistory> retv = null;
		
		final short[] projids = requestedProjectIDs(jrequest);
		List<String> words = NativeFulltextSearchUtil.getTokensForContentMatchingFunction(search, false);
		try {
			retv = fthits.searchPageNames(projids, words, maxResults);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this findPageNames query (search=" + search + "; project IDs: " + Arrays.toString(projids) + ")");
		}
		return wrapPageNameIterator(pagenamehistory2nameiter(journalInfo, retv, jreq, requireCurrent, requireAssigned, true), jreq);
	}

	/**
	 * Maps each referencing fqid to its original fqid through journalInfo.meta().getOriginal
	 * before building the ids. The name must be a PageName_, and an IOException gives null.
	 */
	@Override
	public final EntryIterator getReferencesToPageName(PageName name, CJournalRequest jrequest) {
		
		try {
			final PageName_ n = (PageName_)name;
			List<Long> fqids = tsiDb.Meta.pn.getReferencedFqids((short)n.pid(), n.getName());
			TractionId[] ids = new TractionId[fqids.size()];
			for(int i = 0; i < fqids.size(); i++) {
				long fqid = fqids.get(i);
				fqid = journalInfo.meta().getOriginal(fqid);

				ids[i] = journalInfo.atoms().getEntryId(fqid);
			}
			return getEntries(ids, jrequest);
		} catch (IOException e) {
			Debug.logError(e, "There was an unexpected error fulfilling this getReferencesToPageName query for "+name);
		}
		
		return null;
	}
	

	/**
	 * Only bit 1 of usageFlags is passed on to the activity iterator.
	 */
	public final LabelActivityIterator getLabelActivity(JournalRequest_ jreq, FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames, int usageFlags) {
		final long time = Stats.getLabelActivity.enter();
		try {
			return TsiDbLabelActivityIterators.createLabelActivityIterator(journalInfo, jreq, filteredLabelNames, (usageFlags & 1) != 0);
		}
		finally {
			Stats.getLabelActivity.exit(time);
		}
	}
	
	/**
	 * Bits 2 and 1 of usageFlags go to the iterator, and labelUsage then gets that iterator
	 * together with the full flags.
	 */
	public final LabelUsageIterator getLabelUsage(JournalRequest_ jreq, FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filterResult, int usageFlags) {
		final long time = Stats.getLabelUsage.enter();
		try {
			LabelUsageIterator iter = TsiDbLabelActivityIterators.createLabelUsageIterator(journalInfo, jreq, filterResult, (usageFlags & 2) != 0, (usageFlags & 1) != 0);
			return labelUsage(iter, jreq, usageFlags);
		}
		finally {
			Stats.getLabelUsage.exit(time);
		}
	}
	
	/**
	 * The default single-entry read: Entry_::forNormal matches SingleEntryProvider, so no extra
	 * result is attached.
	 */
	@Override
	protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq) throws AuthenticationException, JournalException {
		return getEntryImpl(id, jreq, Entry_::forNormal);
	}
	
	/**
	 * Same path as the default read, with the search result attached to the built entry.
	 */
	@Override
	protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult) throws AuthenticationException, JournalException {
		return getEntryImpl(id, jreq, new SingleEntryWithSearchResultProvider(searchResult));
	}

	/**
	 * Unlike the private getEntryImpl, this makes no draft preview copy and builds the permission
	 * info from the read message. Visibility is enforced first, then the read-history permission,
	 * and each throws before the entry is built.
	 */
	@Override
	protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq) throws AuthenticationException, JournalException {		
		// an exact entry requires both entry visibility and the read-history permission
		final long fqid = ((TractionId_)id).fqid();
		
		final entry msg = Entry_.getEntry(fqid, READ_FLAGS_getExact, jreq);
		final TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(msg);
		
		final ReadEntryPermissionStatus perm = jreq.ctx.checkEntryVisibleToUser(entryInfo, jreq, PermissionsTestModerationMode.PERMISSION);
		perm.enforce(jreq.ctx.getUser(), id);
		jreq.ctx.getSecurityManager().checkReadHistoryX(id);
		
		return Entry_.forNormal(journalInfo, fqid, msg, jreq);
	}
	
	@Override
	protected final EntryIterator getEntriesImpl(List<TractionId> ids, JournalRequest_ jreq, boolean exact) {
		final Function<TractionId, Entry_> creator;

		if(exact) {
			creator = new ExactTsiDbEntryProvider(journalInfo, jreq);
		} else {
			creator = new DefaultTsiDbEntryProvider(journalInfo, jreq);
		}
		
		// The providers only load entries and do no permission check. The wrap options include
		// READ_PERMISSION_FILTER, together with the search filter, sort order, result cap and
		// start offset.
		return wrapEntryIterator(new CollectionEntryIterator(new TractionId2EntryIterable<>(ids, creator), 100), jreq, SPECIFIC_ENTRY_ITERATOR_WRAP_OPTIONS);
	}

	@Override
	protected final EntryIterator getEntriesImpl(CJournalRequest jrequest) {
		return entryIterators.createEntryIterator((JournalRequest_) jrequest);
	}
	
	/**
	 * Shared path for non-exact single reads: optional draft preview copy, a read with
	 * READ_FLAGS_getEntry, a visibility check, and then the provider builds the result. When draft
	 * mode is forced, the provider receives the copied request, so the built entry sees the same
	 * mode as the read.
	 */
	private final Entry_ getEntryImpl(TractionId id, JournalRequest_ jreq, SingleEntryProvider provider) throws AuthenticationException, JournalException {
		final long fqid = ((TractionId_)id).fqid();
		
		// load in draft mode if instructed to; otherwise, do it automatically if there isn't a published version of the entry
		boolean forceDraftMode = !jreq.isDraftPreviewMode(id.getProject(), id) && !entry.hasPublishedVersion(fqid);
		if(forceDraftMode) {
			JournalRequest_ jreqcopy = (JournalRequest_)jreq.copy();
			jreqcopy.setDraftPreviewMode(true);
			jreq = jreqcopy;		
		}
		
		final entry msg = Entry_.getEntry(fqid, READ_FLAGS_getEntry, jreq);
		// The second argument is true when fqid is its own original according to
		// journalInfo.meta().getOriginal.
		final TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(fqid, journalInfo.meta().getOriginal(fqid) == fqid);
		
		// this includes security check
		final ReadEntryPermissionStatus perm = jreq.ctx.checkEntryVisibleToUser(entryInfo, jreq, PermissionsTestModerationMode.PERMISSION);
		// enforce throws when the entry may not be read, so the provider is never called in that
		// case.
		perm.enforce(jreq.getUser(), id);
		
		return provider.get(journalInfo, fqid, msg, jreq);
	}
	
	/**
	 * These wrap options leave out SEARCH_FILTER and READ_PERMISSION_FILTER, both of which
	 * SPECIFIC_ENTRY_ITERATOR_WRAP_OPTIONS includes, and add DO_NOT_APPLY_CUSTOM_FILTER.
	 */
	private final EntryIterator getStatusChanged(CJournalRequest jrequest, int entryType) {
		final long time = Stats.getStatusChanged.enter();
		try {
			final JournalRequest_ jreq = (JournalRequest_)jrequest;
			return wrapEntryIterator(statusChangedIterator(journalInfo, jreq, entryType), jreq, ImmutableSet.of(
					StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP,			// need to limit # of hits
					StandardIteratorWrapperOption.SKIP_TO_START_OFFSET,			// need to start at the proper offset
					StandardIteratorWrapperOption.APPLY_SORT_ORDER,				// need to re-sort the results
					// do not allow the custom filter to suppress results
					StandardIteratorWrapperOption.DO_NOT_APPLY_CUSTOM_FILTER));	
		}
		finally {
			Stats.getStatusChanged.exit(time);
		}
	}
	
	/**
	 * Casts the request's project to TsiDbProject, so the request must name a project of that
	 * type.
	 */
	private static final Set<TsiDbLabelName> requestedProjectActiveLabelNames(JournalRequest_ jreq) {
		TsiDbProject project = (TsiDbProject)jreq.getProject();
		return getLabelNames(project.getLabels(jreq.ctx).getActive().stream());
	}
	
	/**
	 * A LinkedHashSet keeps stream order and drops duplicates. Every element must be a
	 * TsiDbLabelName, or the cast throws.
	 */
	private static final Set<TsiDbLabelName> getLabelNames(Stream<LabelName> labelNames) {
		Set<TsiDbLabelName> labelNamesSet = new LinkedHashSet<TsiDbLabelName>();
		labelNames.map(ln -> (TsiDbLabelName)ln).forEach(labelNamesSet::add);
		return labelNamesSet;
	}
	
	/**
	 * Rewrites history records unless the request is in draft preview mode for the project
	 * concerned. With one project id, the mode is checked once, and the same list object may be
	 * returned. With null or several ids, it is checked per record through the project of the
	 * record's entry. Each rewrite goes through rewriteNameHistoryEntry, which reloads the entry's
	 * full histories, and null results are dropped.
	 */
	private final List<pagenamehistory> rewriteNameHistoryEntries(List<pagenamehistory> namehistory, short[] projids, JournalRequest_ jreq, boolean allowMyDrafts) {
		// If there's just one project requested, decide for all entries at once
		if(projids != null && projids.length == 1) {
			if(jreq.isDraftPreviewMode(journalInfo.atoms().getProject(projids[0]), null)) {
				return namehistory;
			}
			List<pagenamehistory> ret = new ArrayList<pagenamehistory>();
			for(pagenamehistory cur : namehistory) {
				cur = rewriteNameHistoryEntry(cur, jreq, allowMyDrafts);
				if(cur != null) ret.add(cur);
			}
			return ret;
		}
		// Otherwise, decide per entry based on the entry's project
		else {
			List<pagenamehistory> ret = new ArrayList<pagenamehistory>();

			for(pagenamehistory cur : namehistory) {
				TsiDbProject curProject = journalInfo.atoms().getProject(entry.projid(cur.fqid));
				// Same rule as the single-project case above: draft preview keeps the entry as is,
				// otherwise it is rewritten.
				if(jreq.isDraftPreviewMode(curProject, null)) {
					ret.add(cur);
				}
				else {
					cur = rewriteNameHistoryEntry(cur, jreq, allowMyDrafts);
					if(cur != null) ret.add(cur);
				}
			}
			
			return ret;
		}
	}
	
	private final EntryIterator pageNameOperationToEntryIterator(final JournalRequest_ jreq, PageNameOperationIterator opIter) {
		return ConvertingEntryIterator.getInstance(opIter, pageNameOp2entry(jreq));
	}

	/**
	 * Turns an operation into its entry, read through getEntry with the original fqid of the
	 * operation's id. A missing or invalid id, a permission or draft-visibility failure, or any
	 * other JournalException gives null; only the last case is logged as an error.
	 */
	private final Function<PageNameOperation, Entry> pageNameOp2entry(final JournalRequest_ jreq) {

		return (PageNameOperation op) -> {
			final TractionId id = op.getTractionId();
			
			if(id == null || !id.isValid()) {
				Debug.logWarning(Debug.sdk, "No Traction ID for PageNameOperation " + op + "?");
				return null;
			}
			else {
				try {
					return getEntry(Engine.atoms.getEntryId(id.getOriginal().getFqid()), jreq);
				} catch (AuthenticationException | DraftNotVisibleException e) {
					// skip entries that the user cannot (any longer) view
					Debug.logInfo(Debug.sdk, e, "Failed to load page name operation entry " + id);
					return null;
				} catch (JournalException e) {
					Debug.logError(e, "Failed to load page name operation entry " + id);
					return null;
				}
			}
		};
	}
		
	/**
	 * Like pageNameOp2entry, but reads the name's own fqid without mapping it to the original.
	 */
	private final Function<PageName, Entry> pageName2entry(final JournalRequest_ jreq) {
		return (PageName name) -> {
			final TractionId id = name.getTractionId();
			
			if(id == null || !id.isValid()) {
				Debug.logWarning(Debug.sdk, "No Traction ID for PageName " + name + "?");
				return null;
			}
			else {
				try {
					return getEntry(Engine.atoms.getEntryId(id.getFqid()), jreq);
				} catch (AuthenticationException | DraftNotVisibleException e) {
					// skip entries that the user cannot (any longer) view
					Debug.logInfo(Debug.sdk, e, "Failed to load page name entry " + id);
					return null;
				} catch (JournalException e) {
					Debug.logError(e, "Failed to load page name operation entry " + id);
					return null;
				}
			}
		};
	}
	
	/**
	 * Converts each operation lazily through pageNameOp2entry and wraps the result with the
	 * two-argument wrapEntryIterator.
	 */
	private final EntryIterator getEntriesFromPageNameOperations(CJournalRequest jrequest, PageNameOperationIterator opIter) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		return wrapEntryIterator(pageNameOperationToEntryIterator(jreq, opIter), jreq);
	}
	
	/**
	 * The operations come from getAddedPageOperations, so the same rewriting and visibility
	 * filtering apply before they are turned into entries.
	 */
	@Override
	public final EntryIterator getAddedPages(CJournalRequest jrequest) {
		final long time = Stats.getAddedPages.enter();
		
		try {
			return getEntriesFromPageNameOperations(jrequest, getAddedPageOperations(jrequest));
		}
		finally {
			Stats.getAddedPages.exit(time);
		}
	}
	
	@Override
	public final EntryIterator getRenamedPages(CJournalRequest jrequest) {
		final long time = Stats.getRenamedPages.enter();
		
		try {
			return getEntriesFromPageNameOperations(jrequest, getRenamedPageOperations(jrequest));
		}
		finally {
			Stats.getRenamedPages.exit(time);
		}
	}
	
	/**
	 * Orphaned page names, filtered as in getOrphanedPageNames, are turned into entries through
	 * pageName2entry.
	 */
	@Override
	public final EntryIterator getOrphanedPages(CJournalRequest jrequest) {
		final JournalRequest_ jreq = (JournalRequest_)jrequest;
		final long time = Stats.getOrphanedPages.enter();
		
		try {
			return wrapEntryIterator(ConvertingEntryIterator.getInstance(getOrphanedPageNames(jrequest), pageName2entry(jreq)), jreq);
		}
		finally {
			Stats.getOrphanedPages.exit(time);
		}
	}

	@Override
	protected final ProjectActivity getProjectActivity(JournalRequest_ jrequest, int max, int offset) {
		return new EntryIteratorProjectActivity(jrequest, max, offset);
	}
	
	/**
	 * Exposes the shared iterator factory built in the constructor.
	 */
	public final TsiDbEntryIterators entryIterators() {
		return this.entryIterators;
	}

	/**
	 * Builds an entry message from the record and runs it through tsiDb.postRecord with flags
	 * derived from the record. It then initializes the message for the SDK and wraps it, with the
	 * attachments and page names, as a TsiDbPreviewEntry.
	 */
	@Override
	protected final Entry getPreviewImpl(JournalRequest_ jreq, ContentEntryRecord record, List<PageNameState> pageNames) {
		int msgType;
		int refId = 0;
		
		// An edit record is built with type 3 and refers to the edited entry. Other records take
		// the database type mapped from the record's entry type, with refId 0.
		if (record instanceof ContentEntryEditRecord editRecord) {
			msgType = 3;
			refId = editRecord.edit.entry;
		} else {
			msgType = TsiDbContentEntryRecordProcessor.sdkType2newEntryDbType(record.entryType);
		}
		
		final entry msg = entry.newEntry(record.user.id, msgType, refId, 0);
		TsiDbContentEntryRecordProcessor.setEntryProperties(msg, record);
		
		if (StringUtils.isNotBlank(record.customEntryType)) {
			msg.setEntryTypeString(record.customEntryType);
		}
		
		// The record content goes in as the input text of the message's single item.
		item it = new item();
		it.inputText = record.content;
		msg.appendItemRaw(it);
				
		// Flag 1 is always set, 2 is added when the record is published, and 8 for rich text.
		// Example: a published rich-text record posts with 11.
		int postFlags = 1;
		if (record.published) {
			postFlags |= 2;
		}
		
		if (record.richText) {
			postFlags |= 8;
		}
		
		// The FileData of each attachment, in record order; the same list goes to postRecord and
		// to the preview entry.
		List<FileData> attachments = record.attachments
				.stream()
				.map(AttachmentField::getFileData)
				.collect(Collectors.toList());
		
		// run posting implementation
		tsiDb.postRecord(msg, (short) record.tractionId.project.id, postFlags, attachments, jreq);
		
		// initialize
		msg.initForSdk(jreq);
		
		// The message handed over has been posted and then initialized for the SDK, in that order.
		return TsiDbPreviewEntry.createInstance(journalInfo, jreq, msg, attachments, pageNames);
	}

}
