package core.traction.util.bootstrap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.DbList;

/**
 * A record describing the run mode selected from the server arguments and configuration, and whether it can run
 * with the available journal.
 *
 * @param type The run mode selected from the server arguments and server configuration.
 * @param available Whether the operations for the selected run mode are available.
 */
public record RunMode(TractionServerType type, boolean available) {
  /**
   * Checks run in a fixed order and the first match wins: a pending records import beats every
   * command-line flag, and flags beat rebuild=true in the configuration. When nothing matches the
   * mode is NORMAL and always available.
   */
  public static final RunMode get(final ArgumentInterpreter arguments, final ServerDataInterpreter serverData, final DbList dbList) {
    if (serverData.getFinishRecordsImportOnThisStartup()) {
      return new RunMode(TractionServerType.IMPORT_RECORDS, recordsImportAvailable(dbList));
    } else if (arguments.mboximport != null) {
      return new RunMode(TractionServerType.IMPORT_MAILBOX, mboxImportAvailable(dbList));
    } else if (arguments.migrate2webdav) {// This is -migrate2webdav.
      return new RunMode(TractionServerType.MIGRATE_TO_SLIDE, slideMigrationAvailable(dbList));
    } else if (arguments.rebuild) {// This is -rebuild.
      return new RunMode(TractionServerType.INDICES_REBUILD_REQUESTED, requestedRebuildAvailable(dbList));
    } else if (arguments.testRebuild) {// This is -testrebuild.
      return new RunMode(TractionServerType.TEST_INDICES_REBUILD_REQUESTED, requestedTestRebuildAvailable(dbList));
    } else if (serverData.getRebuildOnStartup()) {// This is rebuild=true in the server configuration.
      return new RunMode(TractionServerType.INDICES_REBUILD_CONFIGURED, rebuildOnStartupAvailable(dbList));
    }
    return new RunMode(TractionServerType.NORMAL, true);
  }

  private static final boolean recordsImportAvailable(final DbList dbList) {
    if (!dbList.hasCurrent()) {
      // We have to make sure there is a current journal to import records into.
      Debug.err.println("Ignoring finishrecordimport=true in server configuration (no current journal).");
      return false;
    }
    // Records import needs a current journal that is an RDB.
    if (!dbList.getCurrent().isRdb()) {
      // We have to make sure the current journal is a RDB to import the records.
      Debug.err.println("Ignoring finishrecordimport=true in server configuration (current journal not RDB).");
      return false;
    }
    return true;
  }

  private static final boolean mboxImportAvailable(final DbList dbList) {
    return dbList.hasCurrent();
  }

  private static final boolean slideMigrationAvailable(final DbList dbList) {
    try {
      // Availability is decided by whether the current journal throws ConfigurationException; its
      // message is printed as the reason.
      dbList.getCurrent().checkWebdavMigrationAvailableX();
      return true;
    } catch (final ConfigurationException e) {
      Debug.err.println(e.getMessage());
      return false;
    }
  }

  private static final boolean requestedRebuildAvailable(final DbList dbList) {
    if (!dbList.hasCurrent()) {
      // Requested rebuilds must have a current journal to do anything.
      Debug.err.println("Ignoring -rebuild flag: no current journal!");
      return false;
    }
    // An RDB journal cannot be rebuilt with -rebuild, although -testrebuild and rebuild=true are
    // still allowed for it.
    if (dbList.getCurrent().isRdb()) {
      Debug.err.println("Ignoring -rebuild flag: rebuild MUST be configured starting from Server Setup | General for RDB journals.");
      return false;
    }
    return true;
  }

  private static final boolean requestedTestRebuildAvailable(final DbList dbList) {
    if (!dbList.hasCurrent()) {
      // Requested rebuilds must have a current journal to do anything.
      Debug.err.println("Ignoring -testrebuild flag (no current journal).");
      return false;
    }
    return true;
  }

  private static final boolean rebuildOnStartupAvailable(final DbList dbList) {
    if (!dbList.hasCurrent()) {
      // Configured rebuilds must have a current journal to do anything.
      Debug.err.println("Ignoring rebuild=true in server configuration (no current journal).");
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    // For example IMPORT_MAILBOX that is unavailable prints "import mailbox (UNAVAILABLE)".
    return this.type.name().toLowerCase().replaceAll("_", " ") + " (" + (this.available ? "available" : "UNAVAILABLE") + ")";
  }
}
