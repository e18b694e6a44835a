/*
 * Decides at startup which server type to run and whether its preconditions hold. It checks a
 * pending records import first, then the command-line flags, then the configured rebuild, and the
 * first match wins. Each availability check inspects the current journal in the DbList, prints why
 * a mode is being ignored, and returns false rather than throwing. TractionServerFactory then
 * replaces an unavailable mode with UnavailableRunModeTractionServer.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.DbList;

public record RunMode(TractionServerType type, boolean available) {
	
	public static final RunMode get(ArgumentInterpreter arguments,
			ServerDataInterpreter serverData, DbList dbList) {
		// A pending records import takes priority over every flag and the configured rebuild. For
		// example, with both the rebuild flag and a pending import, the result is IMPORT_RECORDS.
		if (serverData.getFinishRecordsImportOnThisStartup()) {
			return new RunMode(TractionServerType.IMPORT_RECORDS,
					recordsImportAvailable(dbList));
		}
		if (arguments.mboximport != null) {
			return new RunMode(TractionServerType.IMPORT_MAILBOX,
					mboxImportAvailable(dbList));
		}
		if (arguments.migrate2webdav) {
			return new RunMode(TractionServerType.MIGRATE_TO_SLIDE,
					slideMigrationAvailable(dbList));
		}
		// A requested rebuild wins over a requested test rebuild, and both win over rebuild=true
		// in the server configuration.
		if (arguments.rebuild) {
			return new RunMode(TractionServerType.INDICES_REBUILD_REQUESTED,
					requestedRebuildAvailable(dbList));
		}
		if (arguments.testRebuild) {
			return new RunMode(TractionServerType.TEST_INDICES_REBUILD_REQUESTED,
					requestedTestRebuildAvailable(dbList));
		}
		if (serverData.getRebuildOnStartup()) {
			return new RunMode(TractionServerType.INDICES_REBUILD_CONFIGURED,
					rebuildOnStartupAvailable(dbList));
		}
		// When no flag or pending work applies, normal mode is returned and is always available.
		return new RunMode(TractionServerType.NORMAL, true);
	}
	
	public static final RunMode getTestingMode() {
		return new RunMode(TractionServerType.TESTING, true);
	}
	
	/**
	 * Records import needs a current journal, and that journal must be RDB.
	 */
	private static final boolean recordsImportAvailable(final DbList dbList) {
		if (!dbList.hasCurrent()) {
			Debug.err
					.println("Ignoring finishrecordimport=true in server configuration (no current journal).");
			return false;
		} else if (!dbList.getCurrent().isRdb()) {
			Debug.err
					.println("Ignoring finishrecordimport=true in server configuration (current journal not RDB).");
			return false;
		}
		return true;
	}
	
	private static final boolean mboxImportAvailable(final DbList dbList) {
		return dbList.hasCurrent();
	}
	
	/**
	 * checkWebdavMigrationAvailableX reports unavailability by throwing ConfigurationException;
	 * its message is printed and the mode is marked unavailable.
	 */
	private static final boolean slideMigrationAvailable(final DbList dbList) {
		try {
			dbList.getCurrent().checkWebdavMigrationAvailableX();
			return true;
		} catch (ConfigurationException e) {
			Debug.err.println(e.getMessage());
			return false;
		}
	}
	
	/**
	 * This is the reverse of the records-import check: a command-line rebuild is refused for RDB
	 * journals. The test rebuild and the configured rebuild only require a current journal.
	 */
	private static final boolean requestedRebuildAvailable(final DbList dbList) {
		if (!dbList.hasCurrent()) {
			Debug.err.println("Ignoring -rebuild flag: no current journal!");
			return false;
		} else if (dbList.getCurrent().isRdb()) {
			Debug.err
					.println("Ignoring -rebuild flag: rebuild MUST be configured starting from Server Setup | General for RDB journals.");
			return false;
		}
		return true;
	}
	
	private static final boolean requestedTestRebuildAvailable(final DbList dbList) {
		if (!dbList.hasCurrent()) {
			Debug.err.println("Ignoring -testrebuild flag (no current journal).");
			return false;
		}
		return true;
	}
	
	private static final boolean rebuildOnStartupAvailable(final DbList dbList) {
		if (!dbList.hasCurrent()) {
			Debug.err
					.println("Ignoring rebuild=true in server configuration (no current journal).");
			return false;
		}
		return true;
	}
	
	@Override
	public final String toString() {
		// For example, INDICES_REBUILD_REQUESTED with available false prints "indices rebuild
		// requested (UNAVAILABLE)".
		return type.name().toLowerCase().replaceAll("_", " ")
				+ " ("
				+ (available ? "available" : "UNAVAILABLE")
				+ ")";
	}
}
