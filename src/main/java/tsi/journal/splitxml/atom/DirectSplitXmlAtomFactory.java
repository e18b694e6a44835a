/*
 * Uncached split-XML atom factory built on AbstractDirectAtomFactory. Its generic arguments fix
 * the journal info, project, user, traction id, label name, reference type and page name types it
 * deals in. The constructor is package-private, so code outside this package gets an instance from
 * SplitXmlAtomUtil.createAtomFactory. In a caching setup one instance plays two roles: it is the
 * loader source that SplitXmlAtomCache.createInstance reads from, and it is the delegate that
 * CachingSplitXmlAtomFactory wraps. Its methods map lookup keys such as numeric ids, names, UUIDs
 * and fully qualified ids to those atom types.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.PreviewInfo;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;

public final class DirectSplitXmlAtomFactory extends AbstractDirectAtomFactory<SplitXmlJournalInfo, SplitXmlProject, SplitXmlUser, SplitXmlTractionId, SplitXmlLabelName, SplitXmlReferenceType, SplitXmlPageName> implements SplitXmlAtomFactory {

    /**
     * The journal info is held by the base class. getJournalInfo is not declared here, so it comes
     * from the base, and SplitXmlAtomCache.createInstance calls it to get this journal's admin
     * factory.
     */
    DirectSplitXmlAtomFactory(SplitXmlJournalInfo journalInfo) {
        super(journalInfo);
    }


    @Override
    public SplitXmlProject getProject(int projectId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlProject getProject(String name) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlProject getProject(UUID uuid) {
        throw new NotQuiteImplementedException();
    }

    public Stream<SplitXmlProject> projects(Predicate<? super SplitXmlProject> filter) {
        throw new NotQuiteImplementedException();
    }


    @Override
    public SplitXmlUser getUser(int userId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlUser getUser(String userName) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlUser getUser(UUID uuid) {
        throw new NotQuiteImplementedException();
    }

    public List<SplitXmlUser> getUsers(Predicate<? super SplitXmlUser> filter) {
        throw new NotQuiteImplementedException();
    }

    public Stream<SplitXmlUser> users(Predicate<? super SplitXmlUser> filter) {
        throw new NotQuiteImplementedException();
    }


    @Override
    public SplitXmlLabelName getLabelName(SplitXmlProject project, String labelName) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlLabelName getLabelName(SplitXmlProject project, LabelType labelType, String labelName) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlLabelName getLabelName(long labelNameId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlLabelName getLabelName(UUID uuid) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlLabelName getLabelName(SplitXmlProject project, RsProjectTypeValue ptv) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlLabelName getInvalidLabelName() {
        throw new NotQuiteImplementedException();
    }

    public List<SplitXmlLabelName> getLabelNames(int projectId) {
        throw new NotQuiteImplementedException();
    }


    @Override
    public SplitXmlReferenceType getReferenceType(long uniqueId) {
        throw new NotQuiteImplementedException();
    }

    /**
     * SplitXmlLabelName.getReferenceType calls this method on the current journal's factory,
     * passing the label name itself as the key.
     */
    @Override
    public SplitXmlReferenceType getReferenceType(SplitXmlLabelName labelName) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlReferenceType getStandardReferenceType(String standardName) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlReferenceType getInvalidReferenceType() {
        throw new NotQuiteImplementedException();
    }

    public List<SplitXmlReferenceType> getUniqueCustomReferenceTypes() {
        throw new NotQuiteImplementedException();
    }


    @Override
    public SplitXmlTractionId getEntryId(long fqid) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getEntryId(SplitXmlProject project, int entryNumber) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getItemId(SplitXmlProject project, int entryNumber, int itemId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getItemId(long fqid, int itemId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getItemNumberId(SplitXmlProject project, int entryNumber, int itemNumber) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getAttachmentId(SplitXmlProject project, int entryNumber, int attachmentId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getAttachmentId(long fqid, int attachmentId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getSectionId(SplitXmlProject project, int entryNumber, String sectionId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getId(long fqid, int subId, int idType) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getId(SplitXmlProject project, int entryNumber, int subId, int idType) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getId(RsProjectEntryID pei) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getPreviewEntryId(long fqid, PreviewInfo preview) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getPreviewId(long fqid, int subId, int idType, PreviewInfo preview) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId loadId(GetProperty store) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlTractionId getInvalidId() {
        throw new NotQuiteImplementedException();
    }


    @Override
    public long fqid(int projectId, int entryId) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public int projectId(long fqid) {
        throw new NotQuiteImplementedException();
    }

    public int entryId(long fqid) {
        throw new NotQuiteImplementedException();
    }

    public long fqNameId(int projectId, int localNameId) {
        throw new NotQuiteImplementedException();
    }

    public int localNameId(long fqNameId) {
        throw new NotQuiteImplementedException();
    }

    public int projectIdFromNameId(long fqNameId) {
        throw new NotQuiteImplementedException();
    }

    public int projectIdFromLabelNameUuid(UUID labelNameUuid) {
        throw new NotQuiteImplementedException();
    }

    public int projectIdFromLabelNameId(long labelNameId) {
        throw new NotQuiteImplementedException();
    }


    /**
     * The two key forms used by the page-name methods, a project id with a name or a name with a
     * fully qualified name id, match the two SplitXmlPageName constructors.
     */
    @Override
    public SplitXmlPageName getHistoricName(int projectId, String name, long fqmessid, ModerationMode mode) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlPageName getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean preview) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public SplitXmlPageName getHistoricName(String name, long fqnameid, ModerationMode mode) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Protected overrides, so these are reached from the base class or this package rather than
     * from outside callers.
     */
    @Override
    protected SplitXmlPageName getCurrentName(int projid, String name, ModerationMode mode) {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected SplitXmlPageName getCurrentName(String name, long fqnameid, ModerationMode mode) {
        throw new NotQuiteImplementedException();
    }

    protected Class<SplitXmlTractionId> getTractionIdClass() {
        throw new NotQuiteImplementedException();
    }

    /**
     * Maps a page name back to its traction id; like getCurrentName, it is a protected hook rather
     * than public API.
     */
    @Override
    protected SplitXmlTractionId getTractionId(SplitXmlPageName pageName) {
        throw new NotQuiteImplementedException();
    }
}
