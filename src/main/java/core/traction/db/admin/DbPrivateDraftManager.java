/*
 * Moves private drafts between the journal's PrivateDraftRecord form and JpaPrivateDraft rows,
 * through one shared instance. Reads go through the repository query manager: getDraft fetches one
 * row for a user, and createPrivateDraftRecord copies its id, date, types and title property into
 * a new record. Writes go through the repository transaction manager. The private saveDraft wraps
 * storeJpaPrivateDraft in a transaction. That method either builds a new draft or updates the
 * stored one, copies the record's saved values onto it as properties, and then stores or merges
 * it.
 */
package core.traction.db.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaPrivateDraft;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.UserManager;
import core.traction.journal.atom.User_;
import core.traction.journal.draft.PrivateDraftCollectionStats;
import core.traction.journal.draft.PrivateDraftManager;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class DbPrivateDraftManager implements PrivateDraftManager {

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance is the only
	 * way to reach it.
	 */
	private static final DbPrivateDraftManager instance = new DbPrivateDraftManager();

	public static final DbPrivateDraftManager getInstance() {

		return instance;
	}

	/**
	 * Copies only the id, the last-modified date, the two type fields and the "mne_title"
	 * property; the draft's content is not read here, so the record's content stays at its
	 * default.
	 */
	private static final PrivateDraftRecord createPrivateDraftRecord(JpaPrivateDraft jDraft) {

		PrivateDraftRecord record = new PrivateDraftRecord();

		record.uuid = jDraft.getObjectId();
		record.date = jDraft.getLastModified();
		record.mainType = jDraft.getMainType();
		record.subType = jDraft.getSubType();
		record.displayTitle = jDraft.getProperty("mne_title");

		return record;
	}

	private DbPrivateDraftManager() {
	}

	@Override
	public PrivateDraftRecord getDraft(User_ user, String draftId, boolean includeContent) {

		// Reads use the query manager outside any transaction, and the cast means a User_ that is
		// not a DbUser fails with ClassCastException; a missing draft gives null rather than an
		// empty record.
		JpaPrivateDraft jDraft = DbEngine.getRepositoryQueryManager().getUserManager().getDraft((DbUser)user, draftId);

		return (jDraft == null) ? null : createPrivateDraftRecord(jDraft);
	}

	@Override
	public Iterable<PrivateDraftRecord> getDrafts(User_ user, Iterable<String> ids, boolean includeContent) {

		return null;
	}

	@Override
	public Iterable<PrivateDraftRecord> getDrafts(User_ user, PersonalDraftType type, boolean includeContent) {

		return null;
	}

	@Override
	public Map<PersonalDraftType, ? extends Iterable<PrivateDraftRecord>> getDraftsByType(User_ user, boolean includeContent) {

		return null;
	}

	@Override
	public Map<PersonalDraftType, ? extends Iterable<PrivateDraftRecord>> getDraftsByType(User_ user, boolean includeContent, Set<PersonalDraftType> types) {

		return null;
	}

	@Override
	public Iterable<PrivateDraftRecord> getAllDrafts(User_ user, boolean includeContent) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public final PrivateDraftCollectionStats saveDraft(PrivateDraftRecord record) {

		saveDraft(record, new Date());

		throw new NotQuiteImplementedException();
	}

	@Override
	public final PrivateDraftCollectionStats deleteDraft(User_ user, String id) {

		DbEngine.getRepositoryTransactionManager().getUserManager().removeDraft((DbUser)user, id);

		throw new NotQuiteImplementedException();
	}

	/**
	 * The modifiedDate passed in becomes the draft's last-modified time, whether the draft is new
	 * or already stored.
	 */
	private final void saveDraft(PrivateDraftRecord record, Date modifiedDate) {

		RepositoryManager rm = DbEngine.getRepositoryTransactionManager();

		try {
			// Storing and committing must happen between startTransaction and commitTransaction on
			// the same RepositoryManager that storeJpaPrivateDraft receives.
			rm.startTransaction();

			// The record's user is resolved against the current journal's atoms.
			storeJpaPrivateDraft(record.user.getUser(DbEngine.getCurrentDbJournalInfo().atoms()), record, modifiedDate, rm);

			// Reached only if storeJpaPrivateDraft returned normally, so a thrown exception skips
			// the commit.
			rm.commitTransaction();
		}
		finally {
			// Runs on every exit, including after a successful commit, so an exception between
			// start and commit still reaches cancelTransaction.
			rm.cancelTransaction();
		}
	}

	/**
	 * The record's id picks the path: a null id, or an id with no stored draft for this user,
	 * creates a draft, while a match updates that draft's date and content in place. In both cases
	 * every saved value is then applied as a property before the draft is stored or merged.
	 */
	private final void storeJpaPrivateDraft(DbUser user, PrivateDraftRecord saveDraftData, Date modifiedDate, final RepositoryManager rm) {

		String mainDraftId = saveDraftData.getId();

		JpaPrivateDraft mainJpaPrivateDraft = null;

		// Wrapping the saved values lets typed loads fall back to defaults: a record without
		// "mne_content" stores empty content, and one without "autosave" counts as not an
		// autosave.
		MapPropertyStore saveDraftDataProps = new MapPropertyStore("PrivateDraftRecord.props", saveDraftData.getSavedValuesWithContent());
		String content = SimpleProperties.loadString(saveDraftDataProps, "mne_content", "");
		boolean isAutoSave = SimpleProperties.loadBoolean(saveDraftDataProps, "autosave", false);
		boolean useNewJpaDraft;
UserManager um = rm.getUserManager();
		// A null id skips the lookup, so mainJpaPrivateDraft stays null and the creation branch
		// below is taken.
		if (mainDraftId != null) {
			mainJpaPrivateDraft = um.getDraft(user, mainDraftId);
		}

		if (mainJpaPrivateDraft == null) {
			// Create new private draft
			useNewJpaDraft = true;

			// The autosave flag, the draft type derived from main and sub type, and the form
			// properties are passed only here, at creation; the update branch sets just the date
			// and content directly.
			mainJpaPrivateDraft = JpaPrivateDraft.newPrivateDraft(
						um.getUser(user),
						PrivateDraftUtil.getDraftType(saveDraftData.getMainType(), saveDraftData.getSubType()),
						isAutoSave,
						content,
						modifiedDate,
						saveDraftData.getFormProperties()
			);
		}
		else {
			// Get the existing private draft
			useNewJpaDraft = false;

			mainJpaPrivateDraft.setLastModified(modifiedDate);
			mainJpaPrivateDraft.setContent(content);
		}

		// Collects the property changes against the draft so they can be applied in one step
		// through the transaction's RepositoryManager.
		DbPropertyUpdater<JpaPrivateDraft, Object> draftProps = new DbPropertyUpdater<JpaPrivateDraft, Object>(mainJpaPrivateDraft, null);

		// Every saved key is written as a property, including content and title keys, so
		// "mne_title" saved here is what createPrivateDraftRecord later reads back as
		// displayTitle.
		for (Map.Entry<String, String> me: saveDraftData.getSavedValuesWithContent().entrySet()) {

			draftProps.putProperty(me.getKey(), me.getValue());
		}

		// Property updates are applied before either branch stores or merges the draft.
		draftProps.applyPropertyUpdates(rm);

		if (useNewJpaDraft) {
			Debug.edit.println("Persisting new JpaPrivateDraft ", mainJpaPrivateDraft.getObjectId());
			rm.storeObject(mainJpaPrivateDraft);
		}
		else {
			Debug.edit.println("Updating existing JpaPrivateDraft ", mainJpaPrivateDraft.getObjectId());
			// From here on the draft returned by mergeUpdateNotify is used, so updateObject and
			// the final log message both work on that merged instance.
			mainJpaPrivateDraft = draftProps.mergeUpdateNotify(rm, null);
			rm.updateObject(mainJpaPrivateDraft);
		}

		// The check keeps the long message, with its title lookup and id conversion, from being
		// built when edit debugging is off.
		if (Debug.edit.enabled()) {
			Debug.edit.println("Successfully saved private draft \"", SimpleProperties.loadString(saveDraftDataProps, "mne_title", ""), "\" (", mainJpaPrivateDraft.getObjectId(), ") belonging to user ", user.getName(), " (", Integer.toString(user.getId()), ").");
		}
	}

	@Override
	public void init() throws CannotInitializeException {
	}

	@Override
	public PrivateDraftCollectionStats getStats(boolean includeTemporaryAttachmentStats) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats saveDrafts(Iterable<PrivateDraftRecord> drafts) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats deleteDrafts(User_ user, Iterable<String> ids) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats deleteAllDrafts(User_ user) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats deleteDraftsOlderThan(User_ user, Date cutOffDate) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats importDraft(PrivateDraftRecord record) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public PrivateDraftCollectionStats importDrafts(Iterable<PrivateDraftRecord> records) {

		throw new NotQuiteImplementedException();
	}

	@Override
	public Set<String> getAllReferencedTempFileNames() {

		throw new NotQuiteImplementedException();
	}
}
