/*
 * Builds and resolves IDs for journal entries and the items, attachments and sections inside them.
 * The static factories combine a project ID and an entry number into a long fqid through
 * entry.fqid. They pair it with a sub-ID and a type code and pass all of it to TractionId_.
 * Factories that take only an fqid recover the project with entry.projid. The overrides answer
 * existence, original, draft and published questions by querying tsiDb.Meta with the fqid, and
 * they turn any fqid it returns back into an entry ID through entry.recid in this ID's project.
 */
package tsi.atom;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import java.util.List;
import java.util.Objects;

import tsi.admin.TsiDbAdminFactory;
import tsi.entry;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.Entry_;
import tsi.tsiDb;

/**
 * TSI-DB specific {@linkplain TractionId} implementation.  This uses the tsiDb types like
 * long <em>qualified record ID # (fqid)</em> and int <em>entry number (recid)</em> to store
 * ID information.
 * <p>
 * This also supports a <em>section ID</em> to store section references directly.
 */
@SuppressWarnings("deprecation")
public class TsiDbTractionId extends TractionId_ {
	/**
	 * The factory is fetched from whichever journal is current at call time, not stored.
	 */
	protected static TsiDbAtomFactory atoms() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}

	public static final TsiDbTractionId newInvalid() {
		// An invalid ID uses -1 for both fqid and sub-ID. originalFqidForRealEntry returns that -1
		// unchanged because it is negative.
		return new TsiDbTractionId(TsiDbProject.invalid(), -1, -1, 0, null);
	}

	public static final TsiDbTractionId getPreviewId(long fqid, int id, int type, PreviewInfo preview) {
		return new TsiDbTractionId(TsiDbProject.forProjectId(entry.projid(fqid)), fqid, id, type, preview);
	}

	public static final TsiDbTractionId getEntryId(TsiDbProject project, int entryNumber) {
		Objects.requireNonNull(project, "Project");
		// Entry IDs use sub-ID -1 and type 0. The item, item-number and attachment factories pass
		// types 3, 1 and 2 with the given sub-ID.
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), -1, 0, null);
	}

	public static final TsiDbTractionId getItemId(TsiDbProject project, int entryNumber, int itemId) {
		Objects.requireNonNull(project, "Project");
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), itemId, 3, null);
	}

	public static final TsiDbTractionId getItemId(long fqid, int itemId) {
		return new TsiDbTractionId(TsiDbProject.forProjectId(entry.projid(fqid)), fqid, itemId, 3, null);
	}

	public static final TsiDbTractionId getItemNumberId(TsiDbProject project, int entryNumber, int itemNumber) {
		Objects.requireNonNull(project, "Project");
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), itemNumber, 1, null);
	}

	public static final TsiDbTractionId getAttachmentId(TsiDbProject project, int entryNumber, int attachmentId) {
		Objects.requireNonNull(project, "Project");
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), attachmentId, 2, null);
	}

	public static final TsiDbTractionId getAttachmentId(long fqid, int attachmentId) {
		return new TsiDbTractionId(TsiDbProject.forProjectId(entry.projid(fqid)), fqid, attachmentId, 2, null);
	}

	public static final TsiDbTractionId getSectionId(TsiDbProject project, int entryNumber, String sectionId) {
		Objects.requireNonNull(project, "Project");
		// Sections use the string constructor, not a numeric sub-ID and type.
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), sectionId, null);
	}

	public static final TsiDbTractionId getId(TsiDbProject project, int entryNumber, int id, int type) {
		Objects.requireNonNull(project, "Project");
		return new TsiDbTractionId(project, entry.fqid(project.getId(), entryNumber), id, type, null);
	}

	public static final TsiDbTractionId getId(long fqid, int id, int type) {
		return new TsiDbTractionId(TsiDbProject.forProjectId(entry.projid(fqid)), fqid, id, type, null);
	}

	public static final TsiDbTractionId forRapidSelectorId(RsProjectEntryID pei) {
		return new TsiDbTractionId(pei);
	}

	public TsiDbTractionId() {
		super();
	}

	protected TsiDbTractionId(TsiDbProject proj, long fqid, int id, int type, PreviewInfo preview) {
		super(proj, fqid, id, type, preview);
	}

	protected TsiDbTractionId(TsiDbProject proj, long fqid, String sectionId, PreviewInfo preview) {
		super(proj, fqid, sectionId, preview);
	}

	protected TsiDbTractionId(RsProjectEntryID pei) {
		super(pei);
	}

	@Override
	public boolean exists() {
		// The index is checked by project ID and entry number, not by the fqid itself.
		return tsiDb.Meta.isValidIndex(project().getId(), entry());
	}

	@Override
	protected long originalFqidForRealEntry() {
		long fqid = fqid();
		// Every negative fqid, such as the -1 from newInvalid, is returned as is without a
		// database lookup.
		if(!(fqid >= 0)) {
			// invalid ID
			return fqid;
		}
		try {
			return tsiDb.Meta.findOriginal(fqid);
		} catch (EntryOutOfRangeException e) {
			Debug.logError(e, "Failed to get original ID for " + this);
			return -1;
		}
	}

	@Override
	protected final long fqid(int projectId, int entryNumber) {
		return entry.fqid(projectId, entryNumber);
	}

	@Override
	protected TractionId_ currentDraftForRealEntry() {
		try {
			long draftFqid = tsiDb.Meta.getCurrentDraftId(fqid());
			// -1 means no draft exists, so null is returned. Otherwise the draft's entry number
			// comes from entry.recid and is resolved in this ID's own project.
			if(draftFqid == -1) {
				return null;
			} else {
				return project().getEntryId(entry.recid(draftFqid));
			}
		} catch(EntryOutOfRangeException e) {
			Debug.logError(e, "Failed to get current draft ID for " + this);
			return null;
		}
	}

	@Override
	protected TractionId_ currentPublishedForRealEntry() {
		try {
			long pubFqid = tsiDb.Meta.getCurrentPublishedId(fqid());
			if(pubFqid == -1) {
				return null;
			} else {
				return project().getEntryId(entry.recid(pubFqid));
			}
		} catch(EntryOutOfRangeException e) {
			// This failure is logged as a warning on the journal channel, not as an error like the
			// draft case, and the caller still gets null.
			Debug.logWarning(Debug.journal, e, "Failed to get current published ID for " + this);
			return null;
		}
	}

	@Override
	public TractionId getLatestFromHistory() {
		List<Long> history = Entry_.getCompleteEntryHistory(fqid(), false);
		// Index 0 is taken as the latest entry. An empty history makes get(0) throw
		// IndexOutOfBoundsException.
		long latestfqid = history.get(0);
		return Engine.atoms.getEntryId(latestfqid);
	}

	@Override
	public LabelName getLabelName() {
		return atoms().getEntryLabelName(this);
	}

}
