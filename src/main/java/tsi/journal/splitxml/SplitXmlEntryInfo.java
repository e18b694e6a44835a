/*
 * Entry view for split-XML journals, built from a SplitXmlEntryData and a numeric fqid that both
 * go to AbstractEntryInfo. Only three members return answers: hasItemId answers true for item 0,
 * getEntryProperties builds properties from an empty source string, and getPropertiesRaw returns
 * SimpleProperties.emptyGetProperty(). Every other override, and hasItemId for any id except 0,
 * throws NotQuiteImplementedException, so callers get an exception instead of a default value.
 */
package tsi.journal.splitxml;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.ReferenceInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.User_;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.search.NativeFulltextQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;

import tsi.EntryProperties;
import tsi.eval.MatchItem;
import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.journal.splitxml.atom.SplitXmlAtomFactory;
import tsi.journal.splitxml.atom.SplitXmlPageName;
import tsi.journal.splitxml.atom.SplitXmlTractionId;
import tsi.journal.splitxml.data.SplitXmlEntryData;
import tsi.journal.splitxml.data.SplitXmlItemData;
import tsi.journal.splitxml.sdk.SplitXmlEntry;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

/**
 * The seven type arguments set the journal, entry, entry data, item data, id, page name and atom
 * factory types that the generic signatures below use, such as getPageNames, getOriginalTractionId
 * and getHistory.
 */
public final class SplitXmlEntryInfo extends AbstractEntryInfo<SplitXmlJournalInfo, SplitXmlEntry, SplitXmlEntryData, SplitXmlItemData, SplitXmlTractionId, SplitXmlPageName, SplitXmlAtomFactory> {

	/**
	 * Declares no fields, so the entry data and fqid are held only by AbstractEntryInfo.
	 */
	public SplitXmlEntryInfo(SplitXmlEntryData entryObj, long fqid) {
		super(entryObj, fqid);
	}

	@Override
	public final SplitXmlJournalInfo getJournalInfo() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isErased() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isWarpedToLatest() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getType() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getRootType() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean hasUnpublishedParent(JournalRequest_ jreq) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getAuthorId() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isDraft() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isPublished() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isHidden() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isVisible() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final boolean isCurrentDraft() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final boolean isCurrentPublished() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean hasPublishedVersion() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isLocked() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getStatusFlags() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getProjectId() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public long getFqid() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public Date getDate() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getItemCount() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getItemIdFromNumber(int itemNumber) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public SequencedSet<Integer> getItemIds() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean hasItemId(int itemId) {
		// Only item 0 gets an answer: hasItemId(0) returns true, while hasItemId(3), or a negative
		// id such as -1, falls to the else branch and throws.
		if (itemId == 0) {
			/*
			 * FIXME
			 * 
			 * Item 0 is always reported as present; other item ids are not supported yet.
			 */
			return (true);
		} else {
			throw new NotQuiteImplementedException();
		}
	}

	@Override
	public List<Integer> getItemIDsWithLabel(long labelId) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<Long> getCurrentLabelNameIDs(int itemId) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<? extends ReferenceInfo> getAllReferences(int direction) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final List<? extends ReferenceInfo> getIncomingReferences(int itemId) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final List<? extends ReferenceInfo> getOutgoingReferences(int itemId) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean hasEmailHeaders() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	protected final EmailHeaders createEmailHeaders() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public int getNextAttachmentNumber() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<SplitXmlPageName> getPageNames(ModerationMode mode, RequestModerationParameters rctx, boolean applyCorrections) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public SplitXmlTractionId getOriginalTractionId() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public SplitXmlEntry getEntry(JournalRequest_ jreq) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	/**
	 * Each history element uses the same seven type arguments as this class, so it has the same
	 * journal, entry and id types.
	 */
	@Override
	public List<? extends EntryInfo<SplitXmlJournalInfo, SplitXmlEntry, SplitXmlEntryData, SplitXmlItemData, SplitXmlTractionId, SplitXmlPageName, SplitXmlAtomFactory>> getHistory() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public Set<Long> getCurrentLabelNameIds() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<? extends ReclassificationInfo> getReclassificationInfo() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int referenceTypeCode) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public SingleReclassifyDetails getSingleReclassifyDetails(URLspec url) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public MultiReclassifyDetails getMultiReclassifyDetails(URLspec url) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public void loadRelationshipsForEdit(Context_ ctx, Collection<NewRelationship> editableRelationships, Collection<String> otherRsExpressions) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public boolean isTextOnly() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> eligibleItemIds) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public String getCustomEntryType() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<? extends AttachmentInfo> getAttachmentInfos() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public Set<? extends User_> getMentionedUsers() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public List<SplitXmlTractionId> getEmbeddedMediaIds(JournalRequest_ jreq) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public LabelName getEntryLabelName() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public Entry getEntryWithAlternativeContent(JournalRequest_ jreq, String title, String content, boolean richText, List<FileData> attachments, List<PageNameState> pageNames) {
		throw new NotQuiteImplementedException(); // FIXME
	}

	@Override
	public final boolean isPreview() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	/**
	 * Builds a new EntryProperties on each call from an empty source string, without reading the
	 * entry data or getPropertiesRaw.
	 */
	@Override
	public final EntryProperties getEntryProperties() {
		return (EntryProperties.loadEntryProperties(""));
	}

	@Override
	protected SplitXmlAtomFactory atoms() {
		throw new NotQuiteImplementedException(); // FIXME
	}

	/**
	 * Returns SimpleProperties.emptyGetProperty() whatever the entry data is, without looking at
	 * the object given to the constructor.
	 */
	@Override
	protected final GetProperty getPropertiesRaw() {
		return (SimpleProperties.emptyGetProperty());
	}

}
