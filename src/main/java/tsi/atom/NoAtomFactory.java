/*
 * Supplies a journal atom factory whose lookups find nothing. Project, label-name, reference-type
 * and ID requests all answer with the invalid or empty value of their type, whatever the
 * arguments. Only user lookups and fqid conversion do real work: users resolve solely to the
 * built-in visitor, superuser and owner instances, and fqid conversions delegate to the entry
 * helpers. Name-ID conversions answer -1, and the page-name methods throw
 * UnsupportedOperationException, so callers of this factory must not rely on page names. The class
 * declares no fields, so all state lives in the superclass.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.PreviewInfo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.admin.NoJournalInfo;
import tsi.entry;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;

/**
 * Factory for putative {@link Atom}s which have no corresponding tsiDb classes or instances.
 */
public final class NoAtomFactory extends AbstractDirectAtomFactory<NoJournalInfo, TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName> {
    /**
     * Initialize with the journal info.
     *
     * @param journalInfo The journal info
     */
    public NoAtomFactory(final NoJournalInfo journalInfo) {
        // The journal info goes to the superclass unchanged.
        super(journalInfo);
    }

    ////////////////////////
    //PROJECT

    @Override
    public final TsiDbProject getProject(final int projectId) {
        // Every project lookup returns the shared invalid singleton from TsiDbProject, so callers
        // should test validity rather than null.
        return TsiDbProject.invalid();
    }

    @Override
    public final TsiDbProject getProject(final String name) {
        return TsiDbProject.invalid();
    }

    @Override
    public final TsiDbProject getProject(final UUID uuid) {
        return TsiDbProject.invalid();
    }

    /**
     * The filter is never applied, and the result is an empty immutable list.
     */
    @Override
    public final List<TsiDbProject> getProjects(final Predicate<? super TsiDbProject> filter) {
        return Collections.emptyList();
    }

    @Override
    public Stream<TsiDbProject> projects(final Predicate<? super TsiDbProject> filter) {
        // This is the stream counterpart of getProjects: the filter is ignored and the stream is
        // empty.
        return Stream.empty();
    }

    ////////////////////////
    //USER

    @Override
    public final TsiDbUser getUser(final int userId) {
        // Only these three built-in account IDs resolve. For example, -126 yields the superuser
        // instance, while any other value, including 0 or a positive ID, yields invalid.
        return switch (userId) {
            case -1 -> TsiDbUser.visitor();
            case -126 -> TsiDbUser.superuser();
            case -69 -> TsiDbUser.owner();
            default -> TsiDbUser.invalid();
        };
    }

    @Override
    public final TsiDbUser getUser(final String userName) {
        // Switching on a null String throws NullPointerException, so null has to be turned into
        // the invalid user before the switch.
        if (userName == null) {
            return TsiDbUser.invalid();
        }

        // Matching is exact and case-sensitive, so "visitor" in lower case falls to the default
        // and returns invalid.
        return switch (userName) {
            case "Visitor" -> TsiDbUser.visitor();
            case "(super)" -> TsiDbUser.superuser();
            case "Owner" -> TsiDbUser.owner();
            default -> TsiDbUser.invalid();
        };
    }

    @Override
    public final TsiDbUser getUser(final UUID uuid) {
        // There is no UUID mapping here, so even the built-in users cannot be found by UUID.
        return TsiDbUser.invalid();
    }

    @Override
    public final List<TsiDbUser> getUsers(final Predicate<? super TsiDbUser> filter) {
        return Collections.emptyList();
    }

    @Override
    public Stream<TsiDbUser> users(final Predicate<? super TsiDbUser> filter) {
        return Stream.empty();
    }

    ////////////////////////
    //LABEL NAME

    @Override
    public final TsiDbLabelName getLabelName(final TsiDbProject project, final String labelName) {
        // Each label-name lookup routes through getInvalidLabelName, so overriding that one method
        // changes what all of them return.
        return getInvalidLabelName();
    }

    @Override
    public final TsiDbLabelName getLabelName(final TsiDbProject project, final LabelType labelType, final String labelName) {
        return getInvalidLabelName();
    }

    @Override
    public final TsiDbLabelName getLabelName(final long labelNameId) {
        return getInvalidLabelName();
    }

    @Override
    public final TsiDbLabelName getLabelName(final UUID uuid) {
        return getInvalidLabelName();
    }

    @Override
    public final boolean isSystemLabelName(long labelNameId) {
        // With no label names known, no ID is reported as a system label name.
        return false;
    }

    @Override
    public final TsiDbLabelName getLabelName(final TsiDbProject project, final RsProjectTypeValue ptv) {
        return getInvalidLabelName();
    }

    @Override
    public final List<TsiDbLabelName> getLabelNames(final int projectId) {
        // The project ID is ignored, and no label names are returned for any project.
        return Collections.emptyList();
    }

    @Override
    public final TsiDbLabelName getInvalidLabelName() {
        return TsiDbLabelName.newInvalid();
    }

    ////////////////////////
    //REFERENCE TYPE

    @Override
    public final TsiDbReferenceType getReferenceType(final long uniqueId) {
        // Reference-type lookups all go through getInvalidReferenceType in the same way.
        return getInvalidReferenceType();
    }

    @Override
    public final TsiDbReferenceType getReferenceType(final TsiDbLabelName labelName) {
        return getInvalidReferenceType();
    }

    @Override
    public final TsiDbReferenceType getStandardReferenceType(final String standardName) {
        return getInvalidReferenceType();
    }

    @Override
    public final TsiDbReferenceType getInvalidReferenceType() {
        return TsiDbReferenceType.newInvalid();
    }

    @Override
    public final List<TsiDbReferenceType> getUniqueCustomReferenceTypes() {
        return Collections.emptyList();
    }

    ////////////////////////
    //IDS

    @Override
    public final TsiDbTractionId getEntryId(long fqid) {
        // Each ID factory method in this section funnels into getInvalidId, whatever project,
        // entry, sub-ID or preview is passed.
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getEntryId(TsiDbProject project, int entryNumber) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getItemId(TsiDbProject project, int entryNumber, int itemId) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getItemId(long fqid, int itemId) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getItemNumberId(TsiDbProject project, int entryNumber, int itemNumber) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getAttachmentId(TsiDbProject project, int entryNumber, int attachmentId) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getAttachmentId(long fqid, int attachmentId) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getSectionId(TsiDbProject project, int entryNumber, String sectionId) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getId(long fqid, int subId, int idType) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getId(TsiDbProject project, int entryNumber, int subId, int idType) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getId(RsProjectEntryID pei) {
        return getInvalidId();
    }

    @Override
    public TsiDbTractionId getPreviewEntryId(long fqid, PreviewInfo preview) {
        return getInvalidId();
    }

    @Override
    public TsiDbTractionId getPreviewId(long fqid, int subId, int idType, PreviewInfo preview) {
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId loadId(GetProperty store) {
        // The property store is not read, so nothing is consumed from it.
        return getInvalidId();
    }

    @Override
    public final TsiDbTractionId getInvalidId() {
        return TsiDbTractionId.newInvalid();
    }

    ////////////////////////
    //UID MANGLEMENT

    @Override
    public final long fqid(final int projectId, final int entryId) {
        // Unlike the lookups above, this conversion does real work by delegating to entry.fqid.
        // The projectId and entryId methods below take a fqid apart through entry.projid and
        // entry.recid.
        return entry.fqid(projectId, entryId);
    }

    @Override
    public final int projectId(final long fqid) {
        return entry.projid(fqid);
    }

    @Override
    public final int entryId(final long fqid) {
        return entry.recid(fqid);
    }

    @Override
    public final long fqNameId(final int projectId, final int localNameId) {
        // Name IDs are not supported, so this and each following name-ID conversion returns -1
        // whatever the input.
        return -1;
    }

    @Override
    public final int localNameId(final long fqNameId) {
        return -1;
    }

    @Override
    public final int projectIdFromNameId(final long fqNameId) {
        return -1;
    }

    @Override
    public final int projectIdFromLabelNameId(long labelNameId) {
        return -1;
    }

    @Override
    public final int projectIdFromLabelNameUuid(final UUID labelNameUuid) {
        return -1;
    }

    /////////////////////////////
    //PAGE NAMES

    @Override
    public final TsiDbPageName getHistoricName(int projectId, String name, long fqmessid, ModerationMode mode) {
        // This factory cannot produce page names, so each page-name method, including the
        // protected getCurrentName overloads, throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public final TsiDbPageName getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean allowFromIdLookup) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final TsiDbPageName getHistoricName(String name, long fqnameid, ModerationMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final TsiDbPageName getCurrentName(int projid, String name, ModerationMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final TsiDbPageName getCurrentName(String name, long fqnameid, ModerationMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final Class<TsiDbTractionId> getTractionIdClass() {
        // This is the only method in this section that does not throw. It returns the
        // TsiDbTractionId type the factory is declared with.
        return TsiDbTractionId.class;
    }

    @Override
    protected final TsiDbTractionId getTractionId(TsiDbPageName pageName) {
        // No page name can be obtained from this factory, so mapping one to a traction ID is
        // unsupported as well.
        throw new UnsupportedOperationException();
    }
}
