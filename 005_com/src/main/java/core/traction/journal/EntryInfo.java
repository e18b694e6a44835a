package core.traction.journal;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.search.NativeFulltextQuery;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;

import tsi.EntryProperties;
import tsi.eval.MatchItem;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

/**
 * Full meta information of an entry, extending {@link BasicEntryMetadata}.
 */
public interface EntryInfo
<J extends JournalInfo<J>,
E extends AbstractEntry<J, R, I, ?, ?, T, N, A>,
R,
I extends AbstractItem<?>,
T extends TractionId_,
N extends PageName_,
A extends AtomFactory<?, ?, T, ?, ?, N>
>
extends BasicEntryMetadata {
	
	
	@Override
	public T getTractionId();
	
	public T getOriginalTractionId();
	
	@Override
	public J getJournalInfo();
	
	public boolean isValid();
	
	
	boolean hasUnpublishedParent(JournalRequest_ journalRequest);
	
	
	public int getItemCount();
	
	/**
	 * Convert from the public item number
	 * to the internal item id.
	 *
	 * @param number the public item number
	 * @return the item id
	 */
	public int getItemIdFromNumber(int number);
	
	public SequencedSet<Integer> getItemIds();
	
	boolean hasItemId(int itemId);
	
	/**
	 * Gets the item IDs with the specified label.
	 *
	 * @param labelNameId the labelname id
	 * @return the item IDs with label
	 */
	public List<Integer> getItemIDsWithLabel(long labelNameId);
	
	List<Long> getCurrentLabelNameIDs(int itemId);
	
	
	// direction 1: incoming references
	default List<? extends ReferenceInfo> getIncomingReferences(){
		// Direction 1 selects incoming references.
		return getAllReferences(1);
	}
	
	List<? extends ReferenceInfo> getIncomingReferences(int itemId);
	
	// direction 2: outgoing references
	default List<? extends ReferenceInfo> getOutgoingReferences(){
		// Direction 2 selects outgoing references.
		return getAllReferences(2);
	}
	
	List<? extends ReferenceInfo> getOutgoingReferences(int itemId);
	
	
	public boolean hasEmailHeaders();
	
	public EmailHeaders getEmailHeaders();
	
	
	public int getNextAttachmentNumber();
	
	
	public List<N> getPageNames(
			ModerationMode moderationMode,
			RequestModerationParameters moderationParams,
			boolean hideErasedItems);
	
	

	public E getEntry(JournalRequest_ journalRequest);
	
	
	public List<? extends EntryInfo<J, E, R, I, T, N, A>> getHistory();
	
	
	public SingleReclassifyDetails getSingleReclassifyDetails(URLspec url);
	
	
	public MultiReclassifyDetails getMultiReclassifyDetails(URLspec url);
	

	public void loadRelationshipsForEdit(
			Context_ ctx,
			Collection<NewRelationship> result,
			Collection<String> messages);
	
	public void loadLabelsForEdit(
			Context_ ctx,
			I item,
			Collection<LabelName> result,
			Collection<TractionId> tractionIds,
			Collection<String> messages);
	
	
	public boolean isTextOnly();
	
	public R getMsg();
	
	
	/**
	 * Finds the items matching the query.
	 *
	 * @param query the fulltext query
	 * @param excludedItems the items to leave out
	 * @return a list of any matching items
	 */
	public List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> excludedItems);
	
	
	public String getCustomEntryType();
	
	/**
	 * Gets the resolved entry class.
	 *
	 * @return the resolved entry class
	 */
	public EntryClass getEntryClass();
	
	/**
	 * Gets the related data for IndexEntryType.
	 */
	public IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData();
	

	
	/**
	 * Gets the attachment infos of this entry.
	 * 
	 * @return the attachment infos
	 */
	public List<? extends AttachmentInfo> getAttachmentInfos();
	
	/**
	 * @param number
	 * @return true if the number is in the valid
	 *         range and corresponds to an attachment
	 *         as determined by the attachment number
	 *         of the corresponding attachment
	 *         reference.
	 */
	default boolean hasAttachment(int number) {
		// Numbers outside 0 to getNextAttachmentNumber() - 1 are rejected without scanning. Inside
		// that range, gaps such as deleted attachments still return false.
		if( number < 0 || number >= getNextAttachmentNumber() ) {
			return false;
		}
		return getAttachmentInfos()
				.stream()
				.anyMatch(info -> (info.getNumber() == number));
	}

	/**
	 * @param ctx
	 * @return the data for all attachments of this entry.
	 */
	public List<FileData> getAttachmentFileDatas(Context_ ctx);
	
	
	public EntryProperties getEntryProperties();
	
	public GetProperty getProperties();
	
	
	public Set<? extends User_> getMentionedUsers();
	
	
	/**
	 * Gets the embedded media item ids.
	 *
	 * @param journalRequest
	 * @return the embedded media item ids
	 */
	public List<T> getEmbeddedMediaIds(JournalRequest_ journalRequest);
	
	
	public LabelName getEntryLabelName();
	

	/**
	 * Returns the entry, with the given content - so that the
	 * original content is never changed.
	 *
	 * @param journalRequest
	 * @param subjectLine the alternative subject line
	 * @param summary the alternative summary
	 * @param preserveAttachments whether to keep the attachments
	 * @param attachments the attachments to include
	 * @param pageNameStates the name of the page, if page
	 * @return the alternative entry
	 */
	public Entry getEntryWithAlternativeContent(
			JournalRequest_ journalRequest,
			String subjectLine,
			String summary,
			boolean preserveAttachments,
			List<FileData> attachments,
			List<PageNameState> pageNameStates);
	
	
	/**
	 * Previews get ids from getPreviewEntryId, not from the plain entry id.
	 */
	public boolean isPreview();
	
	
	
	/** Sort based on {@link BasicEntryMetadata#getFqid()}, ascending. */
	public final static Comparator<EntryInfo<?, ?, ?, ?, ?, ?, ?>> FQIDS_ASCENDING =
			Comparator.comparing(BasicEntryMetadata::getFqid);
	
	/** Sort based on {@link BasicEntryMetadata#getFqid()}, descending. */
	public final static Comparator<EntryInfo<?, ?, ?, ?, ?, ?, ?>> FQIDS_DESCENDING =
			FQIDS_ASCENDING.reversed();
	
}
