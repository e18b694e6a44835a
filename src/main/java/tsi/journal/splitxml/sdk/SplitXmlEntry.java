/*
 * Binds the generic AbstractEntry to the split-XML journal by supplying concrete types for its
 * eight type parameters: journal info, entry and item data, project, user, id, page name and atom
 * factory. The private constructor passes every argument to the superclass, narrowing the request
 * and search result to the types the superclass takes. Metadata and atom lookups go through the
 * journalInfo held by the superclass. Simple accessors give fixed answers (0, null or false), and
 * the rest throw NotQuiteImplementedException, which must be unchecked because none of these
 * methods declares it.
 */
package tsi.journal.splitxml.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.search.SearchResult;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.EntryItemData;
import core.traction.sdk.ItemCollection;
import core.traction.sdk.LabelsQueryImpl;

import java.util.Date;
import java.util.Map;

import tsi.journal.splitxml.SplitXmlEntryInfo;
import tsi.journal.splitxml.SplitXmlMeta;
import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.journal.splitxml.atom.SplitXmlAtomFactory;
import tsi.journal.splitxml.atom.SplitXmlLabelName;
import tsi.journal.splitxml.atom.SplitXmlPageName;
import tsi.journal.splitxml.atom.SplitXmlProject;
import tsi.journal.splitxml.atom.SplitXmlTractionId;
import tsi.journal.splitxml.atom.SplitXmlUser;
import tsi.journal.splitxml.data.SplitXmlEntryData;
import tsi.journal.splitxml.data.SplitXmlItemData;
import tsi.sdk.JournalRequest_;

public final class SplitXmlEntry extends AbstractEntry<
        SplitXmlJournalInfo,
        SplitXmlEntryData,
        SplitXmlItemData,
        SplitXmlProject,
        SplitXmlUser,
        SplitXmlTractionId,
        SplitXmlPageName,
        SplitXmlAtomFactory> {

    /**
     * Private, so instances can only be created by code inside this class; each parameter is
     * passed on unchanged apart from the two casts below.
     */
    private SplitXmlEntry(final SplitXmlJournalInfo journalInfo,
            final SplitXmlTractionId tractionId,
            final SplitXmlTractionId originalId,
            final SplitXmlEntryInfo entryInfo,
            final SplitXmlEntryInfo originalEntryInfo,
            final CJournalRequest jrequest,
            final LabelsQueryImpl<SplitXmlLabelName> labelRequest,
            final ReferenceType commentReferenceType,
            final Map<String,String> dbQueryResult,
            final SearchResult<?> searchResult,
            final Reference sourceReference) {
        // The cast to JournalRequest_ fails with ClassCastException for a CJournalRequest of any
        // other class, while a null request passes through. The raw SearchResult cast drops the
        // wildcard so the argument fits the superclass signature, with no check on its element
        // type.
        super(journalInfo, tractionId, originalId, entryInfo, originalEntryInfo, (JournalRequest_) jrequest, labelRequest, commentReferenceType, dbQueryResult, (SearchResult) searchResult, sourceReference);
    }

    @Override
    public int getEntryType() {
        // Returns entry type 0 for every entry, whatever it was built from.
        return 0;
    }

    @Override
    public String getTitleURL(final TractionUrlGenerator urlgen) {
        // The generator is not consulted and null comes back, so no title link is produced.
        return null;
    }

    @Override
    public User getAuthor() {
        // Author and date answers come back empty, and nothing in this class reads entryInfo or
        // dbQueryResult to fill them.
        return null;
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public boolean hasUpdates() {
        // Consistent with getUpdateAuthor and getDateUpdated returning null: an entry that reports
        // no updates also has no update author or date.
        return false;
    }

    @Override
    public User getUpdateAuthor() {
        return null;
    }

    @Override
    public Date getDateUpdated() {
        return null;
    }

    @Override
    public boolean isMine() {
        // Returns false for every entry, whoever made the request.
        return false;
    }

    @Override
    public ReferenceSet getReferences() {
        // Throws instead of returning a set; the comment queries below behave the same way, so a
        // caller gets an exception before any count or target.
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean hasComments() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public int getCommentCount() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public Item getCommentTarget() {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Icon loadFirstEmbeddedImage() {
        // Null here means the entry reports no embedded image to load.
        return null;
    }

    @Override
    public LabelSet getAllLabels() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean wasErased() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isTextOnly() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public Entry.MetadataDisplayVolume getMetadataDisplayVolume() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public PageNameIterator getPageNames() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public int getStatus() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isDraft() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isPublished() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isLocked() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isHidden() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean hasPublished() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean hasDraft() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isCurrentPublished() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public boolean isCurrentDraft() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final boolean isHistoric() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final boolean isExact() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public TractionId getCurrentDraftId() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final TractionId getCurrentPublishedId() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final ReclassificationSummary getReclassificationSummary() {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final SplitXmlMeta meta() {
        // journalInfo is the field inherited from AbstractEntry; the narrowed SplitXmlMeta return
        // type lets split-XML code use the result without a cast.
        return journalInfo.meta();
    }

    @Override
    protected final SplitXmlAtomFactory atoms() {
        // Draws atoms from the same journal info object as meta().
        return journalInfo.atoms();
    }

    @Override
    protected final SplitXmlEntry reloadImpl(JournalRequest_ newJreq) {
        // Both reload paths throw, so neither a plain nor an exact reload with a new request
        // yields an entry.
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final SplitXmlEntry reloadExactImpl(JournalRequest_ newJreq) {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final boolean getInitIsComment() {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final ItemCollection<SplitXmlItemData> loadItems(JournalRequest_ useJreq) {
        // Item loading and getEntryItemData both throw, so no SplitXmlItemData is produced for an
        // entry.
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final EntryItemData<SplitXmlItemData> getEntryItemData() {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected final boolean wasSelfPublished() {
        throw new NotQuiteImplementedException();
    }

}
