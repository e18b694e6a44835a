package core.traction.db.record.processor;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.manager.VersionManager;
import core.traction.journal.content.token.PageNameOperationToken;
import core.traction.journal.content.token.Token;
import core.traction.journal.record.ContentEntryEditRecord;

import java.util.Iterator;
import java.util.List;

import tsi.sdk.JournalRequest_;

/**
 * DbEditRecordProcessor persists content edits.
 * <p>
 * The processor creates a new version of the latest version of the edited
 * entry and applies the edit to it. Names assigned to the previous version
 * are carried over to the new version.
 */
public class DbEditRecordProcessor extends DbContentEntryRecordProcessor<ContentEntryEditRecord> {

	/**
	 * The JpaEntry retrieved for editing
	 */
	protected JpaEntry jpaEditVersion = null;
	
	/**
	 * The latest stored version when the processor was built; the new version is derived from it.
	 */
	protected JpaEntry jpaLatestVersion = null;
	
	public DbEditRecordProcessor(ContentEntryEditRecord record, DbJournalInfo journalInfo, JournalRequest_ jreq) {
		super(record, journalInfo, jreq);
		// Lookup happens in the constructor, so a missing entry fails before validation or any
		// transaction.
		this.jpaLatestVersion = rm.getVersionManager().getLatestEntry(this.record.edit.getTractionId().getFqid());
		if (jpaLatestVersion == null) {
			throw new IllegalArgumentException("Cannot create an edit; no existing entry could be found with the ID " + this.record.edit.getTractionId());
		}
		initEditVersion();
	}

	private final void initEditVersion() {
		TractionId targetId = record.edit.getTractionId();
		Debug.records.println("Retrieving latest version of ", targetId);
		// Looked up again through the query manager rather than rm, so this may be a different
		// instance from jpaLatestVersion.
		jpaEditVersion = DbEngine.getRepositoryQueryManager().getVersionManager().getLatestEntry(targetId.getFqid());
	}

	@Override
	protected void validateOther() throws SubmitException {
		// An entry number of -1 means no entry was given.
		if (record.edit == null || record.edit.project == null || record.edit.entry == -1) {
			throw new SubmitException("EditRecord must specify a TractionIdField to refer to the entry being edited.");
		}
	}

	/**
	 * Creates a new version of the latest version of the edited entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected JpaEntry createJpaEntry() {
		// newVersion can return null, which would fail on the next line.
		JpaEntry newVersion = VersionManager.newVersion(this.jpaLatestVersion, JpaEntry.class, this.rm.getEntityManager());
		newVersion.setEntryType(Entry.Type.UPDATE);
		return newVersion;
	}

	@Override
	protected void setOtherAfterParser() throws SubmitException {
		super.setOtherAfterParser();
		// Runs after the parser, so the operation tokens from this edit are already on the
		// candidate.
		preserveNamesAcrossEdit();
	}

	private void preserveNamesAcrossEdit() {
		// get list of names that were already assigned to the original document
		List<JpaAssignedName> names = jpaLatestVersion.getNamesCopy();

		// Names that the new name operations assign again are removed
		// from the list; the rest are preserved.
		if (names.isEmpty()) {
			return;
		}
		
		List<Token> opTokens = candidateEntry.getUnstoredOperationTokens();
		for (Token opToken: opTokens) {
			if (opToken instanceof PageNameOperationToken) {
				removeEquivalentAssignedName((PageNameOperationToken) opToken, names);
			}
		}
		
		// transfer the remaining names to the entry
		for (JpaAssignedName leftOverName: names) {
			rm.getNameManager().preserveName(leftOverName.getName(), candidateEntry);
			Debug.records.println("[DbEditRecordProcessor] preserving name across edit: ", leftOverName.getName());
		}
	}
	
	private void removeEquivalentAssignedName(PageNameOperationToken pageNameOp, List<JpaAssignedName> names) {
		Iterator<JpaAssignedName> iter = names.iterator();
		while (iter.hasNext()) {
			if (iter.next().isOperationTarget(pageNameOp)) {
				// Only one matching name is removed per operation, so duplicate names need one
				// operation each.
				iter.remove();
				break;
			}
		}
	}
}
