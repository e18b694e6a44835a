package tsi.admin;

/**
 * Guards a journal's index files around a rebuild: TsiDbManager calls it before the rebuild, after
 * it succeeds or fails, and at start-up to put back indices left half-built by an interrupted
 * rebuild. TsiDbJournalInfo.getIndicesBackup() gives the journal type's instance (MetaFilesBackup
 * for file journals).
 */
public interface IndicesBackup {

	/** Saves the current index files before the rebuild starts. */
	public void onBeforeRebuild();

	/** Called once the rebuild has finished without error. */
	public void onAfterRebuildSuccess();

	/** Called when the rebuild failed; the saved files are kept for restoreIfNecessary. */
	public void onAfterRebuildFailure();

	/** Restores the saved index files if a failed or interrupted rebuild left them behind. */
	public void restoreIfNecessary();
}
