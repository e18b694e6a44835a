/*
 * Moves each user's file-based private drafts into the SQL private draft manager, but only on a
 * loaded journal that is not relational. realRun saves the drafts and archives and removes the old
 * draft files into a temporary ZIP. It then records a journal property that flags failure, moves
 * the ZIP into the default draft directory and logs where it is. testRun does the same database
 * saves but passes no ZIP stream, so old draft files are neither archived nor removed and the flag
 * is left as it was. lastPrivateDraftManagerMigrationFailed reads the flag back and defaults to
 * false.
 */
package tsi.draft;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.draft.SqlDbPrivateDraftManager;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.OtherUserContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbUser;
import tsi.config.MimeTypeManager;
import tsi.file.FileDraftExporter;
import tsi.file.JournalDirectoryTempFile;
import tsi.file.TsiDbFileFactory;
import tsi.sdk.admin.AdminRecord_;

public final class File2SqlDbPrivateDraftMigrator  {

    /**
     * Set to true when the last attempt hit an IOException while writing the archive, and back to
     * false once an attempt completes.
     */
    private final static String JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED = "private_draft_manager_migration_failed";
    private final static String DRAFTS_BACKUP_FILE_NAME = "drafts-migration-backup"; 
    
    
    public static final boolean lastPrivateDraftManagerMigrationFailed() {
        return lastPrivateDraftManagerMigrationFailed(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults());
    }
    
    public static final boolean lastPrivateDraftManagerMigrationFailed(GetProperty props) {
        return SimpleProperties.loadBoolean(props, File2SqlDbPrivateDraftMigrator.JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED, false);
    }
    
    /**
     * Writes only when the stored value differs, which avoids an unneeded commit; any exception,
     * including a failed commit, is swallowed so that recording the state cannot abort the
     * migration.
     */
    private static final void savePrivateDraftManagerMigrationState(boolean failed) {
        try {
            PropStore journalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forSuper());
            if (File2SqlDbPrivateDraftMigrator.lastPrivateDraftManagerMigrationFailed(journalProps) == failed) {
                return;
            }
            journalProps.putBooleanProperty(JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED, failed);
            journalProps.commitChanges(AdminRecord_.createInstance());
        }
        catch (Exception e) { }
    }
    
    public static final void testRun(PrintWriter out) {
        File2SqlDbPrivateDraftMigrator migrator = new File2SqlDbPrivateDraftMigrator();
        if (migrator.canRun())
            migrator.migrate(out, (ZipOutputStream) null);
    }
    
    
    /**
     * When canRun is false nothing is migrated, and only the start and completion messages are
     * logged.
     */
    public static final void realRun(PrintWriter out) {
        Debug.log.println("[Private Draft Migration] Attempting to migrate existing private drafts into the private draft database.");
        
        File2SqlDbPrivateDraftMigrator migrator = new File2SqlDbPrivateDraftMigrator();
        if (migrator.canRun()) {
            boolean success = migrator.migrate(out);
            if (success) {
                Debug.log.println("[Private Draft Migration] Draft files have been migrated to the database.");
            }
            else {
                Debug.err.println("Please restart your server to try to migrate the remaining drafts.");
            }
        }
        
        Debug.log.println("[Private Draft Migration] Migration complete.");
    }
    
    private final static TsiDbFileFactory<?> files() {
        return tsiDbJournalInfo().files();
    }
    
    private final static TsiDbJournalInfo tsiDbJournalInfo() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }
    
    /**
     * Creates the backup as a journal temp file owned by the super user, named from
     * DRAFTS_BACKUP_FILE_NAME with a zip extension.
     */
    private final static JournalDirectoryTempFile getTempZipFile() throws IOException {
        return (JournalDirectoryTempFile) files().createNewTempFile(
                new FileFactory.SimpleTempFileParameters(
                        null,
                        FileData.createFromFileNameAndContentType(
                            DRAFTS_BACKUP_FILE_NAME+".zip", 
                            MimeTypeManager.getMimeTypeFromExt("zip")),
                        false, 
                        tsiDbJournalInfo().atoms().getSuperUser(),
                        DRAFTS_BACKUP_FILE_NAME, 
                        "zip"));
    }
    
    private File2SqlDbPrivateDraftMigrator() {
    }
    
    /**
     * Migration applies only when a journal is loaded and it is not an RDB journal.
     */
    private final boolean canRun() {
        return ServerAdmin.hasCurrentJournal() && !ServerAdmin.getJournalInfo().isRdb();
    }
    
    private final boolean migrate(PrintWriter out) {
        // The try-with-resources closes the temp file handle once migrate returns, which is after
        // the file has been moved.
        try (JournalDirectoryTempFile zipFile = getTempZipFile()) {
            return migrate(out, zipFile);
        }
        catch (IOException e) {
            Debug.logSevere(e, "Failed to create a temporary file to back up existing file-based private drafts");
            return false;
        }
    }
    
    private final boolean migrate(PrintWriter out, JournalDirectoryTempFile zipFile) {
        boolean apparentlySucceeded = false;
        // The try closes the stream before the state is saved and the file is moved, so the ZIP is
        // fully written and closed before it moves.
        try (ZipOutputStream zippedDraftFiles = new ZipOutputStream (zipFile.getTractionOutputStream())) {
            migrate(out, zippedDraftFiles);
            zippedDraftFiles.flush();
            zippedDraftFiles.finish();
            apparentlySucceeded = true;
        }
        catch (IOException e) {
            Debug.logSevere(e, "There was an unexpected error migrating private drafts from the file store to the database store");
        }
        
        // The state is recorded whether or not writing the ZIP failed; an unchecked exception from
        // the draft saves skips this step and propagates.
        savePrivateDraftManagerMigrationState(!apparentlySucceeded);
        
        File finalArchiveLocation;
        // Files.createTempFile adds a unique part to the name, for example
        // drafts-migration-backup-<random>.zip, so a repeat run never overwrites an earlier
        // archive; if the move fails, the log points at the temp file's local path instead.
        try {
            // Make a better, human-readable destination file name for the draft archive
            finalArchiveLocation = Files.createTempFile(
                    tsiDbJournalInfo().getDefaultDraftDirectory().toPath(), 
                    DRAFTS_BACKUP_FILE_NAME+"-", ".zip").toFile();
            zipFile.move(finalArchiveLocation);
        }
        catch (Exception e) {
            Debug.logError(e, "[Private Draft Migration] Failed to move archive "+zipFile+" to its final location");
            finalArchiveLocation = zipFile.getLocalFile();
        }
        
        if (apparentlySucceeded) {
            Debug.logImportantInfo("[Private Draft Migration] Old draft files that were migrated during this process have been archived in the ZIP file "+finalArchiveLocation+".");
        }
        else {
            Debug.logImportantInfo("[Private Draft Migration] Some drafts may have been migrated to the database. They are stored in the ZIP archive "+finalArchiveLocation+".");
        }
        
        return apparentlySucceeded;
    }
    
    /**
     * Drafts are saved for every user even when zippedDraftFiles is null; old files are archived
     * and removed only when a stream is given.
     */
    private final void migrate(PrintWriter out, ZipOutputStream zippedDraftFiles) {
        out.println("<ul>");
        
        SqlDbPrivateDraftManager draftManager = tsiDbJournalInfo().privateDraftManager();
        for (TsiDbUser user : TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getUsers()) {
            Debug.drafts.println("[Private Draft Migration] migrating drafts for ", user);
            
            FileDraftExporter exporter = FileDraftExporter.getInstanceWithNoTempFileContent(user);
            // Drafts are saved to the database before their files are archived and removed, so a
            // failure while archiving leaves them already stored rather than lost.
            draftManager.saveDrafts(exporter.getDrafts());
            
            if (zippedDraftFiles != null) {
                exporter.archiveAndRemoveOldDraftFiles(zippedDraftFiles);
            }
            
            int draftCount = exporter.getDrafts().size();
            Debug.drafts.println("[Private Draft Migration] migrated ", draftCount, " drafts");
            
            out.print("<li>Migrated ");
            out.print(draftCount);
            out.print(" private drafts from the file draft store into ");
            out.print(user);
            out.println("</li>");
        }
        
        out.println("</ul>");
    }
}
