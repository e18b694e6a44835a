/*
 * Builds identifiers for entries, items, attachments, sections and previews in the split-XML
 * journal, each one pairing a project with a 64-bit fqid plus either a number and a numeric type
 * code or a section string. Every static factory reaches the current journal's atom factory
 * through atoms(). That factory turns a project id and entry number into an fqid, and turns an
 * fqid back into its project, so each factory needs either a project or an fqid. The draft,
 * published, history, label and existence queries answer with fixed null, zero or false values.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import java.util.Objects;

import tsi.journal.splitxml.admin.SplitXmlAdminFactory;
import tsi.rs.RsProjectEntryID;

public final class SplitXmlTractionId extends TractionId_ {
    /**
     * The atom factory is looked up from the current journal info on every call rather than kept
     * in a field, so an id is always built against whichever journal is current at that moment.
     */
    private static final SplitXmlAtomFactory atoms() {
        return SplitXmlAdminFactory.getCurrentSplitXmlJournalInfo().atoms();
    }

    public static final SplitXmlTractionId newInvalid() {
        // The invalid id uses the invalid project, -1 for both the fqid and the number, type 0 and
        // no preview pieces.
        return new SplitXmlTractionId(atoms().getInvalidProject(), -1L, -1, 0, null);
    }

    public static final SplitXmlTractionId getPreviewId(long fqid, int entryNumber, int type, PreviewInfo pieces) {
        // The project is recovered from the fqid through projectId, so the fqid must have been
        // produced by the same atom factory for a project it knows.
        return new SplitXmlTractionId(atoms().getProject(atoms().projectId(fqid)), fqid, entryNumber, type, pieces);
    }

    public static final SplitXmlTractionId getEntryId(SplitXmlProject project, int entryNumber) {
        Objects.requireNonNull(project, "Project");
        // The entry number is encoded only inside the fqid; the number slot is -1 and the type is
        // 0, whereas the item and attachment factories put their own id in that slot.
        return new SplitXmlTractionId(project, atoms().fqid(project.getId(), entryNumber), -1, 0,
                null);
    }

    public static final SplitXmlTractionId getItemId(SplitXmlProject project, int entryNumber, int itemID) {
        Objects.requireNonNull(project, "Project");
        // Both getItemId overloads use type code 3, so an item id built from a project and an
        // entry number matches one built from the resulting fqid.
        return new SplitXmlTractionId(project, atoms().fqid(project.getId(), entryNumber), itemID, 3,
                null);
    }

    public static final SplitXmlTractionId getItemId(long fqid, int itemID) {
        return new SplitXmlTractionId(atoms().getProject(atoms().projectId(fqid)), fqid, itemID,
                3, null);
    }

    public static final SplitXmlTractionId getItemNumberId(SplitXmlProject project, int entryNumber, int itemNumber) {
        Objects.requireNonNull(project, "Project");
        // Item numbers use type code 1, which keeps them distinct from item ids (type 3) that
        // carry the same kind of integer.
        return new SplitXmlTractionId(project, atoms().fqid(project.getId(), entryNumber), itemNumber,
                1, null);
    }

    public static final SplitXmlTractionId getAttachmentId(SplitXmlProject project, int entryNumber, int attachmentID) {
        Objects.requireNonNull(project, "Project");
        // Attachment ids use type code 2 in both overloads.
        return new SplitXmlTractionId(project, atoms().fqid(project.getId(), entryNumber), attachmentID,
                2, null);
    }

    public static final SplitXmlTractionId getAttachmentId(long fqid, int attachmentID) {
        return new SplitXmlTractionId(atoms().getProject(atoms().projectId(fqid)), fqid,
                attachmentID, 2, null);
    }

    public static final SplitXmlTractionId getSectionId(SplitXmlProject project, int entryNumber, String sectionID) {
        Objects.requireNonNull(project, "Project");
        // Section ids use the string-keyed super constructor, which takes the section string and
        // no number or type code.
        return new SplitXmlTractionId(project, atoms().fqid(project.getId(), entryNumber), sectionID, null);
    }

    public static final SplitXmlTractionId getId(SplitXmlProject project, long fqid, int entryNumber, int type) {
        Objects.requireNonNull(project, "Project");
        // The fqid is used exactly as given and is never recomputed from the project and entry
        // number, so the caller must keep the two consistent.
        return new SplitXmlTractionId(project, fqid, entryNumber, type, null);
    }

    public static final SplitXmlTractionId getId(long fqid, int entryNumber, int type) {
        return new SplitXmlTractionId(atoms().getProject(atoms().projectId(fqid)), fqid, entryNumber,
                type, null);
    }

    /**
     * Creates a TractionId from the partial project/entry information of a rapid selector id.
     *
     * @param pei the partial data to build the TractionId from.
     */
    public static final SplitXmlTractionId forRapidSelectorId(RsProjectEntryID pei) {
        return new SplitXmlTractionId(pei);
    }

    public SplitXmlTractionId() {
    }

    @Override
    protected final long fqid(int projectId, int entryNumber) {
        // Sends the base class's fqid computation to the same atom factory the static factories
        // use, so fqids are encoded the same way on both sides.
        return atoms().fqid(projectId, entryNumber);
    }

    private SplitXmlTractionId(SplitXmlProject proj, long fqid, int entryNumber, int type, PreviewInfo pieces) {
        super(proj, fqid, entryNumber, type, pieces);
    }

    private SplitXmlTractionId(SplitXmlProject proj, long fqid, String sectionID, PreviewInfo pieces) {
        super(proj, fqid, sectionID, pieces);
    }

    private SplitXmlTractionId(RsProjectEntryID pei) {
        super(pei);
    }

    @Override
    protected final TractionId_ currentDraftForRealEntry() {
        return null;
    }

    @Override
    protected final TractionId_ currentPublishedForRealEntry() {
        return null;
    }

    @Override
    protected long originalFqidForRealEntry() {
        return 0;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public LabelName getLabelName() {
        return null;
    }

    @Override
    public TractionId getLatestFromHistory() {
        return null;
    }
}
