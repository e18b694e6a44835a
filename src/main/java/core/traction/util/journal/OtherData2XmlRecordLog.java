/*
 * Exports admin data held outside entry rows, namely private drafts with their temp files, user
 * profile pictures and id collections, as journal records that a RecordLogJarWriter writes in
 * batches and finally jars. The constructor links a stats object and the writer to each other and
 * prepares the output directory. process then runs the three exports in order, counting each
 * record by type, saves the last batch, jars the output and prints a summary. All progress text
 * goes to the PrintWriter given to process, which is held in out for the helpers.
 */
package core.traction.util.journal;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.FileField;
import core.traction.journal.record.IdCollectionRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.ProfilePictureRecord;
import core.traction.journal.record.TempFileRecord;
import core.traction.journal.record.log.RecordLogJarWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbUser;

/**
 * Converter data that isn't associated with messages rows in the old SQL storage model into Records.
 * 
 * 
 */
public final class OtherData2XmlRecordLog {

    /** ------------------------------------------------------------------- */
    /** HELPERS */
    /** ------------------------------------------------------------------- */

    private static final TsiDbJournalInfo getJournalInfo() {
        // Each helper fetches the current journal info on every call instead of holding it.
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    private static final TsiDbAdminFactory getAdminFactory() {
        return getJournalInfo().admin();

    }

    private static final TsiDbAtomFactory getAtomFactory() {
        return getJournalInfo().atoms();
    }

    /**
     * Built with the tag o2x and a batch size of recordsPerBatch records.
     */
    private final RecordLogJarWriter records;
    private final TsiDb2RecordLogStats stats;

    private final boolean testMode;

    private final File xmlOutputDirectory;
    /**
     * Set by startProcess and null until then, so process must be the entry point before anything
     * prints or adds records.
     */
    private transient PrintWriter out;

    public OtherData2XmlRecordLog(boolean testMode, String xmlOutputDirectoryPath,
            int recordsPerBatch) {
        this.testMode = testMode;
        // The stats and the writer refer to each other, so the stats object is built without a
        // writer and receives it once the writer exists.
        this.stats = new TsiDb2RecordLogStats(null);
        this.xmlOutputDirectory = new File(xmlOutputDirectoryPath);
        this.records = new RecordLogJarWriter(xmlOutputDirectory, "o2x", recordsPerBatch, stats);
        this.stats.setRecordLogJarWriter(records);

        // Runs inside the constructor, so an output directory that cannot be found or created
        // makes construction fail with a runtime exception.
        preProcess();
    }

    private void preProcess() {
        try {
            records.setupOutputDirectory();
        } catch (IOException e) {
            Debug.logError(e, "Failed to set up output directory");
            throw new TractionRuntimeException("Problem finding or creating directory");
        }
    }

    /**
     * Used after a failure; an error while saving the partial batch is only logged, so it does not
     * replace the original exception.
     */
    private void cleanup() {
        // Save current record batch
        try {
            records.saveCurrentRecordBatch(out);
        } catch (IOException e) {
            Debug.logError(e, "Failed to save current record batch");
        }
    }

    /**
     * Any failure in the export work is wrapped in a runtime exception naming the last record in
     * the batch. The finally block still reports the elapsed time and saves what was written, but
     * jarring and the summary run only after success.
     */
    public void process(PrintWriter useWriter) throws IOException {
        long startTime = System.currentTimeMillis();
        
        startProcess(useWriter, startTime);

        boolean finished = false;
        try {
            // Do the actual work
            process_();
            finished = true;
        } catch (Exception e) {
            e.printStackTrace(Debug.log);
            throw new TractionRuntimeException("Non-journal data exporter failed after "
                    + records.lastRecordInBatch() + " due to: " + e.getMessage());
        } finally {
            // Report the export time and save the last batch
            long now = System.currentTimeMillis();
            out.println("Export took "
                    + DurationFormats.getFormattedDuration(now - startTime));
            // On success a save error propagates as an IOException; after a failure, cleanup logs
            // and swallows it.
            if (finished) {
                records.saveCurrentRecordBatch(out);
            } else {
                cleanup();
            }
        }

        // All done
        String statusStr = "[o2x-INFO] Finished.";
        // The finished line goes to both the debug log and the caller's writer.
        Debug.log.println(statusStr);
        out.println(statusStr);

        startTime = System.currentTimeMillis();
        out.println("Jarring final output...");
        IOUtil.flush(out);
        records.jar(!testMode);
        long now = System.currentTimeMillis(); 
        out.println("Jarring took "
                + DurationFormats.getFormattedDuration(now - startTime));
        
        // Write summary to the screen
        try {
            stats.printSummary(out);
        } catch (Exception e) {
            Debug.logError(e, "Unexpected failure while finishing processing");
            throw new TractionRuntimeException("Exception while finishing processing: " + e.getMessage());
        }
    }

    /**
     * Must run before any export step, since it sets out, which addRecord and every later println
     * use.
     */
    private final void startProcess(PrintWriter useWriter, long startTime) {
        out = useWriter;
        out.println("Starting non-journal data exporter at " + new Date(startTime));
        if (testMode) {
            out.println("Test mode active.");
        }
        IOUtil.flush(out);
    }

    /** ------------------------------------------------------------------- */
    /** PROCESS */
    /** ------------------------------------------------------------------- */

    private void process_() throws IOException {
        // Export supporting admin data
        exportPrivateDraftsAndAssociatedTempFiles();
        exportProfilePictures();
        exportCollections();
    }

    private final void addRecord(JournalRecord rec) throws IOException {
        records.addRecord(rec, true, out);
    }

    /** ------------------------------------------------------------ */
    /** DRAFTS */
    /** ------------------------------------------------------------ */

    private void exportPrivateDraftsAndAssociatedTempFiles() throws IOException {
        // Each draft is counted and written before the temp files of its attachments, and each
        // temp file record carries the draft's id.
        for (PrivateDraftRecord rec : getJournalInfo().privateDraftManager().getAllDrafts(null,
                true)) {
            stats.count(rec.getType());
            addRecord(rec);
            for (FileData metadata : PrivateDraftUtil.getAttachments(rec)) {
                TempFile tempFile = getJournalInfo().files().getExistingTempFile(metadata);
                // Attachments whose temp file is absent are skipped without a message; an existing
                // file is read whole into memory, and try-with-resources closes the stream.
                if (tempFile != null && tempFile.exists()) {
                    try (InputStream fileInput = tempFile.getInputStream()) {
                        final FileField fileField = FileField.forFileDataDateAndBytes(metadata,
                                tempFile.getLastModified(), IOUtil.readContentBytes(fileInput));
                        final TempFileRecord tempFileRec = new TempFileRecord(
                                tempFile.getTempFilePath(), fileField, rec.getId());
                        addRecord(tempFileRec);
                        stats.count(tempFileRec.getType());
                    }
                }
            }
        }
    }

    /** ------------------------------------------------------------ */
    /** PICTURES */
    /** ------------------------------------------------------------ */

    private void exportProfilePictures() throws IOException {
        for (TsiDbUser user : getAtomFactory().getUsers()) {
            exportProfilePictures(user);
        }
        // export the visitor user's pictures too
        exportProfilePictures(getAtomFactory().getVisitorUser());
    }

    private final void exportProfilePictures(TsiDbUser user) throws IOException {
        for (ProfilePictureRecord rec : getAdminFactory().getProfilePictureManager()
                .translateToRecords(user)) {
            // Counted under a fixed type rather than the record's own getType.
            stats.count(JournalRecord.Type.PROFILE_PICTURE);
            addRecord(rec);
        }
    }

    /** ------------------------------------------------------------ */
    /** COLLECTIONS */
    /** ------------------------------------------------------------ */

    private void exportCollections() throws IOException {
        // Unlike the profile picture export, this loop does not add the visitor user.
        for (TsiDbUser user : getAtomFactory().getUsers()) {
            exportCollections(user);
        }
    }

    private final void exportCollections(TsiDbUser user) throws IOException {
        for (IdCollectionRecord rec : getAdminFactory().getIdCollectionManager()
                .getIdCollections(user).translateToRecords()) {
            stats.count(JournalRecord.Type.ID_COLLECTION);
            addRecord(rec);
        }
    }

}
