/*
 * Atom factory that builds TsiDb atoms on demand, with no caching of its own. It calls static
 * factory methods on the atom classes and queries the tsiDb Meta and Passwd lookups and the entry
 * and pagenamehistory id helpers. Label names arrive as view-formatted strings, type/value pairs,
 * typed strings or numeric ids. When the local name carries the entry type prefix and a usable
 * number, the result is an entry label name tied to a traction id from getEntryId; otherwise it is
 * a plain label name. Uuid-based label name lookups yield invalid or -1 results.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.PreviewInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.TsiDbUserInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.pagenamehistory;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.tsiDb;
import tsi.view.XRefVerb;

public final class DirectTsiDbAtomFactory extends AbstractDirectAtomFactory<TsiDbJournalInfo, TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName> implements TsiDbAtomFactory {
    public DirectTsiDbAtomFactory(TsiDbJournalInfo journalInfo) {
        super(journalInfo);
    }

    @Override
    public final TsiDbProject getProject(int projectId) {
        return TsiDbProject.forProjectId(projectId);
    }

    @Override
    public final TsiDbProject getProject(String projectName) {
        return TsiDbProject.forProjectName(projectName);
    }

    @Override
    public final TsiDbProject getProject(UUID uid) {
        return TsiDbProject.forProjectUuid(uid);
    }

    @Override
    public Stream<TsiDbProject> projects(Predicate<? super TsiDbProject> filter) {
        return tsiDb.Meta.projects(this, filter);
    }

    @Override
    public TsiDbUser getUser(int userId) {
        return TsiDbUser.forUserId(userId);
    }

    @Override
    public final TsiDbUser getUser(String userName) {
        return TsiDbUser.forUserName(userName);
    }

    @Override
    public final TsiDbUser getUser(UUID uid) {
        return TsiDbUser.forUserUuid(uid);
    }

    @Override
    public TsiDbUser getUser(TsiDbUserInfo userInfo) {
        return TsiDbUser.forUserInfo(userInfo);
    }

    @Override
    public final List<TsiDbUser> getUsers(Predicate<? super TsiDbUser> filter) {
        return tsiDb.Passwd.getUsers(this, filter);
    }

    @Override
    public final Stream<TsiDbUser> users(Predicate<? super TsiDbUser> filter) {
        return tsiDb.Passwd.users(this, filter);
    }

    @Override
    public final TsiDbLabelName getLabelName(TsiDbProject project, String labelNameViewFormatted) {
        if (LabelType.ENTRY.hasTypePrefix(labelNameViewFormatted)) {
            // A negative entry number means no entry number could be taken from the local name, so
            // the warning is logged and the string falls through to an ordinary label name.
            int entryNumber = LabelName_.getEntryIdFromLocalName(labelNameViewFormatted);
            if (entryNumber >= 0) {
                return TsiDbEntryLabelName.createExisting(getEntryId(project, entryNumber), labelNameViewFormatted);
            }
            Debug.logWarning("Label name string was " + labelNameViewFormatted);
        }
        return TsiDbLabelName.createExisting(project, labelNameViewFormatted);
    }

    @Override
    public final TsiDbLabelName getLabelName(TsiDbProject project, LabelType labelType, String labelString) {
        // The category id is found from the Meta lookup string built from type and text under the
        // project's id; the leading argument 1 matches the one the id-based lookups pass to
        // findSymbol.
        int catId = tsiDb.Meta.findIndex(1, project.getId(), TsiDbAtomUtil.getLabelNameStringForMetaLookup(labelType, labelString));
        if (LabelType.ENTRY == labelType) {
            // If labelString does not convert, the -1 fallback becomes the entry number passed to
            // getEntryId.
            return new TsiDbEntryLabelName(catId, getEntryId(project, NativeTypeConversion.stringToInt(labelString, -1)));
        }
        return new TsiDbLabelName(catId);
    }

    @Override
    public final TsiDbLabelName getLabelName(long labelNameId) {
        // The cast keeps only the low 32 bits as the category id: for example, an id of (5L << 32)
        // | 42 gives category 42. The project part comes from TsiDbAtomUtil.
        int catId = (int) labelNameId;
        int projId = projectIdFromLabelNameId(labelNameId);
        String localName = tsiDb.Meta.findSymbol(1, projId, catId);
        // Only entry-prefixed names with a non-negative number become entry label names. A failed
        // number parse quietly yields a plain label name, unlike the string overload, which logs a
        // warning.
        if (LabelType.ENTRY.hasTypePrefix(localName)) {
            int entryNumber = LabelName_.getEntryIdFromLocalName(localName);
            if (entryNumber >= 0) {
                return new TsiDbEntryLabelName(catId, getEntryId(getProject(projId), entryNumber));
            }
        }
        return new TsiDbLabelName(catId);
    }

    @Override
    public final TsiDbLabelName getLabelName(UUID labelNameUuid) {
        // Uuid lookups are not backed by any data here, so every uuid gives an invalid label name.
        return TsiDbLabelName.newInvalid();
    }

    @Override
    public final boolean isSystemLabelName(long labelNameId) {
        int catId = (int) labelNameId;
        String localName = tsiDb.Meta.findSymbol(1, projectIdFromLabelNameId(labelNameId), catId);
        // An id with no symbol in Meta is reported as not a system label name.
        if (localName == null) {
            return false;
        }
        return LabelType.hasSystemTypePrefix(localName);
    }

    @Override
    public final TsiDbLabelName getLabelName(TsiDbProject project, RsProjectTypeValue ptv) {
        // For entry types, the number is parsed from the value after everything up to and
        // including the first colon is stripped. For example, a value of "p:12" yields entry
        // number 12, while the view-formatted string still keeps the full value.
        if (LabelType.ENTRY.name.equals(ptv.type)) {
            String labelNameWithoutType = ptv.value;
            int colon = labelNameWithoutType.indexOf(':');
            if (colon != -1) {
                labelNameWithoutType = labelNameWithoutType.substring(colon + 1);
            }
            String labelNameViewFormatted = ptv.type + ":" + ptv.value;
            // A project name carried by the pair overrides the project argument.
            if (ptv.projectName != null) {
                project = getProject(ptv.projectName);
            }
            TsiDbTractionId entryId = getEntryId(project, NativeTypeConversion.stringToInt(labelNameWithoutType, -1));
            TsiDbLabelName ret = TsiDbEntryLabelName.createExisting(entryId, labelNameViewFormatted);
            // When the existing entry label name is invalid and the pair's action is 101, a new
            // entry label name is created for the same traction id instead.
            if (!ret.isValid() && ptv.action == 101) {
                ret = TsiDbNewEntryLabelName.createInstanceNormal(entryId);
            }
            return ret;
        }
        // Non-entry types pass the whole pair to TsiDbLabelName.create.
        return TsiDbLabelName.create(project, ptv);
    }

    @Override
    public final List<TsiDbLabelName> getLabelNames(int projectId) {
        return tsiDb.Meta.getProjectCats(projectId);
    }

    @Override
    public final TsiDbLabelName getInvalidLabelName() {
        return TsiDbLabelName.newInvalid();
    }

    /*
     * Reference Type
     */

    @Override
    public final TsiDbReferenceType getReferenceType(long rtypeId) {
        // The long id is narrowed to int before the lookup, so only its low 32 bits are used.
        return TsiDbReferenceType.fromUniqueId((int) rtypeId);
    }

    @Override
    public final TsiDbReferenceType getReferenceType(TsiDbLabelName name) {
        return TsiDbReferenceType.fromLabelName(name);
    }

    @Override
    public final List<TsiDbReferenceType> getUniqueCustomReferenceTypes() {
        // Collects one reference type per distinct local name across all projects, taking active
        // verbs before inactive ones, so the first project that defines a name wins. Seeding the
        // seen set with the standard names keeps out any custom verb whose local name matches a
        // standard type.
        List<TsiDbReferenceType> customXrefVerbs = new ArrayList<TsiDbReferenceType>();
        Set<String> seenTypeNames = new HashSet<String>(ReferenceType.getStandardNames());
        for (TsiDbProject project : getProjects()) {
            // Project ids are narrowed to short for the Meta lookup and XRefVerb, so values
            // outside -32768..32767 do not keep their value.
            short projectId = (short) project.getId();
            List<String> verbs;
            verbs = tsiDb.Meta.getList(LabelType.RESPONSE.getName(), projectId, false, ActiveStatusFilter.ACTIVE);
            if (verbs != null) {
                for (String vName : verbs) {
                    addUnique(vName, projectId, customXrefVerbs, seenTypeNames);
                }
            }
            verbs = tsiDb.Meta.getList(LabelType.RESPONSE.getName(), projectId, false, ActiveStatusFilter.INACTIVE);
            if (verbs != null) {
                for (String vName : verbs) {
                    addUnique(vName, projectId, customXrefVerbs, seenTypeNames);
                }
            }
        }
        return customXrefVerbs;
    }
    
    /**
     * Deduplicates by the local name of the resolved reference type, not by the raw verb name. It
     * adds to the set and the list together, so the two stay in step.
     */
    private final void addUnique(String verbName, short pid, List<TsiDbReferenceType> customXrefVerbs, Set<String> seenTypeNames) {
        TsiDbReferenceType refType = getReferenceType(new XRefVerb(verbName, pid));
        String localName = refType.getLocalName();
        if (!seenTypeNames.contains(localName)) {
            seenTypeNames.add(localName);
            customXrefVerbs.add(refType);
        }
    }

    @Override
    public final TsiDbReferenceType getStandardReferenceType(String referenceName) {
        return TsiDbReferenceType.fromStandardName(referenceName);
    }

    /**
     * Resolves a standard reference type from its numeric constant rather than from its name.
     */
    public final TsiDbReferenceType getStandardReferenceType(int constant) {
        return TsiDbReferenceType.fromStandardTypeConstant(constant);
    }

    @Override
    public final TsiDbReferenceType getInvalidReferenceType() {
        return TsiDbReferenceType.newInvalid();
    }

    /*
     * Traction id
     */

    @Override
    public final TsiDbTractionId getEntryId(TsiDbProject project, int entryNumber) {
        return TsiDbTractionId.getEntryId(project, entryNumber);
    }

    @Override
    public final TsiDbTractionId getItemId(TsiDbProject project, int entryNumber, int itemId) {
        return TsiDbTractionId.getItemId(project, entryNumber, itemId);
    }

    @Override
    public final TsiDbTractionId getItemId(long entryId, int subId) {
        return TsiDbTractionId.getItemId(entryId, subId);
    }

    @Override
    public final TsiDbTractionId getItemNumberId(TsiDbProject project, int entryNumber, int itemNumber) {
        return TsiDbTractionId.getItemNumberId(project, entryNumber, itemNumber);
    }

    @Override
    public final TsiDbTractionId getAttachmentId(TsiDbProject project, int entryNumber, int attachmentId) {
        return TsiDbTractionId.getAttachmentId(project, entryNumber, attachmentId);
    }

    @Override
    public final TsiDbTractionId getAttachmentId(long entryId, int itemId) {
        return TsiDbTractionId.getAttachmentId(entryId, itemId);
    }

    @Override
    public final TsiDbTractionId getSectionId(TsiDbProject project, int entryNumber, String sectionName) {
        return TsiDbTractionId.getSectionId(project, entryNumber, sectionName);
    }

    @Override
    public final TsiDbTractionId getId(long entryId, int itemId, int sectionId) {
        return TsiDbTractionId.getId(entryId, itemId, sectionId);
    }

    @Override
    public final TsiDbTractionId getId(TsiDbProject project, int entryNumber, int itemId, int sectionId) {
        return TsiDbTractionId.getId(project, entryNumber, itemId, sectionId);
    }

    @Override
    public final TsiDbTractionId getId(RsProjectEntryID pei) {
        return TsiDbTractionId.forRapidSelectorId(pei);
    }

    @Override
    public final TsiDbTractionId getPreviewEntryId(long entryId, PreviewInfo previewInfo) {
        // Entry-level preview: calls the same TsiDbTractionId preview factory as getPreviewId,
        // with item id -1 and section id 0.
        return TsiDbTractionId.getPreviewId(entryId, -1, 0, previewInfo);
    }

    @Override
    public final TsiDbTractionId getPreviewId(long entryId, int itemId, int sectionId, PreviewInfo previewInfo) {
        return TsiDbTractionId.getPreviewId(entryId, itemId, sectionId, previewInfo);
    }

    @Override
    public final TsiDbTractionId loadId(GetProperty props) {
        // A blank id is created and then filled from the properties, so loadInstance must run
        // before the id is returned.
        TsiDbTractionId ret = new TsiDbTractionId();
        ret.loadInstance(props);
        return ret;
    }

    @Override
    public final TsiDbTractionId getInvalidId() {
        return TsiDbTractionId.newInvalid();
    }

    /*
     * Project, entry, and page name ids
     */

    @Override
    public final long fqid(int projectId, int entryId) {
        // The entry helpers pack a project id and an entry id into one long fqid; projectId and
        // entryId below take its two parts back out.
        return entry.fqid(projectId, entryId);
    }

    @Override
    public final int projectId(long fqid) {
        return entry.projid(fqid);
    }

    @Override
    public final int entryId(long fqid) {
        return entry.recid(fqid);
    }

    @Override
    public final long fqNameId(int projectId, int localNameId) {
        // The project id is narrowed to short, so only values in -32768..32767 keep their value;
        // for example, 40000 becomes -25536.
        return pagenamehistory.idfromidx((short) projectId, localNameId);
    }

    @Override
    public final int localNameId(long fqNameId) {
        return pagenamehistory.pagenameidx(fqNameId);
    }

    @Override
    public final int projectIdFromNameId(long fqNameId) {
        return pagenamehistory.projidFromPageNameId(fqNameId);
    }

    @Override
    public final int projectIdFromLabelNameId(long fqNameId) {
        return TsiDbAtomUtil.projectIdPartFromLabelNameId(fqNameId);
    }

    @Override
    public final int projectIdFromLabelNameUuid(UUID uid) {
        // Label names carry no uuid here, so every uuid maps to project -1.
        return -1;
    }

    /*
     * Page name
     */

    @Override
    public final TsiDbPageName getHistoricName(int projectId, String pageNameString, long entryId, ModerationMode mode) {
        return new TsiDbPageName(projectId, pageNameString, entryId, mode, null);
    }

    @Override
    public final TsiDbPageName getHistoricName(String projectViewFormatted, long nameId, ModerationMode mode) {
        // The name-id form passes -1L as the entry id, while getCurrentName's name-id form below
        // passes -101L.
        return new TsiDbPageName(projectViewFormatted, nameId, -1L, mode, null);
    }

    @Override
    public final TsiDbPageName getNameByNameLinkId(String nameHistoryId, ModerationMode mode, boolean stealNameId) {
        // Lookup by name link id is not supported by this factory, so every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final TsiDbReferenceType getReferenceType(XRefVerb verb) {
        return TsiDbReferenceType.fromXRefVerb(verb);
    }

    @Override
    public final TsiDbLabelName getEntryLabelName(TsiDbTractionId entryTractionId) {
        return TsiDbEntryLabelName.create(entryTractionId);
    }

    @Override
    public final TsiDbLabelName getEntryLabelName(TsiDbEntryInfo entryInfo) {
        return TsiDbEntryLabelName.create(entryInfo);
    }

    @Override
    protected final TsiDbPageName getCurrentName(int projectId, String pageNameString, ModerationMode mode) {
        // Current names use the constructor that takes no entry id.
        return new TsiDbPageName(projectId, pageNameString, mode, null);
    }

    @Override
    protected final TsiDbPageName getCurrentName(String projectViewFormatted, long nameId, ModerationMode mode) {
        return new TsiDbPageName(projectViewFormatted, nameId, -101L, mode, null);
    }

    @Override
    protected final Class<TsiDbTractionId> getTractionIdClass() {
        return TsiDbTractionId.class;
    }

    @Override
    protected final TsiDbTractionId getTractionId(TsiDbPageName pageName) {
        // The page name works out its own traction id, with this factory passed along to it.
        return pageName.getTractionId(this);
    }
}
