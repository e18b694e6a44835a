package core.traction.journal.draft;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.User_;
import core.traction.journal.record.PrivateDraftRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface PrivateDraftManager {
	public void init() throws CannotInitializeException;
	
	public PrivateDraftCollectionStats getStats(boolean includeContent) throws IOException;
	
	/**
	   @return Collection stats after the operation.
	 */
	public PrivateDraftCollectionStats saveDraft(PrivateDraftRecord record) throws IOException;
	/**
	   @return Collection stats after the operation.
	 */
	public PrivateDraftCollectionStats saveDrafts(Iterable<PrivateDraftRecord> records) throws IOException;

	/**
	   @return null if a draft with the ID doesn't exist
	 */
	public PrivateDraftRecord getDraft(User_ user, String draftId, boolean includeContent) throws IOException;

	/**
	   Defaults to calling {@link #getDraft(User_, String, boolean)} for each item,
	   skipping missing drafts and drafts of other users.
	 */
	public default Iterable<PrivateDraftRecord> getDrafts(User_ user, Iterable<String> draftIds, boolean includeContent) throws IOException {
		// Null ID collections and null IDs fail fast rather than being skipped.
		Objects.requireNonNull(draftIds, "draft IDs");
		// The whole batch is timed as one multi-load measurement, including drafts that end up
		// skipped.
		try (@SuppressWarnings("resource")
		Resource runningTimer = Meter.privateDraftMultiLoad.getTimer().start()) {
			List<PrivateDraftRecord> ret = new ArrayList<PrivateDraftRecord>();
			for (String id : draftIds) {
				Objects.requireNonNull(id, "draft ID");
				PrivateDraftRecord record = getDraft(user, id, includeContent);
				// With a null user no ownership filter applies, so drafts from any user are
				// returned.
				if (record == null || (user != null && !user.equals(record.user.getUser()))) {
					continue;
				}
				ret.add(record);
			}
			return ret;
		}
	}
	
	/**
	 * Returns the drafts of the given user that have the given draft type.
	 */
	public Iterable<PrivateDraftRecord> getDrafts(User_ user, PersonalDraftType type, boolean includeContent) throws IOException;
	/**
	   Gets all drafts (for non-null user) organized by {@link PersonalDraftType}.
	 */
	public default Map<PersonalDraftType, ? extends Iterable<PrivateDraftRecord>> getDraftsByType(User_ user, boolean includeContent) throws IOException {
		return getDraftsByType(user, includeContent, null);
	}
	/**
	   Gets draft types for the specified user. If #types is defined, it represents
	   just the types that are to be included in the search for draft types.
	 */
	public Map<PersonalDraftType, ? extends Iterable<PrivateDraftRecord>> getDraftsByType(
			User_ user, boolean includeContent, Set<PersonalDraftType> types) throws IOException;

	/**
	   If #includeContent is true, this method may be slow.
	 */
	public Iterable<PrivateDraftRecord> getAllDrafts(User_ user, boolean includeContent) throws IOException;
	
	/**
	   @return null if a draft with the ID doesn't exist <br>
	   If the collection stats can't be calculated, this will return the zero object
	   {@link ComputedPrivateDraftCollectionStats#createInstanceForZero()}
	 */
	public PrivateDraftCollectionStats deleteDraft(User_ user, String draftId) throws IOException;
	/**
	   The return value is the summary value for the collection after the operation.

	   @return can't be null <br>
	   If the collection stats can't be calculated, this will return the zero object
	   {@link ComputedPrivateDraftCollectionStats#createInstanceForZero()}
	 */
	public PrivateDraftCollectionStats deleteDrafts(User_ user, Iterable<String> draftIds) throws IOException;
	/**
	   @return can't be null <br>
	   If the collection stats can't be calculated, this will return the zero object
	   {@link ComputedPrivateDraftCollectionStats#createInstanceForZero()}
	 */
	public PrivateDraftCollectionStats deleteAllDrafts(User_ user) throws IOException;
	/**
	   @return can't be null <br>
	   If the collection stats can't be calculated, this will return the zero object
	   {@link ComputedPrivateDraftCollectionStats#createInstanceForZero()}
	 */
	public PrivateDraftCollectionStats deleteDraftsOlderThan(User_ user, Date date) throws IOException;
	
	/**
	   Regenerates the collection stats, so this assumes that the record's IDs are valid.
	   
	   @param record must not be referenced in the collection.

	   @return Collection stats after the operation.
	 */
	public PrivateDraftCollectionStats importDraft(PrivateDraftRecord record) throws IOException;
	/**
	   Regenerates the collection stats, so this assumes that the records' IDs are valid.
	   
	   @param records must not be referenced in the collection.

	   @return Collection stats after the operation.
	 */
	public PrivateDraftCollectionStats importDrafts(Iterable<PrivateDraftRecord> records) throws IOException;
	
	/**
	   Essentially, this method provides a white list of temporary file names
	   that aren't allowed to be deleted until they're no longer used as
	   attachments in the private draft store.
	 */
	public Set<String> getAllReferencedTempFileNames() throws IOException;
}
