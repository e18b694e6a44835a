package core.traction.journal.atom.data;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;

import java.io.IOException;

/**
 * An interface for operations on the underlying properties that persist journals.
 *
 * @param <J> type of journal info returned for each journal
 * @param <D> type of journal data returned for each journal
 * @param <A> type of admin record required to make changes
 */
public interface JournalDataService<J extends JournalInfo<J>, D extends JournalData<J>, A>
{
	/**
	 * Returns the persisted data for the journal described by info.
	 */
	D getJournalData(J info) throws IOException;

	/**
	 * Applies the recorded settings changes to a journal that already exists, under the given
	 * admin record.
	 */
	void changePropertiesForExistingJournal(JournalSettingsChangeRecord rec, A adminRec) throws IOException;

	/**
	 * Persists a new journal and returns its data.
	 */
	D saveNewJournalData(JournalCreationRecord rec, A adminRec) throws IOException;
}
