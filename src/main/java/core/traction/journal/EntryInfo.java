package core.traction.journal;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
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

public interface EntryInfo<J extends JournalInfo<J>,
                           E extends AbstractEntry<J, R, I, ?, ?, T, N, A>,
                           R,
                           I,
                           T extends TractionId_,
                           N extends PageName_,
                           A extends AtomFactory<?, ?, T, ?, ?, N>>
        extends BasicEntryMetadata {
    /**
     * Orders entries by fqid alone, so two infos with the same fqid compare as equal.
     */
    public static final Comparator<EntryInfo<?, ?, ?, ?, ?, ?, ?>> FQIDS_ASCENDING = Comparator.comparing(BasicEntryMetadata::getFqid);

    public static final Comparator<EntryInfo<?, ?, ?, ?, ?, ?, ?>> FQIDS_DESCENDING = FQIDS_ASCENDING.reversed();

    @Override
    T getTractionId();

    T getOriginalTractionId();

    @Override
    J getJournalInfo();

    boolean isValid();

    /**
     * If this entry has a parent it checks if it's unpublished.
     *
     * @return true only if the entry has a parent and the parent is unpublished.
     */
    boolean hasUnpublishedParent(JournalRequest_ jrequest);

    int getItemCount();

    /**
     * Convert between one-based (for legacy code) and zero-based (for new code).
     */
    int getItemIdFromNumber(int number);

    SequencedSet<Integer> getItemIds();

    /**
     * Test if this version of the entry has a given itemId.
     */
    boolean hasItemId(int itemId);

    /**
     * Test if any version of this entry has had this item id.
     * <p/>
     * Note: Itemid 0 is treated as always being present, even in entries which don't have such a thing.
     */
    default boolean hasEverHadItemId(int itemId) {
        if (itemId == 0) {
            return true;
        }

        return getHistory().stream()
                           .anyMatch(version -> version.hasItemId(itemId));
    }

    List<Integer> getItemIDsWithLabel(long labelNameId);

    List<Long> getCurrentLabelNameIDs(int itemId);

    /**
     * Argument 1 selects incoming references for all items, and 2 selects outgoing ones.
     */
    default List<? extends ReferenceInfo> getIncomingReferences() {
        return getAllReferences(1);
    }

    List<? extends ReferenceInfo> getIncomingReferences(int itemId);

    default List<? extends ReferenceInfo> getOutgoingReferences() {
        return getAllReferences(2);
    }

    List<? extends ReferenceInfo> getOutgoingReferences(int itemId);

    boolean hasEmailHeaders();

    EmailHeaders getEmailHeaders();

    int getNextAttachmentNumber();

    List<N> getPageNames(ModerationMode itemModerationMode, RequestModerationParameters moderationParams, boolean currentItemNumberOnly);

    E getEntry(JournalRequest_ jrequest);

    @Override
    List<? extends EntryInfo<J, E, R, I, T, N, A>> getHistory();

    SingleReclassifyDetails getSingleReclassifyDetails(URLspec urlSpec);

    MultiReclassifyDetails getMultiReclassifyDetails(URLspec urlSpec);

    void loadRelationshipsForEdit(Context_ ctx, Collection<NewRelationship> into, Collection<String> propsToLoad);

    boolean isTextOnly();

    R getMsg();

    List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> matchingItems);

    String getCustomEntryType();

    EntryClass getEntryClass();

    IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData();

    List<? extends AttachmentInfo> getAttachmentInfos();

    /**
     * Numbers outside zero to getNextAttachmentNumber minus one are rejected before the attachment
     * infos are loaded. Inside that range the number may still be absent, for example after
     * removal.
     */
    default boolean hasAttachment(int number) {
        if ((number < 0) || (number >= getNextAttachmentNumber())) {
            return false;
        }

        return getAttachmentInfos().stream()
                                   .anyMatch(info -> info.getNumber() == number);
    }

    /**
     * Returns the value of this entry's attachments as FileDatas.
     */
    List<FileData> getAttachmentFileDatas(Context_ ctx);

    /**
     * Return an EntryProperties wrapper for this EntryInfo's properties.
     */
    tsi.EntryProperties getEntryProperties();

    GetProperty getProperties();

    Set<? extends User_> getMentionedUsers();

    List<T> getEmbeddedMediaIds(JournalRequest_ jrequest);

    LabelName getEntryLabelName();

    @Override
    default EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo() {
        return this;
    }

    Entry getEntryWithAlternativeContent(JournalRequest_ jrequest,
                                         String replacementHeaders,
                                         String replacementContent,
                                         boolean usePageNames,
                                         List<FileData> attachments,
                                         List<PageNameState> pageNames);

    /**
     * @return true if this entry is a preview entry, false in all other cases
     */
    boolean isPreview();
}
