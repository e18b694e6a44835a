/*
 * Moves every user's file-based private drafts into the SQL database draft manager. realRun
 * creates a temporary zip and saves each user's drafts to the database. It archives and removes
 * the old draft files into the zip, records a failure flag in the journal properties, and then
 * moves the zip into the old draft directory. testRun does the database save without a zip, so old
 * files stay in place and no state is recorded. Both runs do nothing unless canRun() sees a
 * current journal that is not Rdb. Progress goes to the caller's writer as an HTML list.
 */
package tsi.draft;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.draft.SqlDbPrivateDraftManager;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.OtherUserContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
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

/**
 * This is the class which handles migrating private drafts from the file store
 * into the sqldb store.
 */
public final class File2SqlDbPrivateDraftMigrator {
    
    /**
     * Stored as a "true"/"false" string in the journal properties. An absent value reads as false.
     */
    private static final String JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED = "private_draft_manager_migration_failed";
    private static final String DRAFTS_BACKUP_FILE_NAME = "drafts-migration-backup";

    public static final boolean
            lastPrivateDraftManagerMigrationFailed()
    {
        return lastPrivateDraftManagerMigrationFailed(
                ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults());
    }

    public static final boolean
            lastPrivateDraftManagerMigrationFailed(GetProperty props)
    {
        return SimpleProperties.loadBoolean(props,
                JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED, false);
    }

    private static final void
            savePrivateDraftManagerMigrationState(boolean failed)
    {
        PropStore journalProps;
        try {
            journalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().
                    getPropStoreForReadWrite(OtherUserContext.forUser(Engine.atoms.getSuperUser()));
            
            // Skips the write and commit when the stored flag already matches.
            if (lastPrivateDraftManagerMigrationFailed(journalProps) == failed) {
                return;
            }
            
            journalProps.putProperty(
                    JOURNAL_PROP_NAME_PRIVATE_DRAFT_MANAGER_MIGRATION_FAILED, Boolean.valueOf(failed).toString());
            journalProps.commitChanges(AdminRecord_.createInstance());

        } catch (Exception e) {
            // failures while saving the migration state are deliberately ignored
        }
    }

    public static final void
            testRun(PrintWriter out)
    {
        File2SqlDbPrivateDraftMigrator migrator = new File2SqlDbPrivateDraftMigrator();
        if (migrator.canRun()) {
            // The cast picks the ZipOutputStream overload, because a bare null would be ambiguous
            // with the temp-file overload. A null stream means drafts are saved but no files are
            // archived or removed.
            migrator.migrate(out, (ZipOutputStream)null);
        }
    }

    public static final void
            realRun(PrintWriter out)
    {
        Debug.log.println(
                "[Private Draft Migration] Attempting to migrate existing private drafts"
                + " into the private draft database.");

        File2SqlDbPrivateDraftMigrator migrator = new File2SqlDbPrivateDraftMigrator();
        if (migrator.canRun()) {
            // This is false when the temp zip could not be created or an IOException occurred
            // while writing it.
            boolean success = migrator.migrate(out);
            if (success) {
                Debug.log.println("[Private Draft Migration] Draft files have been migrated to the database.");
            } else {
                Debug.err.println("Please restart your server to try to migrate the remaining drafts.");
            }
        }

        // Logged even when canRun() is false and nothing was attempted.
        Debug.log.println("[Private Draft Migration] Migration complete.");
    }

    private static final TsiDbJournalInfo
            tsiDbJournalInfo()
    {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    private static final TsiDbFileFactory<?>
            files()
    {
        return tsiDbJournalInfo().files();
    }

    private static final JournalDirectoryTempFile
            getTempZipFile()
        throws IOException
    {
        // Creates a superuser-owned "drafts-migration-backup.zip" with the zip MIME type. It is
        // cast to the journal-directory temp file type so it can later be moved and its local file
        // read.
        return (JournalDirectoryTempFile) files().createNewTempFile(
                new FileFactory.SimpleTempFileParameters(null,
                       FileData.createFromFileNameAndContentType(
                               DRAFTS_BACKUP_FILE_NAME + ".zip",
                               MimeTypeManager.getMimeTypeFromExt("zip")),
                       false,
                       tsiDbJournalInfo().atoms().getSuperUser(),
                       DRAFTS_BACKUP_FILE_NAME,
                       "zip"
               ));
    }

    private File2SqlDbPrivateDraftMigrator() {
    }
    
    private final boolean
            canRun()
    {
        if (ServerAdmin.hasCurrentJournal() && !ServerAdmin.getJournalInfo().isRdb()) {
            return true;
        }
        return false;
    }

    private final boolean
            migrate(PrintWriter out)
    {
        try (JournalDirectoryTempFile zipFile = getTempZipFile()) {
            return migrate(out, zipFile);
        } catch (IOException e) {
            Debug.logSevere(e, "Failed to create a temporary file to back up"
                    + " existing file-based private drafts");
            return false;
        }
    }

    private final boolean
            migrate(PrintWriter out, 
                    JournalDirectoryTempFile zipFile)
    {
        boolean apparentlySucceeded = false;
        // Closing this stream at the end of the try also closes the temp file's output stream.
        try (ZipOutputStream zippedDraftFiles = new ZipOutputStream(zipFile.getTractionOutputStream())) {
            migrate(out, zippedDraftFiles);
            zippedDraftFiles.flush();
            // finish() writes the zip's central directory; without it the archive would not be
            // readable.
            zippedDraftFiles.finish();
            apparentlySucceeded = true;
        } catch (IOException e) {
            Debug.logSevere(e, "There was an unexpected error migrating private drafts"
                    + " from the file store to the database store");
        }

        // Records failed = !apparentlySucceeded, which is what
        // lastPrivateDraftManagerMigrationFailed later reads. Only IOException is caught above, so
        // other exceptions leave the method before this point.
        savePrivateDraftManagerMigrationState(!apparentlySucceeded);

        File finalArchiveLocation = null;
        try {
            Path oldFileDraftDirPath = tsiDbJournalInfo().getDefaultDraftDirectory().toPath();
            // createTempFile reserves a uniquely named "drafts-migration-backup-*.zip" in the old
            // draft directory. The archive is then moved there.
            finalArchiveLocation = Files.createTempFile(oldFileDraftDirPath, 
                    "drafts-migration-backup-", 
                    ".zip").toFile();
            zipFile.move(finalArchiveLocation);
        } catch (Exception e) {
            Debug.logError(e, "[Private Draft Migration] Failed to move archive "
                    + zipFile + " to its final location");
            // If the move fails, the reported location falls back to the temp file's local file.
            finalArchiveLocation = zipFile.getLocalFile();
        }

        if (apparentlySucceeded) {
            Debug.logImportantInfo("[Private Draft Migration] Old draft files that were migrated"
                    + " during this process have been archived in the ZIP file "
                    + finalArchiveLocation + ".");
        } else {
            Debug.logImportantInfo("[Private Draft Migration] Some drafts may have been migrated"
                    + " to the database. They are stored in the ZIP archive "
                    + finalArchiveLocation + ".");
        }

        return apparentlySucceeded;
    }
    
    private final void 
            migrate(PrintWriter out,
                    ZipOutputStream zippedDraftFiles)
    {
        out.println("<ul>");

        SqlDbPrivateDraftManager draftManager = tsiDbJournalInfo().privateDraftManager();
                
        for (TsiDbUser user : TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getUsers()) {
            Debug.drafts.println("[Private Draft Migration] migrating drafts for ", user);

            FileDraftExporter exporter = FileDraftExporter.getInstanceWithNoTempFileContent(user);
            // Drafts are saved to the database before the old files are archived and removed for
            // the same user.
            draftManager.saveDrafts(exporter.getDrafts());
            // Null only on a test run.
            if (zippedDraftFiles != null) {
                exporter.archiveAndRemoveOldDraftFiles(zippedDraftFiles);
            }

            int draftCount = exporter.getDrafts().size();

            Debug.drafts.println("[Private Draft Migration] migrated ", draftCount, " drafts");

            // One list item is written per user, even when the count is zero.
            out.print("<li>Migrated ");
            out.print(draftCount);
            out.print(" private drafts from the file draft store into ");
            out.print(user);
            out.println("</li>");
        }

        out.println("</ul>");
    }
}
