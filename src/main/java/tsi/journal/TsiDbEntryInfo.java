/*
 * Wraps one loaded journal entry record (the inherited entryObj) together with its fqid and
 * answers the entry-info queries the journal layer asks: status flags, items and labels,
 * references, history, page names, attachments, mentions and reclassification details. Most
 * methods read straight from entryObj, while the rest go through the static tsiDb.Meta lookups or
 * the atom factory of the current journal info, which TsiDbAdminFactory supplies afresh on every
 * call. All constructors end in the (entry, fqid) form, and the fqid-based ones first load the
 * entry with computed read flags. Some queries need full content, so getNormalEntry reloads the
 * entry without the no-content flags, from the original fqid when corrections were applied.
 * Equality and hashing depend on the fqid alone.
 */
package tsi.journal;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.edit.NewRelationship_;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.search.NativeFulltextQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import tsi.AbstractGrammar;
import tsi.EntryProperties;
import tsi.TsiDbBasicEntryMetadata;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.atom.TsiDbUser;
import tsi.entry;
import tsi.eval.MatchItem;
import tsi.fthits;
import tsi.item;
import tsi.pagenamehistory;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.pump.MultiRecatRec;
import tsi.pump.SingleRecatRec;
import tsi.render.ItemToken;
import tsi.render.tokenTractionUser;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.sdk.Context_;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.ReferenceType_;
import tsi.sdk.TsiDbPreviewEntry;
import tsi.sdk.TsiDbReclassificationInfo;
import tsi.sdk.TsiDbReferenceInfo;
import tsi.tsiDb;
import tsi.view.URLspec;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

/**
 * Identity is the fqid passed to the constructor, kept apart from the loaded record, so two
 * instances loaded with different read flags for the same fqid are equal.
 */
public final class TsiDbEntryInfo extends AbstractEntryInfo<
		TsiDbJournalInfo, Entry_, entry, item, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory> {
	/***************************************************************************/
	/* static methods */

	private static final TsiDbMeta meta() {
		// Looked up on every call rather than cached, so it always follows whichever journal info
		// is current.
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta();
	}

	/**
	 * Calculate readFlags given the supplied parameters.
	 */
	private static final int rf(boolean warpToLatest, boolean applyRecats) {
		// Bit 4 is set for applyRecats and bit 1 for warpToLatest; for example, (true, true) gives
		// 5 and the default (false, true) gives 4.
		int ret = 0;
		if (applyRecats)
			ret |= 4;
		if (warpToLatest)
			ret |= 1;
		return ret;
	}

	private static final entry getOriginalEntryMetadataOnly(long fqid) throws EntryOutOfRangeException {
		// Resolves the fqid to its original first, so for any version this returns the original
		// record loaded with read flag value 10; callers read only entry-level fields such as
		// refid, request and type from it.
		return entry.getEntry(tsiDb.Meta.findOriginal(fqid), 10);
	}

	static final int getRefIdForHistoryLookup(long fqid) throws EntryOutOfRangeException {
		// Package-visible entry point that loads the original record and applies the private rule
		// below; getHistoryIds relies on it.
		return getRefIdForHistoryLookup(getOriginalEntryMetadataOnly(fqid));
	}

	private static final int getRefIdForHistoryLookup(entry origMsg) {
		// A refid of -1 is folded into 0 so that both values fall through to the message-id case
		// below.
		int refid = origMsg.getRefId();
		if (refid == -1)
			refid = 0;
		// Example: refid 5 with request 3 stays 5, refid 5 with request 2 becomes the message id,
		// and refid -1 with any request becomes the message id.
		int request = origMsg.getRequest();
		// these request kinds are looked up by the entry's own message id
		if (refid == 0 || request == 2 || request == 10 || request == 9 || request == 8 || request == 1
				|| request == 4)
			refid = origMsg.getMessageId();
		return refid;
	}

	private static final fthits ftHits() {
		// A fresh searcher is created for each fulltext query and nothing is shared between calls.
		return new fthits();
	}

	private static final boolean matchesItem(int itemId, int direction, AbstractGrammar<?> g) {
		// A negative itemId matches every grammar; direction 1 compares the source item id,
		// direction 2 the DO item id, and any other direction code also matches every grammar.
		if (itemId < 0)
			return true;
		switch (direction) {
		case 1:
			return itemId == g.getSourceItemId();
		case 2:
			return itemId == g.getDOItemId();
		default:
			return true;
		}
	}

	/***************************************************************************/

	/**
	 * Take a previously loaded entry_ and use it to build an TsiDbEntryInfo
	 * instance; if its database identifier is the preview id, it needs real fqid
	 * from the database passed explicitly, too.
	 */
	public TsiDbEntryInfo(entry msg, long fqid) {
		super(msg, fqid);
	}

	/**
	 * Take a previously loaded entry_ and use it to build an TsiDbEntryInfo
	 * instance. Use this for non-preview entries.
	 */
	public TsiDbEntryInfo(entry msg) {
		// Only valid when the record's own fqid is the real one, which is not the case for
		// previews.
		this(msg, msg.getFqid());
	}

	public TsiDbEntryInfo(long fqid, boolean warpToLatest) throws EntryOutOfRangeException {
		// applyRecats defaults to true, so the read flags are 4 or 5.
		this(fqid, warpToLatest, true);
	}

	public TsiDbEntryInfo(long fqid, boolean warpToLatest, boolean applyRecats) throws EntryOutOfRangeException {
		this(fqid, rf(warpToLatest, applyRecats));
	}

	public TsiDbEntryInfo(long fqid, int readFlags) throws EntryOutOfRangeException {
		// The requested fqid is kept as identity rather than the loaded record's own fqid.
		this(entry.getEntry(fqid, readFlags), fqid);
	}

	/***************************************************************************/
	/* instance methods */

	@Override
	public final boolean equals(final Object other) {
		// Only the fqid is compared; because the class is final, getClass in hashCode is constant
		// and stays consistent with this.
		if (other instanceof TsiDbEntryInfo otherEntryInfo) { // Type-check and cast for pattern matching
			if (this.getFqid() == otherEntryInfo.getFqid())
				return true;
			return false;
		} else
			return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(getClass(), getFqid());
	}

	@Override
	public final TsiDbJournalInfo getJournalInfo() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
	}

	@Override
	public final TsiDbTractionId getOriginalTractionId() {
		return getMsg().getOriginalTractionId();
	}

	@Override
	public final boolean isErased() {
		// Erased maps to the record's excised state.
		return entryObj.isExcised();
	}

	@Override
	public final boolean isWarpedToLatest() {
		return entryObj.isCorrectionsApplied();
	}

	@Override
	public final int getType() {
		return entryObj.getEntryType();
	}

	@Override
	public final boolean hasUnpublishedParent(final JournalRequest_ jreq) {
		long parentFQID;
		try {
			// Works out which references count as comment-parent links from the user's settings,
			// then checks whether the first matching parent is unpublished.
			UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
			int commentRefMask_ = userData.getCommentReferenceTypeBitmask();
			// Bit 0x80 is always added to the user's mask before conversion.
			commentRefMask_ |= 0x80;
			Set<String> customCommentTypes_ = null;
			// The custom verb set is read only when bit 1 is set in the user-data encoding, so
			// this test must come before convertTypeMask rewrites the mask.
			if ((commentRefMask_ & 1) != 0)
				customCommentTypes_ = userData.getCommentCustomReferenceTypes();

			commentRefMask_ = ReferenceType_.convertTypeMask(commentRefMask_);

			XRefSet xrs = new XRefSet(entryObj.getFqid(), entryObj, commentRefMask_, 2, false, jreq);
			XRefVector xrv = xrs.getReferences();
			XRef cp = null;
			int sz = xrv.size();
			if (sz != 0) {
				// Without custom types the first reference wins; with them, it is the first
				// reference whose verb is negative or whose verb name is in the custom set.
				if (customCommentTypes_ == null)
					cp = xrv.elementAt(0);
				else {
					for (int i = 0; cp == null && i < sz; i++) {
						XRef x = xrv.elementAt(i);
						int vn = x.verb();
						if (vn < 0)
							cp = x;
						else {
							ReferenceType_ rt = atoms().getReferenceType(vn);
							if (customCommentTypes_.contains(rt.getVerb()))
								cp = x;
						}
					}
				}
			}
			// -1 is the sentinel for no parent, also used when the references cannot be loaded.
			if (cp != null)
				parentFQID = cp.showFqid();
			else
				parentFQID = -1L;
		} catch (EntryOutOfRangeException eore) {
			parentFQID = -1L;
		}
		if (parentFQID != -1) {
			try {
				TsiDbEntryInfo parentInfo = meta().getEntryInfo(parentFQID);
				// Any failure to load the parent is logged and reported as false rather than
				// thrown.
				return !parentInfo.isPublished();
			} catch (EntryOutOfRangeException e) {
				Debug.logWarning(Debug.entry, e, "Failed to load parent FQID " + parentFQID);
				return false;
			}
		} else
			return false;
	}

	@Override
	public final int getAuthorId() {
		return entryObj.getAuthorId();
	}

	@Override
	public final boolean isPublished() {
		return entryObj.isPublished();
	}

	@Override
	public final boolean isDraft() {
		return entryObj.isDraft();
	}

	@Override
	public final boolean isHidden() {
		return entryObj.isHidden();
	}

	@Override
	public final boolean isVisible() {
		return !entryObj.isHidden();
	}

	@Override
	public final boolean isCurrentDraft() {
		return entryObj.isCurrentDraft();
	}

	@Override
	public final boolean isCurrentPublished() {
		return entryObj.isCurrentPublished();
	}

	@Override
	public final boolean hasPublishedVersion() {
		// The record's own published flag short-circuits the database lookup for other published
		// versions.
		if (entryObj.isPublished())
			return true;
		return entry.hasPublishedVersion(getFqid());
	}

	@Override
	public final boolean isLocked() {
		return entryObj.isLocked();
	}

	@Override
	public final int getRootType() {
		entry useMsg;
		// UPDATE entries report the type of their original; if the original cannot be loaded, the
		// update's own type is used after a warning.
		if (entryObj.getEntryType() == Entry.Type.UPDATE) {
			try {
				useMsg = getOriginalEntryMetadataOnly(getFqid());
			} catch (EntryOutOfRangeException e) {
				Debug.logWarning(Debug.entry, e, "Unable to load original entry for fqid = " + entryObj);
				useMsg = entryObj;
			}
		} else
			useMsg = entryObj;

		return useMsg.getEntryType();
	}

	@Override
	public final int getStatusFlags() {
		return entryObj.getStatus();
	}

	@Override
	public final int getProjectId() {
		return entryObj.getProjectId();
	}

	@Override
	public final long getFqid() {
		// For preview records this is the fqid passed explicitly to the constructor, not
		// msg.getFqid().
		return fqid;
	}

	@Override
	public final Date getDate() {
		return entryObj.getMsgDate();
	}

	@Override
	public final int getItemCount() {
		return entryObj.getNumItems();
	}

	@Override
	public final int getItemIdFromNumber(int itemNumber) {
		// Converts a positional item number into the item's stable id.
		return entryObj.itemNum2itemId(itemNumber);
	}

	@Override
	public final SequencedSet<Integer> getItemIds() {
		return entryObj.getItemIds();
	}

	@Override
	public final boolean hasItemId(int itemId) {
		return entryObj.hasItemId(itemId);
	}

	@Override
	public final List<Integer> getItemIDsWithLabel(long labelId) {
		// The external label id is translated to the internal id once, then items carrying it are
		// kept in item order and their ids are returned.
		final int tsiDbLabelNameId = TsiDbAtomUtil.tsiDbLabelNameId(labelId);
		return entryObj.itemsForSdkEntry().stream() //
				.filter(it -> it.getLabelIds().contains(tsiDbLabelNameId)) //
				.mapToInt(it -> it.itemId).boxed() //
				.toList();
	}

	@Override
	public final List<Long> getCurrentLabelNameIDs(final int itemId) {
		item itm = entryObj.getItemId(itemId);
		// Int label ids are widened to long; an unknown itemId yields an empty immutable list
		// instead of null.
		if (itm != null)
			return itm.getLabelIds().stream().mapToLong(Integer::longValue).boxed().collect(Collectors.toList());
		else
			return ImmutableList.of();
	}

	@Override
	public final List<TsiDbReferenceInfo> getIncomingReferences(final int itemId) {
		// Direction 1 is used for incoming and 2 for outgoing, both restricted to significant
		// verbs.
		return getSignificantReferences(1, itemId);
	}

	@Override
	public final List<TsiDbReferenceInfo> getOutgoingReferences(final int itemId) {
		return getSignificantReferences(2, itemId);
	}

	@Override
	public final List<TsiDbReferenceInfo> getAllReferences(final int direction) {
		// Passing -1 as itemId skips item filtering, so references on every item are returned.
		return getReferences(AbstractGrammar.VERB_BITMASK_ALL_VERBS, direction, -1);
	}

	public final List<AbstractGrammar<?>> getGrammars(int mask, int direction) {
		ArrayList<AbstractGrammar<?>> grammars = new ArrayList<>();
		try {
			// Fills the list passed in; failures surface as TractionRuntimeException, unlike
			// getReclassificationInfo, which logs and carries on.
			tsiDb.Meta.getReferencesEntry(getFqid(), mask, direction, grammars, null);
			return grammars;
		} catch (IOException | EntryOutOfRangeException e) {
			throw new TractionRuntimeException("Unable to retrieve references for " + getFqid(), e);
		}
	}

	@Override
	public final BasicEntryMetadata getEntryUpdated(final RequestModerationParameters moderationParams) {
		// Only entries with type code 1 produce metadata; every other type gives null.
		if (getType() == 1)
			return TsiDbBasicEntryMetadata.createInstanceForOriginal(fqid, true, moderationParams);
		else
			return null;
	}

	@Override
	public final BasicEntryMetadata getSingleModerated(final RequestModerationParameters moderationParams,
			final int referenceTypeCode) {
		// Uses the first outgoing grammar for the converted reference type and builds metadata for
		// its DO fqid; no matching reference gives null.
		List<AbstractGrammar<?>> targets = getGrammars(ReferenceType_.convertTypeMask(referenceTypeCode), 2);
		if (targets.isEmpty())
			return null;
		else
			return TsiDbBasicEntryMetadata.createInstanceForOriginal(targets.getFirst().getDOFqid(), true,
					moderationParams);
	}

	@Override
	public final boolean hasEmailHeaders() {
		return entryObj.hasEmailHeaders();
	}

	@Override
	protected final EmailHeaders createEmailHeaders() {
		return MailUtil.createEmailHeadersFromRawLines(entryObj.getRawEmailHeaderLines());
	}

	@Override
	public final int getNextAttachmentNumber() {
		// A positive max UI id is returned unchanged; zero or a negative value gives 1.
		int ret = entryObj.getUiIdMax();
		if (ret > 0)
			return ret;
		else
			return 1;
	}

	@Override
	public final List<TsiDbPageName> getPageNames(final ModerationMode mode,
			final RequestModerationParameters moderationParams, final boolean applyCorrections) {
		ArrayList<pagenamehistory> nameHistory = null;
		try {
			// Drafts query name history in mode 0 and all other entries in mode 2; a failed load
			// is logged and treated as an empty history.
			nameHistory = tsiDb.Meta.pn.getPageNames(getFqid(), entryObj.isDraft() ? 0 : 2, applyCorrections);
		} catch (IOException | EntryOutOfRangeException e) {
			Debug.logWarning(Debug.entry, e, "Failed to load name history for " + this);
		}
		if (nameHistory == null)
			nameHistory = new ArrayList<>();

		ArrayList<TsiDbPageName> ret = new ArrayList<>(nameHistory.size());
		for (pagenamehistory cur : nameHistory) {
			// Each history row becomes a page name through the atom factory, keeping history order
			// and applying the moderation parameters.
			ret.add(atoms().getHistoricName(cur.name, cur.targetNameId, moderationParams));
		}
		return ret;
	}

	@Override
	public final Entry_ getEntry(final JournalRequest_ jreq) {
		TsiDbTractionId id = getMsg().getTractionId();
		// Previews have no stored Entry_, so null is returned with a warning; load failures are
		// also logged and give null.
		if (id.isPreview()) {
			Debug.logWarning(this + " refers to a preview, and an Entry instance cannot be retrieved from here.");
			return null;
		}
		try {
			return Entry_.forNormal(TsiDbAdminFactory.getCurrentTsiDbJournalInfo(), fqid, getNormalEntry(jreq), jreq);
		} catch (Exception e) {
			Debug.logError(e, "Failed to retrieve Entry_ for an existing TsiDbEntryInfo " + id);
			return null;
		}
	}

	@Override
	public final List<TsiDbEntryInfo> getHistory() {
		List<TsiDbEntryInfo> ret = new ArrayList<>();
		try {
			// Each history version is loaded with read flag 4; a failure stops the loop, and the
			// versions loaded so far are still returned.
			for (Long fqidObj : getHistoryIds()) {
				ret.add(new TsiDbEntryInfo(entry.getEntry(fqidObj, 4)));
			}
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.entry, e, "Failed to load history for " + entryObj);
		}
		return ret;
	}

	@Override
	public final List<? extends ReclassificationInfo> getReclassificationInfo() {
		var grammars = new ArrayList<AbstractGrammar<?>>();
		try {
			// Queries reference mask 18 in direction 2; on failure a warning is logged and
			// whatever grammars were collected are still mapped.
			tsiDb.Meta.getReferencesEntry(getFqid(), 18, 2, grammars, null);
		} catch (IOException | EntryOutOfRangeException e) {
			Debug.logWarning(e, "Unable to retrieve references for " + getFqid());
		}
		return grammars.stream().map(TsiDbReclassificationInfo::new).collect(Collectors.toList());
	}

	@Override
	public final SingleReclassifyDetails getSingleReclassifyDetails(URLspec url) {
		// Returns details only when item 0 exists and is encoded as a single reclassification;
		// otherwise null.
		int itemCount = entryObj.getNumItems();
		if (itemCount == 0)
			return null;

		item item0 = entryObj.getItemAt(0);

		if (item0 == null)
			return null;

		if (Inflator.getEncodingType(item0.inflator) != Inflator.Type.SINGLE_RECAT)
			return null;

		SingleReclassifyDetails ret = new SingleReclassifyDetails();

		SingleRecatRec.loadDetailsFromEncoding(ret, item0.inflator, url, atoms().getProject(getProjectId()));

		// Later items with the same encoding merge into the same details object, and items with
		// other encodings are skipped.
		if (itemCount > 1) {
			for (int i = 1; i < itemCount; i++) {
				item anotherItem = entryObj.getItemAt(i);

				if (anotherItem != null && Inflator.getEncodingType(anotherItem.inflator) == Inflator.Type.SINGLE_RECAT)
					SingleRecatRec.loadDetailsFromEncoding(ret, anotherItem.inflator, url,
							atoms().getProject(getProjectId()));
			}
		}

		return ret;
	}

	@Override
	public final MultiReclassifyDetails getMultiReclassifyDetails(URLspec url) {
		// Same pattern as the single case, keyed on the multi-reclassification encoding of item 0.
		int itemCount = entryObj.getNumItems();
		if (itemCount == 0)
			return null;

		item item0 = entryObj.getItemAt(0);

		if (item0 == null)
			return null;

		if (Inflator.getEncodingType(item0.inflator) != Inflator.Type.MULTI_RECAT)
			return null;

		MultiReclassifyDetails ret = new MultiReclassifyDetails();
		MultiRecatRec.loadDetailsFromEncoding(ret, item0.inflator, url, atoms().getProject(getProjectId()));

		if (itemCount > 1) {
			for (int i = 1; i < itemCount; i++) {
				item anotherItem = entryObj.getItemAt(i);
				if (anotherItem != null && Inflator.getEncodingType(anotherItem.inflator) == Inflator.Type.MULTI_RECAT)
					MultiRecatRec.loadDetailsFromEncoding(ret, anotherItem.inflator, url,
							atoms().getProject(getProjectId()));
			}
		}
		return ret;
	}

	@Override
	public final void loadRelationshipsForEdit(Context_ ctx, Collection<NewRelationship> editableRelationships,
			Collection<String> otherRsExpressions) {
		// Sorts each item's stored relationship expressions into editable relationships or raw
		// expressions kept for display.
		TsiDbProject proj = atoms().getProject(getProjectId());

		final int sz = entryObj.getNumItems();
		for (int n = 0; n < sz; n++) {
			item curitem = entryObj.getItemAt(n);
			if (curitem != null) {
				Vector<String> rslist = curitem.uiRS;
				if (rslist != null) {
					// A new URLspec carrying the project name and user context is built per item
					// and used for every lookup on that item.
					URLspec url = new URLspec();
					url.setProj(proj.getName());
					url.setUserContext(ctx.getUserContext());
					int lsz = rslist.size();
					for (int i = 0; i < lsz; i++) {
						String currs = rslist.elementAt(i);
						RsResponse res = RsProcessor.lookup(currs, url, 1);
						RsResponseEntry rese = res.getResult();

						// Only type 3 results without a subject become editable; type 3 with a
						// subject falls through to the default case and is kept as a raw
						// expression.
						switch (rese.type) {
						case 3:
							if (rese.subject == null) {
								// The project name is filled in before toString so the stored verb
								// is project-qualified.
								if (rese.verb.projectName == null)
									rese.verb.projectName = proj.getName();

								// A "parents" verb ends up in neither collection, so it is dropped
								// from both.
								if ("parents".equals(rese.verb.value))
									break;

								editableRelationships
										.add(new NewRelationship_(rese.verb.toString(), rese.object.toString()));
								break;
							}
						default:
							otherRsExpressions.add(currs);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean isTextOnly() {
		return entryObj.getEntryProperties().isTextOnly;
	}

	@Override
	public final List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> eligibleItemIds) {
		Map<Integer, Integer> sv;
		try {
			// Result maps item id to score; an IOException is logged and gives an empty list.
			sv = ftHits().findInItem(entryObj, query, eligibleItemIds);
		} catch (IOException e) {
			Debug.logError(e,
					"Unexpected exception attempting to apply a fulltext search; are the index files present/readable?");
			sv = null;
		}
		if (sv != null) {
			if (Debug.eval.enabled())
				Debug.eval.println(query, " returned ", sv);

			List<MatchItem> matchingItems = new ArrayList<>();
			// Matches are added in the map's own iteration order, with no re-sorting by score.
			for (Map.Entry<Integer, Integer> e : sv.entrySet())
				matchingItems.add(MatchItem.getScored(e.getKey(), e.getValue()));

			return matchingItems;
		} else
			return ImmutableList.of();
	}

	@Override
	public final String getCustomEntryType() {
		return entryObj.getEntryTypeString();
	}

	public final int getAttachmentInflatorItemId() {
		// Erased entries never report an attachment item; otherwise this is the id of the first
		// item, by position, whose inflator is attachment-encoded, or -1.
		if (isErased())
			return -1;
		final int sz = getItemCount();
		for (int i = 0; i < sz; i++) {
			item curitem = entryObj.getItemAt(i);
			if (curitem != null && curitem.inflator != null) {
				if (Inflator.getEncodingType(curitem.inflator) == Inflator.Type.ATTACHMENT)
					return curitem.itemId;
			}
		}
		return -1;
	}

	public final int getAttachmentInflatorItemIdForNewVersion() {
		final int inflatorItemId = getAttachmentInflatorItemId();
		if (inflatorItemId == -1)
			return -1;
		// An attachment item that already has content tokens is not reused for a new version, so
		// -1 is returned.
		item i = entryObj.getItemId(inflatorItemId);
		if (i.hasContentTokens())
			return -1;
		else
			return inflatorItemId;
	}

	public final Stream<item> rawItems() {
		// Streams items by position; getAttachmentInflatorItemId checks for nulls from getItemAt,
		// and the callers in this class filter them out.
		return itemNumbers().mapToObj(entryObj::getItemAt);
	}

	@Override
	public final IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData() {
		return entryObj.getClassifyEntryData();
	}

	@Override
	public final List<SimpleAttachmentInfo> getAttachmentInfos() {
		AttachRec rec = entryObj.getAttachmentInflator();
		// No attachment inflator means an empty list.
		if (rec == null)
			return ImmutableList.of();

		final TsiDbTractionId entryId;
		// When the entry was warped to latest, attachment infos are keyed on the original traction
		// id; otherwise the entry's own id is used.
		if (isWarpedToLatest())
			entryId = (TsiDbTractionId) entryObj.getTractionId().original();
		else
			entryId = entryObj.getTractionId();

		return ImmutableList.copyOf(rec.getAttachmentInfos(entryId));
	}

	@Override
	protected final TsiDbAtomFactory atoms() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}

	@Override
	public final Set<Long> getCurrentLabelNameIds() {
		// Label ids from all items are widened to long, with duplicates collapsed and first-seen
		// order kept.
		return rawItems().filter(Objects::nonNull).map(item::getLabelIds).flatMap(Collection::stream).map(id -> (long) id)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public final Set<TsiDbUser> getMentionedUsers() {
		// Only mention-style user tokens count; users appear once, in the order of their first
		// mention.
		return allMentionUserTokens().map(tokenTractionUser::tsiDbUser)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public final List<TsiDbTractionId> getEmbeddedMediaIds(JournalRequest_ jreq) {
		// Content-less records hold no tokens, so the full entry is reloaded and queried; if that
		// fails, the error is logged and the tokens present are scanned instead.
		if (entryLoadedWithoutContent()) {
			try {
				return new TsiDbEntryInfo(getNormalEntry(jreq)).getEmbeddedMediaIds(jreq);
			} catch (Exception e) {
				Debug.logError(e, "Failed to load normal entry with content for " + this);
			}
		}

		// Referenced attachment ids are gathered from every token in item order, and duplicates
		// are not removed.
		return allTokens().map(ItemToken::getReferencedAttachmentIds).flatMap(Collection::stream).toList();
	}

	@Override
	public final LabelName getEntryLabelName() {
		return atoms().getEntryLabelName(this);
	}

	@Override
	public final Entry getEntryWithAlternativeContent(JournalRequest_ jreq, String title, String content,
			boolean richText, final List<FileData> attachments, final List<PageNameState> pageNames) {
		// The loaded Entry_ acts as a gate: previews or load failures return null before anything
		// is posted.
		Entry_ realEntry = getEntry(jreq);
		if (realEntry == null)
			return null;
		// The new record belongs to the requesting user and copies this entry's type and refid,
		// with a single item built from the supplied text.
		entry msg = entry.newEntry(jreq.ctx.getUser().getId(), entryObj.getEntryType(), entryObj.getRefId(), 0);

		// Replace the content of the message with the supplied title and content
		msg.initForSdk(jreq);
		item it = new item();
		// Title and content are joined by a blank line; for example, "A" and "B" give
		// "A\r\n\r\nB".
		it.inputText = title + "\r\n\r\n" + content;
		msg.appendItemRaw(it);

		// Flag value 3 is always passed, and bit 8 is added for rich text.
		int flags = 3;
		if (richText)
			flags |= 8;

		// The project id is narrowed to short for postRecord, and the posted record is then
		// wrapped as a preview entry.
		tsi.tsiDb.postRecord(msg, (short) getProjectId(), flags, attachments, jreq);
		return TsiDbPreviewEntry.createInstance(getJournalInfo(), jreq, msg, attachments, pageNames);
	}

	@Override
	public final EntryProperties getEntryProperties() {
		return entryObj.getEntryProperties();
	}

	/**
	 * Get the fqids of this entry's versions; empty if they cannot be loaded.
	 */
	public final List<Long> getHistoryIds() {
		try {
			// Versions are grouped by project and the history refid rule; a lookup failure is
			// logged and gives an empty list.
			return meta().getHistoryFqids(getProjectId(), getRefIdForHistoryLookup(getFqid()));
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.entry, e, "Failed to load history for " + this);
			return new ArrayList<>(0);
		}
	}

	@Override
	protected final GetProperty getPropertiesRaw() {
		return entryObj.getEntryProperties();
	}

	public final Stream<ItemToken> allTokens() {
		// getTokens is iterated through its spliterator, sequentially, skipping null items.
		return rawItems().filter(Objects::nonNull).flatMap(it -> java.util.stream.StreamSupport.stream(it.getTokens().spliterator(), false));
	}

	@Override
	public final boolean isPreview() {
		return getMsg().isPreview();
	}

	public final boolean hasUpdates() {
		// True only for request code 3.
		if (getMsg().getRequest() == 3)
			return true;
		else
			return false;
	}

	/***************************************************************************/
	/* private methods */

	/**
	 * @param direction one of SOURCEITEM and DOITEM
	 * @param itemId    restrict matched references to one meeting the item id
	 *                  criteria of the provided itemId. Use '-1' to match on any
	 *                  item.
	 */
	private final List<TsiDbReferenceInfo> getSignificantReferences(int direction, final int itemId) {
		// Restricts the lookup to significant verbs; the direction and item filter are passed
		// through unchanged.
		return getReferences(AbstractGrammar.VERB_BITMASK_SIGNIFICANT_VERBS, direction, itemId);
	}

	/**
	 * @param mask      a union of VERB_ constants representing the reference types
	 *                  being looking for
	 * @param direction one of SOURCEITEM and DOITEM
	 * @param itemId    restrict matched references to one meeting the item id
	 *                  criteria of the provided itemId. Use '-1' to match on any
	 *                  item.
	 */
	private final List<TsiDbReferenceInfo> getReferences(int mask, final int direction, final int itemId) {
		// A negative itemId skips filtering altogether, which matches how matchesItem treats
		// negative ids.
		Stream<AbstractGrammar<?>> grammars = getGrammars(mask, direction).stream();
		if (itemId >= 0)
			grammars = grammars.filter(g -> matchesItem(itemId, direction, g));

		return grammars.map(TsiDbReferenceInfo::new).collect(Collectors.toList());
	}

	private final boolean entryLoadedWithoutContent() {
		int flags = entryObj.getflags();
		// Either bit 8 or bit 0x40 marks the record as loaded without content, the same two bits
		// getNormalEntry strips.
		if ((flags & 8) == 0 && (flags & 0x40) == 0)
			return false;
		else
			return true;
	}

	/**
	 * The full version of {@link #getEntry(JournalRequest_)}.
	 */
	private final entry getNormalEntry(JournalRequest_ jreq) throws EntryOutOfRangeException {
		// All other read flags are kept; for example, 0x4D becomes 5.
		int useFlags = entryObj.getflags();
		// Strip off the read flags that load the entry without content
		useFlags &= ~8;
		useFlags &= ~0x40;

		final long useFqid;
		// When corrections were applied, the load starts from the original fqid so that Entry_
		// reflects the whole version chain.
		if (entryObj.isCorrectionsApplied())
			useFqid = tsiDb.Meta.findOriginal(fqid);
		else
			useFqid = fqid;

		return Entry_.getEntry(useFqid, useFlags, jreq);
	}

	/**
	 * Access all item indexes. Use {@link #getItemIds()} for the ids
	 */
	private final IntStream itemNumbers() {
		// Yields positions 0 to count-1, not item ids.
		return IntStream.range(0, entryObj.getNumItems());
	}

	private final Stream<tokenTractionUser> allMentionUserTokens() {
		// Only user tokens written in mention style are kept.
		return allTokens().filter(tokenTractionUser.class::isInstance).map(tokenTractionUser.class::cast)
				.filter(tokenTractionUser::wasMentionStyle);
	}
}
