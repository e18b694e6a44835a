/*
 * Runs the start-up of one tsiDb journal in a fixed order. initializeJournal copies bootstrap
 * properties and command-line flags into static tsiDb settings, restores the indices backup if
 * needed, and calls tsiDb.initDb with this manager. Later, onWebServiceReady finishes the start-up
 * along the path chosen by the server type. The rebuild path reports its outcome to the
 * IndicesBackup and stores or clears a "rebuild_warning" journal property. Static helpers append
 * admin records either to the current journal through tsiDb or to another journal through its own
 * I/O drivers.
 */
package tsi.admin;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.atom.data.LocalServerDataService;
import core.traction.sdk.OtherUserContext;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.bootstrap.TractionServerType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.journal.dbdriver;
import tsi.sdk.admin.AdminRecord_;
import tsi.tsiDb;

/**
 * Manages the state of an individual tsiDb journal.
 */
@SuppressWarnings("deprecation")
public final class TsiDbManager {
	/**
	 * Maps the server type to the finishing path that onWebServiceReady takes. IMPORT and OTHER
	 * both end in NotQuiteImplementedException there.
	 */
	private static enum InitType {
        NORMAL, REBUILD, TEST_REBUILD, IMPORT, OTHER;

        /**
         * Both rebuild types, configured and requested, give REBUILD, and both import types give
         * IMPORT. Any server type not listed, including a normal start, falls to NORMAL.
         */
        public static final InitType get(final TractionServerType type) {
        	switch(type) {
        		case TEST_INDICES_REBUILD_REQUESTED:
        			return TEST_REBUILD;
        		case INDICES_REBUILD_CONFIGURED:
        		case INDICES_REBUILD_REQUESTED:
        			return REBUILD;
        		case MIGRATE_TO_SLIDE:
        			return OTHER;
        		case IMPORT_MAILBOX:
        		case IMPORT_RECORDS:
        			return IMPORT;
        		default:
        			return NORMAL;
        	}
        }
    }

	// **********************************************************************
	// ******* Stuff to initialize and configure this class.           ******
	// **********************************************************************

	public static final void initServerData() {
		try {
			// The server data is loaded before any journal work. An IOException becomes the
			// unchecked CannotInitializeException because this method declares no checked
			// exception.
			ServerAdmin.setServerData(LocalServerDataService.getInstance().getServerData());
		} catch (IOException e) {
			throw new CannotInitializeException(e);
		}
	}

	// Static data for configuring the individual tsiDb journal.

	private static final String getRebuildWarningMessage(final Throwable e) {
		// Builds the message as a fixed prefix, the current local time with its zone, then ". "
		// when there is no exception, or ": " plus the exception's toString, and finally fixed
		// contact text.
		final StringBuilder rebuildWarningMessage = new StringBuilder(
				"An unrecoverable error was encountered while attempting to rebuild your journal indices on ");
		rebuildWarningMessage.append(new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z").format(new Date()));
		
		if(e == null) {
			rebuildWarningMessage.append(". ");
		} else {
			rebuildWarningMessage.append(": ");
			rebuildWarningMessage.append(e);
		}
		
		rebuildWarningMessage.append(" Please contact Example Corp support for help resolving this issue. ");
		rebuildWarningMessage.append("You can create a new support request on our support server at https://support.vendor.example/ or email support@vendor.example.");
		
		return rebuildWarningMessage.toString();
	}

	/** Clear the stored rebuild warning for this journal. */
	public static final void clearRebuildWarningMessage(final TsiDbJournalInfo ji) {
		// The property store comes from the current entry of the server's journal list. ji
		// supplies only the super user whose context opens it. Saving null under rebuild_warning
		// removes the stored text. Every exception is swallowed, so a failed clear never stops the
		// caller.
		try {
			final PropStore journalProps = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter()
					.getPropStoreForReadWrite(OtherUserContext.forUser(ji.atoms().getSuperUser()));
			SimpleProperties.saveString(journalProps, "rebuild_warning", null);
			journalProps.commitChanges(AdminRecord_.createInstance());
		} catch (Exception e) { }
	}

	// And configure more special interactions with the individual journal.

	public static final void writeAdminRecord(final int userId, final AdminRecord adminRecord)
	throws IOException {
		// Stamps the record with the current time.
		writeAdminRecord(userId, adminRecord, new Date());
	}

	public static final void writeAdminRecord(final int userId, final AdminRecord adminRecord, final Date date)
	throws IOException {
		// An empty record is written nowhere, so callers need not check for emptiness first.
		if (adminRecord.isEmpty()) {
			return;
		}

		final TsiDbJournalInfo otherJournalInfo = adminRecord.getTargetJournal();

		// No target journal means the current journal. It is flagged dirty in tsiDb.Meta and the
		// buffer is appended directly. A target journal goes through its own drivers with the same
		// date.
		if (otherJournalInfo == null) {
			tsiDb.Meta.dbDirty = true;
			tsiDb.appendAdmin(userId, date, adminRecord.getBuffer());
		} else {
			appendAdminRec(otherJournalInfo, userId, adminRecord, date);
		}
	}

	/**
	 * Append an admin record to an alternate journal.
	 *
	 * @param otherJournalInfo The journal info instance for the target journal where the admin record
	 *                         shall be appended.
	 * @throws IOException
	 */
	static final void appendAdminRec(final TsiDbJournalInfo otherJournalInfo,
			final int userid, final AdminRecord adminRec)
	throws IOException {
		// Stamps the record with the current time before appending.
		appendAdminRec(otherJournalInfo, userid, adminRec, new Date());
	}

	private static final void appendAdminRec(final TsiDbJournalInfo otherJournalInfo,
			final int userid, final AdminRecord adminRec, final Date date)
	throws IOException {
		if (adminRec.isEmpty()) {
			return;
		}

		// Try-with-resources closes the journal descriptor and then the I/O driver, even when the
		// append throws.
		try(dbdriver dbf = otherJournalInfo.createIODriver();
			dbdriver dbf1 = dbf.getJournalFd(true)) {
			tsiDb.appendAdmin(dbf1, userid, date, adminRec.getBuffer());
		}
	}

	// And also set up some utility functions for reading various aspects of our config.

	private static final boolean getBoolean(final String str, final boolean defaultValue) {
		// Only the first character counts. For example, "true" or "1" gives true, and "False" or
		// "0" gives false. "yes", "on" and blank or null strings return defaultValue.
		if (StringUtils.isBlank(str)) {
			return defaultValue;
		} else {
			switch (str.charAt(0)) {
				case '1':
				case 't':
				case 'T':
					return true;

				case '0':
				case 'f':
				case 'F':
					return false;

				default:
					return defaultValue;
			}
		}
	}

	private static final tsiDb.FulltextIndexStorage getFtMethod(final String str) {
		// The numeric code from getFtMethodCode selects the storage kind through fromCode.
		return tsiDb.FulltextIndexStorage.fromCode(getFtMethodCode(str));
	}

	private static final int getFtMethodCode(final String str) {
		// A blank value gives 0. "trie_no_nio" is checked in full and ignoring case before the
		// first-character test, because its leading 't' would otherwise give 0. After that, "1..."
		// gives 1, "f..." or "F..." gives 2, and any other value gives 0, including "true".
		if (StringUtils.isBlank(str)) {
			return 0;
		} else if ("trie_no_nio".equalsIgnoreCase(str)) {
			return 1;
		}

		switch (str.charAt(0)) {
			case '1':
				return 1;

			case 'f':
			case 'F':
				return 2;

			default:
				return 0;
		}
	}

	// **********************************************************************
	// ******* Member variables for TsiDbManager instances.            ******
	// **********************************************************************

	private final TsiDbJournalInfo tsiDbJi;
	/**
	 * Taken from the journal info once, in the constructor, and used by every rebuild and restore
	 * hook.
	 */
	private final IndicesBackup backup;

	// **********************************************************************
	// ******* Handle static and instance initialization.              ******
	// **********************************************************************

	public TsiDbManager(final TsiDbJournalInfo tsiDbJi) {
		this.tsiDbJi = tsiDbJi;
		this.backup = tsiDbJi.getIndicesBackup();
	}

	// **********************************************************************
	// ******* Hooks into the tsiDb API and the various modes of init  ******
	// **********************************************************************

	// Utility methods.

	private final PropStore getJournalPropStore() {
		// Opened in the context of the journal's super user so that the journal properties can be
		// written.
		return tsiDbJi.getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(
				tsiDbJi.atoms().getSuperUser()));
	}

	private final void onRebuildSuccess() {
		Debug.err.println("Rebuild succeeded.");
		// A successful rebuild is only logged and passed to the backup. Clearing the stored
		// warning happens earlier, in resumeTsiDbRebuild.
		backup.onAfterRebuildSuccess();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private final void onRebuildFailure(final Throwable rebuildException) {
		Debug.err.println("Rebuild failed.");

		// Store the rebuild warning in the journal properties.
		final PropStore journalProps = getJournalPropStore();
		// The warning is saved and committed before the backup is told about the failure, so the
		// text survives even if the failure handling goes wrong.
		SimpleProperties.saveString(journalProps, "rebuild_warning", getRebuildWarningMessage(rebuildException));
		journalProps.commitChanges(AdminRecord_.createInstance());

		backup.onAfterRebuildFailure();
	}

	// Initialize.

	public final void initializeJournal(final TractionServer service, final GetProperty bootstrapProps) {
		// The static tsiDb settings are filled in before initDb runs.
		setRebuildParameters(service, bootstrapProps);

		try {
			initializeJournal_(service);
		} catch (FileNotFoundException e) {
			Debug.logSevere(e, "A required Journal file is missing or invalid");
			if(e.toString().contains("trie")) {
				printNewFtIndexWarning();
				Engine.shutdown.exitTractionAfterKeypress();
			} else if(e.toString().contains("words.map")) {
				printOldFtIndexReversionWarning();
				Engine.shutdown.exitTractionAfterKeypress();
			} else {
				ServerAdmin.cannotInitialize("A required Journal file is missing or invalid.", true);
			}
		} catch (IOException e) {
			Debug.logSevere(e, "A required Journal file is missing or invalid");
			ServerAdmin.cannotInitialize("A required Journal file is missing or invalid.", true);
		}
	}

	private final void setRebuildParameters(final TractionServer service, final GetProperty bootstrapProps) {
		// Integer.MIN_VALUE stands for an absent setting. Only a positive value replaces
		// tsiDb.flushInterval, so 0, negative or missing values keep the current interval.
		final int flushInterval = SimpleProperties.loadInt(bootstrapProps, "flush", Integer.MIN_VALUE);
		if (flushInterval > 0) {
			tsiDb.flushInterval = flushInterval;
		}

		// ftbuild defaults to true. ftuseold is decoded by getFtMethod, so a missing value gives
		// code 0.
		tsiDb.rebuildFtsearch = getBoolean(SimpleProperties.loadString(bootstrapProps, "ftbuild"), true);
		tsiDb.ftMethod = getFtMethod(SimpleProperties.loadString(bootstrapProps, "ftuseold"));
		// When absent, ftflags defaults to 1 and disableperspective defaults to true.
		tsiDb.ftflags = SimpleProperties.loadInt(bootstrapProps, "ftflags", 1);
		tsiDb.disableperspective = SimpleProperties.loadBoolean(bootstrapProps, "disableperspective", true);

		final ArgumentInterpreter arguments = Engine.startup.getArguments();
		// These command-line flags can only switch the static tsiDb settings on. Nothing here
		// resets them to false.
		if (arguments.ignoreBadGrammars) {
			tsiDb.ignoreBadGrammars = true;
		}

		if (arguments.verify) {
			tsiDb.decipherJournal = true;
		}
	}

	private final void initializeJournal_(final TractionServer service)
	throws IOException {
		// A backup is restored before initDb opens the journal.
		backup.restoreIfNecessary();
		tsiDb.initDb(tsiDbJi, tsiDb.InitializationOptions.createInstance(service), this);
	}

	public final void onBeforeInitMetaForRebuild() {
		// Lets the backup act just before rebuild metadata is initialized.
		backup.onBeforeRebuild();
	}

	// Finish init according to the server type once the web service is ready.

	public final void onWebServiceReady() {
        // The server type is read from the engine at this call, not stored in this manager.
        switch(InitType.get(Engine.traction.getType())) {
            case REBUILD:
                finishRebuildInit();
                break;
            case TEST_REBUILD:
                finishTestRebuildInit();
                break;
            case IMPORT:
            case OTHER:
                throw new NotQuiteImplementedException();
            case NORMAL: default:
                finishNormalInit();
                break;
        }
	}

	private final void finishNormalInit()
	throws CannotInitializeException {
		// Both checked failures from the normal finish become the unchecked
		// CannotInitializeException.
		try {
			tsiDb.finishInitCurrentDb();
		} catch (IOException|RebuildIndicesException e) {
			throw new CannotInitializeException(e);
		}
	}

	// Rebuild and test rebuild.

	private final void finishRebuildInit() {
		try {
			this.resumeTsiDbRebuild();
		} catch (RebuildIndicesException e) {
			throw new TractionRuntimeException(e);
		}

		// When a forced fulltext rebuild was requested, the process waits for a keypress and exits
		// instead of continuing to serve.
		if (Engine.startup.getArguments().forceftrebuild) {
			Engine.shutdown.exitTractionAfterKeypress();
		}
	}

	private final synchronized void finishTestRebuildInit() {
		try {
			this.resumeTsiDbTestRebuild();
		} catch (RebuildIndicesException e) {
			throw new TractionRuntimeException(e);
		}
	}

	private final synchronized void resumeTsiDbRebuild()
	throws RebuildIndicesException {
		// Any exception from the finish step is kept rather than thrown at once. This lets the
		// success or failure hook run first. The warning is cleared only after finishInitCurrentDb
		// succeeds.
		Exception rebuildException;

		try {
			tsiDb.finishInitCurrentDb();

			// Clears the stored rebuild warning.
			clearRebuildWarningMessage(tsiDbJi);

			rebuildException = null;
		} catch (Exception e) {
			Debug.logFatal(e, "Unable to complete the rebuild operation");
			rebuildException = e;
		}

		if (rebuildException == null) {
			onRebuildSuccess();
		} else {
			onRebuildFailure(rebuildException);
		}

		// Rethrown only after onRebuildFailure has stored the warning and notified the backup.
		if (rebuildException != null) {
			throw RebuildIndicesException.fromException(rebuildException);
		}
	}

	private final void resumeTsiDbTestRebuild()
	throws RebuildIndicesException {
		// A test rebuild leaves the stored warning and the backup untouched. Failures are only
		// logged and wrapped.
		try {
			tsiDb.finishInitCurrentDb();
		} catch (Exception e) {
			Debug.logFatal(e, "Unable to complete the test rebuild operation");
			throw RebuildIndicesException.fromException(e);
		}
	}

	// Console warnings about a mismatched fulltext index format.

	private final void printNewFtIndexWarning() {
		// Printed when the missing file's message contains "trie". It lists a rebuild or the
		// ftuseold setting as the choices.
		Debug.err.println("");
		Debug.err.println("Warning: TeamPage now supports a new type of disk-based fulltext");
		Debug.err.println("index, but your journal uses the older memory-based variety.");
		Debug.err.println("");
		Debug.err.println("");
		Debug.err.println("If you would like to update this journal to use the disk-based");
		Debug.err.println("fulltext index, type");
		Debug.err.println("");
		Debug.err.println("     traction -rebuild");
		Debug.err.println("");
		Debug.err.println("to update it.  If you would prefer to use the older, memory-based");
		Debug.err.println("fulltext index, add this line to your Traction.properties file:");
		Debug.err.println("");
		Debug.err.println("ftuseold=true");
		Debug.err.println("");
		Debug.err.println("And then re-run TeamPage.");
		Debug.err.println("");
	}

	private final void printOldFtIndexReversionWarning() {
		// Printed when the missing file's message contains "words.map". It offers the opposite
		// ftuseold value.
		Debug.err.println("");
		Debug.err.println("Warning: After using the new disk-based fulltext index, you");
		Debug.err.println("have decided to revert to the memory-based variety.");
		Debug.err.println("");
		Debug.err.println("");
		Debug.err.println("If you would like to update this journal to use the memory-based");
		Debug.err.println("fulltext index, type");
		Debug.err.println("");
		Debug.err.println("     traction -rebuild");
		Debug.err.println("");
		Debug.err.println("to update it.  If you would prefer to keep using the newer, disk-based");
		Debug.err.println("fulltext index, add this line to your Traction.properties file:");
		Debug.err.println("");
		Debug.err.println("ftuseold=false");
		Debug.err.println("");
		Debug.err.println("And then re-run TeamPage.");
		Debug.err.println("");
	}
}
