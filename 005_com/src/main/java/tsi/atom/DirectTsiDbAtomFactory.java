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

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.pagenamehistory;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.tsiDb;
import tsi.view.XRefVerb;

/**
 * A concrete {@code AtomFactory} implementation for TsiDb entry data, bound to a
 * {@linkplain TsiDbJournalInfo journal}.
 */
public final class DirectTsiDbAtomFactory extends AbstractDirectAtomFactory<TsiDbJournalInfo, TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName>
		implements TsiDbAtomFactory 
{

	/** Create an atom factory for the given {@code journalInfo}. */
	public DirectTsiDbAtomFactory(TsiDbJournalInfo journalInfo)
	{
		super(journalInfo);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbProject#forProjectId(int)}. */
	@Override public final TsiDbProject getProject(int id) 
	{
		return TsiDbProject.forProjectId(id); 
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbProject#forProjectName(String)}. */
	@Override public final TsiDbProject getProject(String name) 
	{
		return TsiDbProject.forProjectName(name); 
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbProject#forProjectUuid(UUID)}. */
	@Override public final TsiDbProject getProject(UUID uuid) 
	{
		return TsiDbProject.forProjectUuid(uuid); 
	}
	
	/** {@inheritDoc} This implementation returns {@code tsiDb.Meta.getProjectList(statusFilter)}. */
	@Override public final List<TsiDbProject> getProjects(ActiveStatusFilter statusFilter) 
	{
		return tsiDb.Meta.getProjectList(statusFilter);
	}

	@Override
	public TsiDbUser getUser(int userId) 
	{
		return TsiDbUser.forUserId(userId); 
	}
	
	@Override
	public final TsiDbUser getUser(String userName) 
	{
		return TsiDbUser.forUserName(userName); 
	}
	
	@Override
	public final TsiDbUser getUser(UUID uuid) 
	{
		return TsiDbUser.forUserUuid(uuid); 
	}
	
	@Override
	public final List<TsiDbUser> getUsers(ActiveStatusFilter statusFilter) 
	{
		return tsiDb.Passwd.getUsers(statusFilter); 
	}

	@Override
	public final TsiDbLabelName getLabelName(TsiDbProject project, String labelNameViewFormatted)
	{
		// Only names with the entry type prefix are parsed as entry numbers; all others become
		// plain label names.
		if (LabelType.ENTRY.hasTypePrefix(labelNameViewFormatted)) {
			int entryNumber = LabelName_.getEntryIdFromLocalName(labelNameViewFormatted);
			// A negative result means the text after the prefix is not a usable entry number, so a
			// warning is logged and the plain label name is used.
			if (entryNumber >= 0) {
				return TsiDbEntryLabelName.createExisting(getEntryId(project, entryNumber), labelNameViewFormatted);
			}
			
			Debug.logWarning("Label name string was " + labelNameViewFormatted);
		}
		//Default for invalid and all unrecognized
		return TsiDbLabelName.createExisting(project, labelNameViewFormatted);
	}
	
	@Override
	public final TsiDbLabelName getLabelName(TsiDbProject project, LabelType labelType, String labelName)
	{
		// The meta index is looked up for every label type, including entry labels, because the
		// entry label also needs this category id.
		int catId = tsiDb.Meta.findIndex(1, project.getId(), TsiDbAtomUtil.getLabelNameStringForMetaLookup(labelType, labelName));

		if (LabelType.ENTRY == labelType) {
			// Text that is not a number is turned into entry number -1 instead of throwing.
			return new TsiDbEntryLabelName(catId, getEntryId(project, NativeTypeConversion.stringToInt(labelName, -1)));
		} else
			return new TsiDbLabelName(catId);
	}
	
	@Override
	public final TsiDbLabelName getLabelName(long labelNameId) 
	{
		// The cast keeps only the low 32 bits of the id as the category id; the project id is
		// decoded from the same long value.
		int catId = (int)labelNameId;
		int projId = projectIdFromLabelNameId(labelNameId);
		String localName = tsiDb.Meta.findSymbol(1, projId, catId);
		// An entry label name is built only when the stored name has the entry prefix and a
		// non-negative entry number.
		if (LabelType.ENTRY.hasTypePrefix(localName)) {
			int entryNumber = LabelName_.getEntryIdFromLocalName(localName);
			if (entryNumber >= 0) {
				return new TsiDbEntryLabelName(catId, getEntryId(getProject(projId), entryNumber));
			}
		}

		return new TsiDbLabelName(catId);
	}
	
	@Override
	public final TsiDbLabelName getLabelName(UUID uuid) {
		// Lookup by UUID is not supported here and always returns an invalid label name.
		return TsiDbLabelName.newInvalid();
	}
	
	@Override
	public final boolean isSystemLabelName(long labelNameId) {
		int catId = (int)labelNameId;
		String localName = tsiDb.Meta.findSymbol(1, projectIdFromLabelNameId(labelNameId), catId);
		// A category that cannot be found is reported as not being a system label.
		if (localName == null) 
			return false;
		return LabelType.hasSystemTypePrefix(localName);
	}

	@Override
	public final TsiDbLabelName getLabelName(TsiDbProject project, RsProjectTypeValue ptv) 
	{
		if (LabelType.ENTRY.name.equals(ptv.type)) {
			String labelNameWithoutType = ptv.value;
			// Anything up to and including the first colon is dropped before the entry number is
			// parsed, for example "x:12" gives 12.
			final int colon = labelNameWithoutType.indexOf(':');
			if (colon != -1) labelNameWithoutType = labelNameWithoutType.substring(colon+1);

			// The formatted name uses the raw value, so if the value already has a prefix it
			// appears twice, for example "type:x:12".
			final String labelNameViewFormatted = ptv.type + ":" + ptv.value;

			// A project name given in the value takes the place of the project passed in.
			if (ptv.projectName != null) project = getProject(ptv.projectName);

			TsiDbTractionId entryId = getEntryId(project, NativeTypeConversion.stringToInt(labelNameWithoutType, -1));
			
			TsiDbLabelName ret = TsiDbEntryLabelName.createExisting(entryId, labelNameViewFormatted);
			// When the entry label does not resolve and the action is 101, a new entry label is
			// created for that id.
			if (!ret.isValid() && ptv.action == 101) {
				ret = TsiDbNewEntryLabelName.createInstanceNormal(entryId);
			}

			return ret;
		}

		return TsiDbLabelName.create(project, ptv);
	}
	
	@Override
	public final List<TsiDbLabelName> getLabelNames(int projectId) 
	{
		return tsiDb.Meta.getProjectCats(projectId);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbLabelName#newInvalid()}. */
	@Override public final TsiDbLabelName getInvalidLabelName() 
	{
		return TsiDbLabelName.newInvalid();
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbReferenceType#fromUniqueId(int)}. */
	@Override public final TsiDbReferenceType getReferenceType(long uniqueId) 
	{
		return TsiDbReferenceType.fromUniqueId((int)uniqueId);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbReferenceType#fromLabelName(TsiDbLabelName)}. */
	@Override public final TsiDbReferenceType getReferenceType(TsiDbLabelName label) 
	{
		return TsiDbReferenceType.fromLabelName(label);
	}
	
	@Override
	public final List<TsiDbReferenceType> getUniqueCustomReferenceTypes() {
		List<TsiDbReferenceType> customXrefVerbs = new ArrayList<TsiDbReferenceType>();
		// The set is seeded with the standard names, so custom verbs that reuse a standard name
		// are left out.
		Set<String> seenTypeNames = new HashSet<String>(ReferenceType.getStandardNames());

		for(TsiDbProject project : getProjects()) {
			// Project ids are cast to short because the meta lookups and XRefVerb take a short.
			short projectId = (short)project.getId();

			// The two lists differ only in the final flag; both are read so that verbs from either
			// list are included.
			List<String> verbs = tsiDb.Meta.getList(LabelType.RESPONSE.getName(), projectId, false, false);
			// A project with no list of verbs returns null, which is skipped.
			if (verbs != null) {
				for(String vName : verbs)
					addUnique(vName, projectId, customXrefVerbs, seenTypeNames);
			}

			verbs = tsiDb.Meta.getList(LabelType.RESPONSE.getName(), projectId, false, true);
			if (verbs != null) {
				for(String vName : verbs)
					addUnique(vName, projectId, customXrefVerbs, seenTypeNames);
			}
		}

		return customXrefVerbs;
	}

	private final void addUnique(String verbName, short pid, List<TsiDbReferenceType> customXrefVerbs, Set<String> seenTypeNames) 
	{
		TsiDbReferenceType refType = getReferenceType(new XRefVerb(verbName, pid));
		final String localName = refType.getLocalName();
		// Verbs are made unique by local name across all projects; the first project that names a
		// verb wins.
		if(!seenTypeNames.contains(localName)) {
			seenTypeNames.add(localName);
			customXrefVerbs.add(refType);
		}
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbReferenceType#fromStandardName(String)}. */
	@Override public final TsiDbReferenceType getStandardReferenceType(String standardName) 
	{
		return TsiDbReferenceType.fromStandardName(standardName);
	}
	
	/** Returns {@link TsiDbReferenceType#fromStandardTypeConstant(int)}. */
	public final TsiDbReferenceType getStandardReferenceType(int standardTypeMask) 
	{
		return TsiDbReferenceType.fromStandardTypeConstant(standardTypeMask);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbReferenceType#newInvalid()}. */
	@Override public final TsiDbReferenceType getInvalidReferenceType() 
	{ 
		return TsiDbReferenceType.newInvalid(); 
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getEntryId(TsiDbProject, int)}. */
	@Override public final TsiDbTractionId getEntryId(TsiDbProject project, int entryNumber)
	{
		return TsiDbTractionId.getEntryId(project, entryNumber);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getItemId(TsiDbProject, int, int)}. */
	@Override
	public final TsiDbTractionId getItemId(TsiDbProject project, int entryNumber, int itemId)
	{
		return TsiDbTractionId.getItemId(project, entryNumber, itemId);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getItemId(long, int)}. */
	@Override
	public final TsiDbTractionId getItemId(long fqid, int itemId)
	{
		return TsiDbTractionId.getItemId(fqid, itemId);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getItemNumberId(TsiDbProject, int, int)}. */
	@Override public final TsiDbTractionId getItemNumberId(TsiDbProject project, int entryNumber, int itemNumber)
	{
		return TsiDbTractionId.getItemNumberId(project, entryNumber, itemNumber);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getAttachmentId(TsiDbProject, int, int)}. */
	@Override public final TsiDbTractionId getAttachmentId(TsiDbProject project, int entryNumber, int attachmentId)
	{
		return TsiDbTractionId.getAttachmentId(project, entryNumber, attachmentId);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getAttachmentId(long, int)}. */
	@Override public final TsiDbTractionId getAttachmentId(long fqid, int attachmentId)
	{
		return TsiDbTractionId.getAttachmentId(fqid, attachmentId);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getSectionId(TsiDbProject, int, String)}. */
	@Override public final TsiDbTractionId getSectionId(TsiDbProject project, int entryNumber, String sectionId)
	{
		return TsiDbTractionId.getSectionId(project, entryNumber, sectionId);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getId(long, int, int)}.*/
	@Override public final TsiDbTractionId getId(long fqid, int subId, int idType)
	{
		return TsiDbTractionId.getId(fqid, subId, idType);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getId(TsiDbProject, int, int, int)}. */
	@Override public final TsiDbTractionId getId(TsiDbProject project, int entryNumber, int subId, int idType)
	{
		return TsiDbTractionId.getId(project, entryNumber, subId, idType);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#forRapidSelectorId(RsProjectEntryID)}. */
	@Override public final TsiDbTractionId getId(RsProjectEntryID pei)
	{
		return TsiDbTractionId.forRapidSelectorId(pei);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getPreviewId(long, int, int, PreviewInfo)}. */
	@Override
	public final TsiDbTractionId getPreviewEntryId(long fqid, PreviewInfo preview) {
		// An entry preview uses sub-id -1 and id type 0.
		return TsiDbTractionId.getPreviewId(fqid, -1, 0, preview);
	}

	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#getPreviewId(long, int, int, PreviewInfo)}. */
	@Override public final TsiDbTractionId getPreviewId(long fqid, int subId, int idType, PreviewInfo preview)
	{
		return TsiDbTractionId.getPreviewId(fqid, subId, idType, preview);
	}
	
	/** {@inheritDoc} This implementation returns a new {@link TsiDbTractionId} instance loaded with the given {@code store}. */
	@Override public final TsiDbTractionId loadId(GetProperty store)
	{
		TsiDbTractionId ret = new TsiDbTractionId();
		ret.loadInstance(store);
		return ret;
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbTractionId#newInvalid()}. */
	@Override public final TsiDbTractionId getInvalidId() 
	{
		return TsiDbTractionId.newInvalid();
	}
	
	/** {@inheritDoc} This implementation returns {@link entry#fqid(int, int)}. */
	@Override public final long fqid(int projectId, int entryId)
	{
		return entry.fqid(projectId, entryId);
	}
	
	/** {@inheritDoc} This implementation returns {@link entry#projid(long)}. */
	@Override public final int projectId(long fqid)
	{
		return entry.projid(fqid);
	}
	
	/** {@inheritDoc} This implementation returns {@link entry#recid(long)}. */
	@Override public final int entryId(long fqid)
	{
		return entry.recid(fqid);
	}
	
	/** {@inheritDoc} This implementation returns {@link pagenamehistory#idfromidx(short, int)}. */
	@Override public final long fqNameId(int projectId, int localNameId)
	{
		// The project id is cast to short to match pagenamehistory; ids outside the short range
		// wrap around.
		return pagenamehistory.idfromidx((short)projectId, localNameId);
	}
	
	/** {@inheritDoc} This implementation returns {@link pagenamehistory#pagenameidx(long)}. */
	@Override public final int localNameId(long fqNameId)
	{
		return pagenamehistory.pagenameidx(fqNameId);
	}
	
	/** {@inheritDoc} This implementation returns {@link pagenamehistory#projidFromPageNameId(long)}. */
	@Override public final int projectIdFromNameId(long fqNameId)
	{
		return pagenamehistory.projidFromPageNameId(fqNameId);
	}
	
	/** {@inheritDoc} This implementation returns {@link TsiDbAtomUtil#projectIdPartFromLabelNameId(long)}. */
	@Override public final int projectIdFromLabelNameId(long labelNameId) {
		return TsiDbAtomUtil.projectIdPartFromLabelNameId(labelNameId);
	}
	
	/** {@inheritDoc} This implementation always returns -1. */
	@Override
	public final int projectIdFromLabelNameUuid(UUID labelNameUuid) {
		// Label names carry no UUID here, so no project can be found from one.
		return -1;
	}
	
	/** {@inheritDoc} This implementation returns a new historic {@link TsiDbPageName}. */
	@Override public final TsiDbPageName getHistoricName(int projid, String name, long fqmessid, ModerationMode mode)
	{
		return new TsiDbPageName(projid, name, fqmessid, mode, null);
	}
	
	/** {@inheritDoc} This implementation returns a new historic {@link TsiDbPageName}. */
	@Override public final TsiDbPageName getHistoricName(String name, long fqnameid, ModerationMode mode)
	{
		// Historic names made from a name id pass -1 as their message id.
		return new TsiDbPageName(name, fqnameid, -1, mode, null);
	}

	@Override
	public final TsiDbPageName getNameByNameLinkId(String nameLinkId, ModerationMode mode, boolean preview) {
		// Name link ids are not supported and always throw.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} This implementation returns a new current {@link TsiDbPageName}. */
	@Override protected final TsiDbPageName getCurrentName(int projid, String name, ModerationMode mode)
	{
		return new TsiDbPageName(projid, name, mode, null);
	}
	
	/** {@inheritDoc} This implementation returns a new current {@link TsiDbPageName}. */
	@Override protected final TsiDbPageName getCurrentName(String name, long fqnameid, ModerationMode mode)
	{
		// -101L marks a current name; historic names use -1 or a real message id in this position.
		return new TsiDbPageName(name, fqnameid, -101L, mode, null);
	}
	
	/** {@inheritDoc} */
	@Override protected final Class<TsiDbTractionId> getTractionIdClass()
	{
		return TsiDbTractionId.class;
	}
	
	/** {@inheritDoc} This implementation returns {@code tractionName.getTractionId(this)}. */
	@Override protected final TsiDbTractionId getTractionId(TsiDbPageName tractionName) 
	{
		return tractionName.getTractionId(this);
	}

	@Override
	public final TsiDbReferenceType getReferenceType(XRefVerb verb) 
	{
		return TsiDbReferenceType.fromXRefVerb(verb);
	}

	@Override
	public final TsiDbLabelName getEntryLabelName(TsiDbTractionId entryId) 
	{
		return TsiDbEntryLabelName.create(entryId);
	}

	@Override
	public final TsiDbLabelName getEntryLabelName(TsiDbEntryInfo entryInfo) 
	{
		return TsiDbEntryLabelName.create(entryInfo);
	}
}
