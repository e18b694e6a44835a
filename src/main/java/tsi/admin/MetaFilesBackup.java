/*
 * Backs up a journal directory's index-related files around an index rebuild. onBeforeRebuild()
 * zips the files found for "map", "idx" and "data" into an archived backup and keeps that file
 * list for later. On success the backup is deleted and the same list is zipped as the only kept
 * metafiles checkpoint. On failure the backup path goes into the journal's "rebuild_backup"
 * property and the server "rebuild" flag is cleared. restoreIfNecessary() reads that property and
 * unzips the backup into the journal directory. metaFiles and backupfile are volatile because one
 * callback writes them and another reads them.
 */
package tsi.admin;

import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tsi.journal.dbfile;
import core.traction.sdk.OtherUserContext;
import tsi.sdk.admin.AdminRecord_;

public final class MetaFilesBackup implements IndicesBackup {

	private final TsiDbFileJournalInfo ji;
	private volatile File[] metaFiles;
	private final File journalDir;
	/**
	 * Starts as before-rebuild.zip in the journal directory and is replaced by the archived file,
	 * which may be null.
	 */
	private volatile File backupfile;

	public MetaFilesBackup(TsiDbFileJournalInfo ji) {
		this.ji = ji;
		metaFiles = null;
		journalDir = ji.getDirectory();
		backupfile = new File(journalDir, "before-rebuild.zip");
	}

	@Override
	public final void onBeforeRebuild() {
		try {

			// lookup all index-related files in the database
			File[] mapFiles = FileUtil.findFiles(journalDir, "map", false);
			File[] idxFiles = FileUtil.findFiles(journalDir, "idx", false);
			File[] dataFiles = FileUtil.findFiles(journalDir, "data", false);
			// The three lists are joined in order, e.g. 2 map, 3 idx and 1 data files fill slots
			// 0-1, 2-4 and 5 of a 6-slot array.
			metaFiles = new File[mapFiles.length + idxFiles.length + dataFiles.length];
			int i = 0;

			for (int j = 0; j < mapFiles.length; j++) {
				metaFiles[i++] = mapFiles[j];
			}
			for (int j = 0; j < idxFiles.length; j++) {
				metaFiles[i++] = idxFiles[j];
			}
			for (int j = 0; j < dataFiles.length; j++) {
				metaFiles[i++] = dataFiles[j];
			}

			System.err.println("Backing up current index files...");
			FileUtil.zip(metaFiles, backupfile);

			// The archived file replaces the plain zip; a null result means the later callbacks
			// find no backup to delete or record.
			backupfile = LogManager.archive(backupfile, new Date(), new SimpleDateFormat("yyyyMMdd"));
			if (backupfile != null)
				Debug.err.println("Index files backed up as " + backupfile);
		} catch (Exception e) {
			Debug.logSevere(e, "There was an unexpected error attempting to back up current index files:");
		}
	}

	@Override
	public final void onAfterRebuildSuccess() {

		// clean up the backup file (if there was one)
		if (backupfile != null) {
			Debug.err.println("Removing previous index files.");
			backupfile.delete();
		} else
			Debug.log.println("No previous index files to remove.");



		PropStore journalProps = ji
			.getJournalDataInterpreter()
			.getPropStoreForReadWrite(
				OtherUserContext.forUser(ji.atoms().getSuperUser()));

		// clear the backup reference before anything else
		SimpleProperties.saveString(journalProps, "rebuild_backup", null);

		// zip and archive a copy of the current metafiles
		try {
			String checkpointbase, checkpointfilepath;
			// checkpointbase keeps the unarchived path as the base for listing archives, while
			// checkpointfilepath follows the archived name.
			checkpointbase = checkpointfilepath = ji.getPath() + File.separator + "metafiles.zip";
			File checkpointfile = new File(checkpointfilepath);
			FileUtil.zip(metaFiles, checkpointfile);
			checkpointfile = LogManager.archive(checkpointfile, new Date(), new SimpleDateFormat("yyyyMMdd"));

			if (checkpointfile != null) {
				checkpointfilepath = checkpointfile.getPath();
				Debug.err.println("Rebuilt index files archived as " + checkpointfilepath);

			}

			// remove all older checkpoint archives except the one just written
			File[] metafilebackups = LogManager.getRecentFiles(new File(checkpointbase), 1000);
			File cur;
			// Up to 1000 recent archives sharing the base are listed; if archive returned null,
			// none equals checkpointfile and every listed file is deleted.
			for (int n = 0; n < metafilebackups.length; n++) {
				cur = metafilebackups[n];
				if (!cur.equals(checkpointfile)) {
					Debug.err.println("Cleaning up old checkpoint file " + cur.getPath());
					cur.delete();
				}
			}



		} catch (Exception e) {
			Debug.logSevere(e, "There was an unexpected problem managing index file backups");
		}

		// This commit sits outside the try, so the cleared rebuild_backup is saved even when
		// zipping or cleanup fails.
		journalProps.commitChanges(AdminRecord_.createInstance());
	}

	@Override
	public final void onAfterRebuildFailure() {
		OtherUserContext superUserCtx = OtherUserContext.forUser(ji
			.atoms()
			.getSuperUser());

		PropStore journalProps = ji
			.getJournalDataInterpreter()
			.getPropStoreForReadWrite(superUserCtx);
		PropStore serverProps = ServerAdmin
			.getServerDataInterpreter()
			.getPropStoreForReadWrite(superUserCtx);

		// Storing the path lets restoreIfNecessary() find the backup on a later run; a null
		// backupfile stores null, so nothing will be restored.
		SimpleProperties.saveString(journalProps, "rebuild_backup", backupfile != null
			? backupfile.getPath() : null);
		SimpleProperties.saveBoolean(serverProps, "rebuild", false);
		// write changes to interpreter
		journalProps.commitChanges(AdminRecord_.createInstance());
		serverProps.commitChanges(null);

	}

	@Override
	public final void restoreIfNecessary() {
		try {
			// check to see if rebuild_backup exists, and if so, restore
			restoreBackupFilesFromArchive();
		} catch (Exception e) {
			// Errors raised before the inner try, such as while getting the property store, are
			// only logged here.
			Debug.logSevere(e, "Failed to restore backup index files");
		}
	}

	private final void restoreBackupFilesFromArchive() {
		PropStore journalProps = ji
			.getJournalDataInterpreter()
			.getPropStoreForReadWrite(
				OtherUserContext.forUser(ji.atoms().getSuperUser()));
		String backupfilepath = SimpleProperties.loadString(journalProps,
			"rebuild_backup", null);
		// Returning before the try skips the finally block, so nothing is committed when no backup
		// is pending.
		if (backupfilepath == null) return;
		
		backupfile = new File(backupfilepath);
		String dbpath = ji.getPath();
		try {
			
			if (!backupfile.exists())
				throw new FileNotFoundException("The index backup archive file "
					+ backupfile + " does not seem to exist.");
			Debug.err.println("Restoring previous index files.");
			FileUtil.unzip(backupfile, journalDir);
			
			// only clear backup file once successfully restored
			SimpleProperties.saveString(journalProps, "rebuild_backup", null);
			
			dbfile d = new dbfile(dbpath);
			if (d.isLocked()) {
				Debug.err.println("Clearing dirty bit.");
				d.unlockDb();
			}
			
		} catch (Exception e) {
			// If the archive is missing or the unzip fails, rebuild_backup keeps its path and the
			// next call tries again; an error while unlocking comes after the property was
			// cleared.
			Debug
				.logFatal(e,
					"TeamPage encountered an error while restoring your previous index files.");
			Debug.err.println("Please unzip " + backupfile);
			Debug
				.err
				.println(" in the journal directory and then try starting the service again.");
		} finally {
			// Committing in finally saves the cleared property after a restore and leaves the
			// stored path unchanged after an early failure.
			journalProps.commitChanges(AdminRecord_.createInstance());
		}
	}

}
