/*
 * Drives the tsiDb journal through startup, rebuild and administrative writes. initializeJournal
 * copies bootstrap properties and command-line flags into tsiDb's static settings, lets the
 * indices backup restore if needed, and then opens the database. onWebServiceReady later picks a
 * finishing path from the server type; for rebuilds it records success or failure in the indices
 * backup and in a journal property. Static helpers parse the loose boolean and fulltext-method
 * settings, and they append admin records either to the active journal through tsiDb or to another
 * journal through a driver opened only for that write.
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

public final class TsiDbManager {

    /**
     * Collapses the many server types into the five finishing paths that onWebServiceReady chooses
     * between; any type not listed, including normal startup, maps to NORMAL.
     */
    private static enum InitType {

        NORMAL, REBUILD, TEST_REBUILD, IMPORT, OTHER;

        public static final InitType get(TractionServerType type) {
            final InitType initType;
            switch (type) {
            case IMPORT_RECORDS:
                initType = IMPORT;
                break;
            case MIGRATE_TO_SLIDE:
                initType = OTHER;
                break;
            case IMPORT_MAILBOX:
                initType = IMPORT;
                break;
            case INDICES_REBUILD_CONFIGURED:
            case INDICES_REBUILD_REQUESTED:
                initType = REBUILD;
                break;
            case TEST_INDICES_REBUILD_REQUESTED:
                initType = TEST_REBUILD;
                break;
            default:
                initType = NORMAL;
                break;
            }

            return initType;
        }
    }

    /**
     * An IOException while reading server data becomes a CannotInitializeException, so callers see
     * a single unchecked startup failure.
     */
    public static final void initServerData() {
        try {
            ServerAdmin.setServerData(LocalServerDataService.getInstance().getServerData());
        } catch (IOException e) {
            throw new CannotInitializeException(e);
        }
    }

    private final TsiDbJournalInfo tsiDbJi;
    private final IndicesBackup backup;

    public TsiDbManager(TsiDbJournalInfo tsiDbJi) {
        this.tsiDbJi = tsiDbJi;
        // The backup object is fetched once here and shared by the before-rebuild, success and
        // failure hooks.
        this.backup = tsiDbJi.getIndicesBackup();
    }

    private final PropStore getJournalPropStore() {
        // Opens the journal's property store for writing in the super user's context; the callers
        // in this class then commit their changes with an admin record.
        return tsiDbJi.getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(tsiDbJi.atoms().getSuperUser()));
    }

    private final void onRebuildSuccess() {
        Debug.err.println("Rebuild succeeded.");
        backup.onAfterRebuildSuccess();
    }

    private final void onRebuildFailure(Throwable rebuildException) {
        Debug.err.println("Rebuild failed.");
        PropStore journalProps = getJournalPropStore();
        // The warning text is stored under the rebuild_warning key and committed before the backup
        // is told about the failure.
        SimpleProperties.saveString(journalProps, "rebuild_warning", getRebuildWarningMessage(rebuildException));
        journalProps.commitChanges(AdminRecord_.createInstance());
        backup.onAfterRebuildFailure();
    }

    public final void initializeJournal(final TractionServer service, final GetProperty bootstrapProps) {
        // Settings land in tsiDb's static fields before initializeJournal_ opens the database.
        setRebuildParameters(service, bootstrapProps);
        try {
            initializeJournal_(service);
        } catch (FileNotFoundException e) {
            Debug.logSevere(e, "A required Journal file is missing or invalid");
            // Missing fulltext index files mean the configured index type doesn't match the journal's
            if (e.toString().contains("trie")) {
                printNewFtIndexWarning();
                Engine.shutdown.exitTractionAfterKeypress();
            } else if (e.toString().contains("words.map")) {
                printOldFtIndexReversionWarning();
                Engine.shutdown.exitTractionAfterKeypress();
            }
            // Do nothing otherwise
        } catch (IOException e) {
            // Other I/O failures are handed to ServerAdmin as a CannotInitializeException instead
            // of being thrown from here.
            ServerAdmin.onServerOrJournalInitializationFailure(new CannotInitializeException("A required Journal file is missing or invalid", e, true));
        }
    }

    private final void setRebuildParameters(final TractionServer service, final GetProperty bootstrapProps) {
        // Integer.MIN_VALUE marks an absent flush setting. Only a positive value replaces tsiDb's
        // current interval, so 0 or a negative value keeps it.
        final int flushInterval = SimpleProperties.loadInt(bootstrapProps, "flush", Integer.MIN_VALUE);
        if (flushInterval > 0) {
            tsiDb.flushInterval = flushInterval;
        }

        // A blank ftbuild defaults to true, ftuseold is mapped through getFtMethod, and ftflags
        // defaults to 1.
        tsiDb.rebuildFtsearch = getBoolean(SimpleProperties.loadString(bootstrapProps, "ftbuild"), true);
        tsiDb.ftMethod = getFtMethod(SimpleProperties.loadString(bootstrapProps, "ftuseold"));
        tsiDb.ftflags = SimpleProperties.loadInt(bootstrapProps, "ftflags", 1);
        tsiDb.disableperspective = SimpleProperties.loadBoolean(bootstrapProps, "disableperspective", true);

        final ArgumentInterpreter args = Engine.startup.getArguments();
        // These two command-line flags can only turn their settings on; an unset flag leaves
        // whatever value tsiDb already holds.
        if (args.ignoreBadGrammars) {
            tsiDb.ignoreBadGrammars = true;
        }
        if (args.verify) {
            tsiDb.decipherJournal = true;
        }
    }

    private final void initializeJournal_(TractionServer service) throws IOException {
        // The backup gets its chance to restore before initDb runs.
        backup.restoreIfNecessary();
        tsiDb.initDb(tsiDbJi, tsiDb.InitializationOptions.createInstance(service), this);
    }

    public final void onBeforeInitMetaForRebuild() {
        // Public hook that forwards to the backup's before-rebuild step; this manager is the
        // object handed to tsiDb.initDb above.
        backup.onBeforeRebuild();
    }

    public final void onWebServiceReady() {
        // Example: an INDICES_REBUILD_REQUESTED server maps to REBUILD and runs finishRebuildInit,
        // while IMPORT_RECORDS maps to IMPORT and throws NotQuiteImplementedException.
        switch (InitType.get(Engine.traction.getType())) {
        case REBUILD:
            finishRebuildInit();
            break;
        case TEST_REBUILD:
            finishTestRebuildInit();
            break;
        case IMPORT:
        case OTHER:
            throw new NotQuiteImplementedException();
        default:
            finishNormalInit();
            break;
        }
    }

    /**
     * IOException and RebuildIndicesException from finishing the database are wrapped, so normal
     * startup fails with a single exception type.
     */
    private final void finishNormalInit() throws CannotInitializeException {
        try {
            tsiDb.finishInitCurrentDb();
        } catch (IOException | RebuildIndicesException e) {
            throw new CannotInitializeException(e);
        }
    }

    private final void finishRebuildInit() {
        try {
            resumeTsiDbRebuild();
        } catch (RebuildIndicesException e) {
            throw new TractionRuntimeException(e);
        }
        // With the forceftrebuild argument, the process waits for a keypress and exits, but only
        // after the rebuild finished without throwing.
        if (Engine.startup.getArguments().forceftrebuild) {
            Engine.shutdown.exitTractionAfterKeypress();
        }
    }

    private final synchronized void finishTestRebuildInit() {
        try {
            resumeTsiDbTestRebuild();
        } catch (RebuildIndicesException e) {
            throw new TractionRuntimeException(e);
        }
    }

    private final synchronized void resumeTsiDbRebuild() throws RebuildIndicesException {
        // The outcome is kept in a local so that exactly one of the success and failure hooks
        // runs. A failure is rethrown only after its warning has been saved and the backup has
        // been notified.
        Exception rebuildException;
        try {
            tsiDb.finishInitCurrentDb();
            // A warning left by an earlier failed rebuild is cleared only when this rebuild gets
            // past finishInitCurrentDb.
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

        if (rebuildException != null) {
            throw RebuildIndicesException.fromException(rebuildException);
        }
    }

    private final void resumeTsiDbTestRebuild() throws RebuildIndicesException {
        // Unlike a real rebuild, a test rebuild neither clears nor records the warning, and it
        // does not touch the backup.
        try {
            tsiDb.finishInitCurrentDb();
        } catch (Exception e) {
            Debug.logFatal(e, "Unable to complete the test rebuild operation");
            throw RebuildIndicesException.fromException(e);
        }
    }

    private static final String getRebuildWarningMessage(Throwable e) {
        final StringBuilder rebuildWarningMessage = new StringBuilder("An unrecoverable error was encountered while attempting to rebuild your journal indices on ");
        // The timestamp is the local time at the moment of failure. A null exception ends the
        // sentence with a period instead of appending the error.
        rebuildWarningMessage.append(new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z").format(new Date())); // z == short time zone name, e.g. CST or MDT
        if (e == null) {
            rebuildWarningMessage.append(". ");
        } else {
            rebuildWarningMessage.append(": ");
            rebuildWarningMessage.append(e);
        }
        rebuildWarningMessage.append(" Please contact Acme Vendor support for help resolving this issue. ");
        rebuildWarningMessage.append("You can create a new support request on our support server at https://support.vendor.example/ or email support@vendor.example.");
        return rebuildWarningMessage.toString();
    }

    public static final void clearRebuildWarningMessage(TsiDbJournalInfo ji) {
        try {
            // The property store comes from the current journal in ServerAdmin's list, and ji
            // supplies only the super user. Saving null under the key clears the warning, and any
            // failure is swallowed.
            PropStore journalProps = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(ji.atoms().getSuperUser()));
            SimpleProperties.saveString(journalProps, "rebuild_warning", null);
            journalProps.commitChanges(AdminRecord_.createInstance());
        } catch (Exception e) { // No data or issues fetching it is acceptable
        }
    }

    private static final boolean getBoolean(String value, boolean defaultValue) {
        // Only the first character counts: "False", "0" and "t" decode as false, false and true,
        // and "yes" falls back to the default.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        } else {
            final boolean result;
            switch(value.charAt(0)) {
            case 'f':
            case 'F':
            case '0':
                result = false;
                break;
            case 't':
            case 'T':
            case '1':
                result = true;
                break;
            default:
                result = defaultValue;
                // Blindly ignore bad input
                break;
            }
            return result;
        }
    }

    private static final tsiDb.FulltextIndexStorage getFtMethod(String value) {
        return tsiDb.FulltextIndexStorage.fromCode(getFtMethodCode(value));
    }

    /**
     * Blank or unrecognised input gives 0, and "trie_no_nio" in any case gives 1. Otherwise a
     * leading f or F gives 2 and a leading 1 gives 1, so "false" yields 2 and "true" yields 0.
     */
    private static final int getFtMethodCode(String value) {
        final int code;
        if (StringUtils.isBlank(value)) {
            code = 0;
        } else if ("trie_no_nio".equalsIgnoreCase(value)) {
            code = 1;
        } else {
            switch (value.charAt(0)) {
            case 'f':
            case 'F':
                code = 2;
                break;
            case '1':
                code = 1;
                break;
            default:
                code = 0;
                // Blindly ignore other bad input
                break;
            }
        }

        return code;
    }

    public final static void writeAdminRecord(int userId, AdminRecord adminRecord) throws IOException {
        writeAdminRecord(userId, adminRecord, new Date());
    }

    public final static void writeAdminRecord(int userId, AdminRecord adminRecord, Date date) throws IOException {
        // Empty records are dropped without touching either journal.
        if (adminRecord.isEmpty()) {
            return;
        }

        final TsiDbJournalInfo otherJournalInfo = adminRecord.getTargetJournal();
        // A null target means the record belongs to the active journal, which is handled through
        // tsiDb's static state.
        if (otherJournalInfo == null) {
            tsiDb.Meta.dbDirty = true; // Dirty the db so the metadata is flushed
            tsiDb.appendAdmin(userId, date, adminRecord.getBuffer());
        } else {
            // Target journal is not the active one, so we need to open up appropriate db files
            // and do this ourselves.
            appendAdminRec(otherJournalInfo, userId, adminRecord, date);
        }
    }

    /*default */ final static void appendAdminRec(TsiDbJournalInfo otherJournalInfo, int userid, AdminRecord adminRec) throws IOException {
        // Package-level entry point for other classes in tsi.admin; it stamps the record with the
        // current time.
        appendAdminRec(otherJournalInfo, userid, adminRec, new Date());
    }

    private final static void appendAdminRec(TsiDbJournalInfo otherJournalInfo, int userid, AdminRecord adminRec, Date date) throws IOException {
        if (adminRec.isEmpty()) {
            return;
        }

        // try-with-resources closes the journal file handle and then the driver, even when the
        // append fails.
        try (dbdriver dbf = otherJournalInfo.createIODriver(); dbdriver journalFd = dbf.getJournalFd(true)) {
            tsiDb.appendAdmin(journalFd, userid, date, adminRec.getBuffer());
        }
    }

    /**
     * Console guidance shown before the keypress exit when the missing file's text mentions
     * "trie"; it offers a rebuild or ftuseold=true.
     */
    private final void printNewFtIndexWarning() {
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

    /**
     * Counterpart shown when words.map is missing; it offers a rebuild or ftuseold=false.
     */
    private final void printOldFtIndexReversionWarning() {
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
