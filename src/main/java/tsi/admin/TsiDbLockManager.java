/*
 * Guards a journal directory with a file named "lock" inside it. lockInstance creates the file
 * exclusively, keeps it open and writes a timestamp header. recordServerPort appends the startup
 * message, and unlockInstance closes the handle. A non-null lockFileRAF means this instance holds
 * the lock. isLocked checks only whether the file exists, so a file left by another process also
 * counts as locked. The methods that change lockFileRAF are synchronized.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.LockManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

import tsi.admin.security.CServerPort;

/**
 * Handles concurrent access between TeamPage processes accessing a tsiDb journal directory.
 */
public final class TsiDbLockManager implements LockManager {
	/**
	 * Shown both on standard error and in the error log when the lockfile handle cannot be closed.
	 */
	private static final String CLOSE_FAILURE_MESSAGE = "Traction was unable to close the lockfile; " +
		"if it is not removed, you may need to remove it manually before the server will restart.";

	public static final String LOCKFILE_NAME = "lock";

	/**
	 * Non-null only between a successful createLockFile and closeAndForgetLockFile. Later writes
	 * go through it and append after the header.
	 */
	private RandomAccessFile lockFileRAF;
	private final AbstractSingleFolderJournalInfo<?> journalInfo;

	// **********************************************************************
	// ******* Stuff to initialize and configure this class.           ******
	// **********************************************************************

	// Static initialization.

	public static final TsiDbLockManager createInstance(final AbstractSingleFolderJournalInfo<?> journalInfo) {
		return new TsiDbLockManager(journalInfo);
	}

	private TsiDbLockManager(final AbstractSingleFolderJournalInfo<?> journalInfo) {
		this.journalInfo = journalInfo;
	}

	// **********************************************************************
	// ******* Handle lock-related stuff                               ******
	// **********************************************************************

	public final File getLockFile() {
		return new File(journalInfo.getDirectory(), LOCKFILE_NAME);
	}

	// Get boolean methods.

	@Override
	public final boolean isLocked() {
		return this.getLockFile().exists();
	}

	// Do-stuff-to-the-lockfile-maketh-up-the-main-methods.

	@Override
	public final synchronized void lockInstance(final TestResultHandler handler) {
		// On a read-only server, or when the journal list has no current journal, no file is
		// created and the handler gets neither callback.
		if (ServerAdmin.isReadOnlyServer()) {
			return;
		}

		if (!ServerAdmin.getDbList().hasCurrent()) {
			return;
		}

		try {
			// onSuccess is called only after the file has been created and opened. A clash or an
			// I/O error reaches onFailure instead.
			createLockFile();
			handler.onSuccess();
		} catch (CannotInitializeException e) {
			handler.onFailure(e);
		}
	}

	@Override
	public final synchronized void recordServerPort(final CServerPort serverPort) {
		// Does nothing unless this instance holds the lock.
		if (lockFileRAF == null) {
			return;
		}

		writeServerPortInLockFile(serverPort);
	}

	@Override
	public final synchronized void unlockInstance(final TestResultHandler handler) {
		// Only closes the handle; the file stays on disk. It is removed by the exit-time deletion
		// registered in createLockFile, or by forceUnlockInstance.
		if (lockFileRAF == null) {
			return;
		}

		closeAndForgetLockFile();
	}

	@Override
	public final synchronized void forceUnlockInstance(final PrintWriter out)
	throws IOException {
		// An open lockfile here means this process holds the lock itself; release it before deleting the file.
		if (lockFileRAF != null) {
			Debug.formatWarning(out, null,
				"This appears to be the lock manager for the main process. " +
				"Forcing an unlock operation is discouraged in this case.");
			// Releases this process's own handle first, so the file is not deleted while it is
			// still open here.
			unlockInstance(TestResultHandler.NO_OP_HANDLER);
		}

		final File lockFile = getLockFile();

		if (!isLocked()) {
			out.println("no lockfile at: "+lockFile);
			return;
		}

		out.println("Found lockfile: " + lockFile);

		try {
			// The outcome of delete is reported to out. Any exception is printed to standard error
			// and ends the method quietly.
			final boolean success = lockFile.delete();

			if (success) {
				out.println("Deleted lockfile: " + lockFile);
			} else {
				Debug.formatWarning(out, null,
					"FAILED to delete lockfile: " + lockFile);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return;
		}
	}

	// Create and delete the actual lock file.

	private final void createLockFile()
	throws CannotInitializeException {
		final File lockFile = getLockFile();

		try {
			// createNewFile checks and creates the file in one atomic step. A false result means
			// the file already exists, which is reported with a localized message.
			if (!lockFile.createNewFile()) {
				throw new CannotInitializeException(i18n.core("console_message_detected_lockfile_in_journal_directory") + " - " + lockFile);
			}

			// Opening in "rw" mode starts writing at position 0, and each write moves the position
			// forward.
			lockFileRAF = new RandomAccessFile(lockFile, "rw");

			// Informational header for administrators looking at the lockfile.
			lockFileRAF.writeBytes("Journal locked at " + new Date() + "\n");
		} catch (IOException e) {
			throw new CannotInitializeException("Unable to create or write to the lock file " + lockFile, e);
		}

		if (lockFile != null) {
			// Schedules deletion at normal JVM exit, so a clean shutdown removes the lock even
			// without unlockInstance.
			lockFile.deleteOnExit();
		}
	}

	private final void closeAndForgetLockFile() {
		try {
			lockFileRAF.close();
		} catch (IOException e) {
			System.err.println(CLOSE_FAILURE_MESSAGE);
			Debug.logError(e, CLOSE_FAILURE_MESSAGE);
		} finally {
			// The handle is cleared even if close fails. After that the lock counts as released,
			// and a second unlock does nothing.
			lockFileRAF = null;
		}
	}

	// **********************************************************************
	// ******* Record the server's startup message in the lockfile.    ******
	// **********************************************************************

	private final void writeServerPortInLockFile(final CServerPort serverPort) {
		try {
			// A failed write is only logged; the lock stays held.
			lockFileRAF.writeBytes(serverPort.getStartupMessage()+"\n");
		} catch (Exception e) {
			Debug.logWarning(Debug.lock, e, "Failed to write startup message to lock file");
		}
	}

	// **********************************************************************
	// ******* Handle -ignoreLockFile warning.                         ******
	// **********************************************************************

	@Override
	public final void printIgnoreLockWarning() {
		// Prints a console banner only and changes no lock state.
		Debug.err.println();
		Debug.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Debug.formatWarning(Debug.err, null, "-ignoreLockFile passed on the command line. Not checking");
		Debug.err.println("for a lockfile.");
		Debug.err.println();
		Debug.err.println("This option is appropriate only when running TeamPage as a");
		Debug.err.println("Windows Service or as a Unix background task/daemon.");
		Debug.err.println();
		Debug.err.println("If you are running TeamPage interactively as an application, please");
		Debug.err.println("run the command TractionApplication instead of the command Traction.");
		Debug.err.println();
		Debug.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Debug.err.println();
	}
}
