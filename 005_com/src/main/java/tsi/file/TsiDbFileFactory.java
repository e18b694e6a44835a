/*
 * Manages a journal's temporary (draft) files as plain files directly inside one drafts folder: it
 * creates, resolves, imports, counts and deletes them. New files are created with
 * File.createTempFile, filled from a stream and wrapped as JournalDirectoryTempFile; lookups map
 * absolute or "/db/drafts" paths back to files in that folder. A file counts as unreferenced when
 * its name is absent from the set of names the private draft manager reports as referenced, and
 * that single snapshot drives both the statistics and the deletions. cleanup registers a listener
 * that, once the server has started, runs the deletion of unreferenced files on a separate thread
 * as the super user.
 */
package tsi.file;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileType;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.SingleServerStartedEventListener;
import core.traction.journal.atom.User_;
import core.traction.journal.file.AbstractFileFactory;
import core.traction.journal.file.SimplestTemporaryFileStats;
import core.traction.journal.file.TemporaryFilesStats;
import core.traction.journal.record.TempFileRecord;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.util.task.RequestTaskService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.admin.ServerAdmin;
import tsi.util.i18nUtil;

public class TsiDbFileFactory<J extends AbstractSingleFolderJournalInfo<J>>
        extends AbstractFileFactory<J> {
    /**
     * Very simple counter-like class - counts how many files passed in the accept method in order to compute the statistics
     * after the files are iterated upon..
     */
    private static final class OrdinaryDiskFileStatisticsCounter
            implements Consumer<File> {
        /**
         * Number of files passed to accept.
         */
        private int count = 0;

        /**
         * Running sum of File.length for every accepted file, kept as a double.
         */
        private double bytes = 0f;

        @Override
        public final void accept(File file) {
            // A missing file still increments the count and adds zero bytes, since File.length
            // reports 0 for it.
            count++;
            bytes += file.length();
        }

        public final FileCollectionStats getStats() {
            return new ComputedFileCollectionStats(0,
                    this.count, this.bytes);
        }
    }

    /**
     * Factory method creating new instances of this class.
     * 
     * @param journalInfo to be handled by the object to be created
     * @return new instance of TsiDbFileFactory
     */
    public static final <J extends AbstractSingleFolderJournalInfo<J>> TsiDbFileFactory<J> createInstance(
            J journalInfo) {
        return new TsiDbFileFactory<>(journalInfo);
    }

    /**
     * Calculates the actual path on the file system of a temporary file
     * @param journalPath - the absolute system path of the journal
     * @param relativePathToTempFile - the relative path of the temporary file
     * @param fileSeparator - the separator used by the file system
     * @return the path of the temporary file on the file system
     */
    public static final String getTempFilePath(String journalPath, String relativePathToTempFile, String fileSeparator) {
        // Example with separator "\": journalPath "C:\j" and "/db/drafts/a/b.txt" give
        // "C:\j\drafts\a\b.txt".
        String ret = journalPath + fileSeparator + "drafts" + getTempFileDraftsRelativeUrl(relativePathToTempFile, fileSeparator);

        Debug.fileservlet.println("modified outgoing drafts dir ", ret);
        return ret;
    }

    /**
     * Strips the drafts link prefix from the param and converts its separators to the given file separator.
     * @param filePath
     * @param fileSeparator
     * @return the path relative to the drafts directory
     */
    private static final String getTempFileDraftsRelativeUrl(String filePath, String fileSeparator) {
        // Drops the first ten characters unchecked, so the input must start with "/db/drafts"; a
        // shorter string throws StringIndexOutOfBoundsException.
        String relativePath = filePath.substring("/db/drafts".length());

        // With "/" as separator the remainder is already in the target form, so no replacement is
        // needed.
        if (fileSeparator.equals("/")) {
            return relativePath;
        }
        
        return StringUtils.replace(relativePath, "/", fileSeparator);
    }

    /**
     * Event listener enqueuing the deletion of the unreferenced/orphaned temporary files. The listener is being
     * enqueued to handle the SingleServerStartedEventListener event to ensure that tha cleanup does not run during startup.
     */
    private final class DeleteUnreferencedTempFilesOnStartupListener
            extends SingleServerStartedEventListener {
        @Override
        protected final void onServerStarted() {
            // Runs as the super user so the listing and deletion are not limited by the user who
            // happened to trigger startup.
            RequestTaskService.enqueueInSeparateThreadAsUser(
                    journalInfo.atoms().getSuperUser(),
                    new DeleteUnreferencedTempRequestTask());
        }
    }

    /**
     * The task that actually deletes the unreferenced/orphaned temporary files.
     */
    private final class DeleteUnreferencedTempRequestTask
            implements Consumer<Context> {
        @Override
        public final void accept(Context context) {
            try {
                // A maximum age of zero days puts the cutoff at the current moment, so every
                // unreferenced file not modified after now is deleted.
                FileCollectionStats stats = deleteUnreferencedTempFiles(
                        context, 0, TimeUnit.DAYS);
                Debug.logInfo(
                        "Temporary file cleanup: deleted unreferenced/orphaned temporary files ("
                                + stats.getSizeSummary() + ")");
            } catch (IOException e) {
                // Failures are only logged, so a failed cleanup never stops server startup.
                Debug.logError(e, "Temporary file cleanup: failed to unreferenced/orphaned temporary files");
            }
        }
    }

    /** Folder holding the temporary files */
    private final File tempDirectory;

    private TsiDbFileFactory(J journalInfo) {
        super(journalInfo);

        // Captured once at construction; isTempFile and getTempFiles instead ask journalInfo for
        // the folder on each call.
        this.tempDirectory = journalInfo.getDefaultDraftDirectory();
    }

    @Override
    public final AbstractTempFile getExistingTempFile(IFileData metadata) {
        // Files that are already persisted are never temporary files, so they are not resolved
        // here.
        if (metadata.isReferenceToPersistedFile()) {
            return null;
        }

        String tempFilePath = metadata.getFileResourcePath();

        File requestedLocalFile = getRequestedLocalTempFile(tempFilePath);

        if (requestedLocalFile == null) {
            // The file requested is not a local temporary file
            return null;
        }
        
        // Works on a copy so that fixing the filename does not alter the caller's metadata.
        FileData useMetadata = FileData.createCopy(metadata);
        useMetadata.ensureValidFilename();

        return JournalDirectoryTempFile.createInstance(useMetadata, false);
    }

    @Override
    protected final JournalDirectoryTempFile createNewTempFile(
            InputStream contents, FileData metadata,
            boolean enforceFileSizeLimit, User_ owner,
            String requestedPrefix, String requestedExtension)
            throws IOException, FileTooLargeMessageException {
        // The file is created on disk before any content is written, so it exists even when
        // contents is null (an empty temp file).
        File realTempFile = createRealTempFile(
                metadata, owner, requestedPrefix,
                requestedExtension);

        try {
            // The metadata is pointed at the real path first, so the returned temp file and any
            // later lookup refer to this file.
            metadata.setFileResourcePath(realTempFile.getPath());

            if (contents != null) {
                // The try-with-resources closes the stream before the temp file object is built,
                // so the content is fully on disk by then.
                try (OutputStream out = JavaFileUtil.getBufferedTrackedOutputStream(realTempFile)) {
                    TempFileUtil.populateTempFile(contents,
                            metadata, enforceFileSizeLimit, out);
                    out.flush();
                }
            }

            return JournalDirectoryTempFile.createInstance(
                    metadata, enforceFileSizeLimit);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a size-limit violation raised while populating, removes the
            // half-written file before rethrowing, so no orphan is left behind.
            JavaFileUtil.deleteOrDeleteOnExit(realTempFile);
            throw e;
        }
    }

    @Override
    public final String getTempFilePath(String relativePathToTempFile) {
        return getTempFilePath(journalInfo.getPath(), relativePathToTempFile,
                            File.separator);
    }

    @Override
    public final boolean isTempFilePath(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        return isTempFile(new File(filePath));
    }

    /**
     * Only a regular file whose immediate parent is the drafts folder qualifies; files in
     * subfolders do not.
     */
    private final boolean isTempFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        if (JavaFileUtil.areSameFiles(parent, this.journalInfo.getDefaultDraftDirectory())) {
            return true;
        }

        return false;
    }

    /**
     * Expects names of the form "<user id>-...": "12-abc.tmp" resolves user 12. A name without a
     * dash, or with a non-numeric prefix (parsed as Integer.MIN_VALUE), yields null unless the
     * looked-up user reports valid.
     */
    private final User_ getTempFileOwner(File file) {
        if (!isTempFile(file)) {
            return null;
        }
        String fileName = file.getName();
        int dash = fileName.indexOf('-');
        if (dash == -1) {
            return null;
        }
        String prefix = fileName.substring(0, dash);
        User_ owner = journalInfo.atoms()
                .getUser(NativeTypeConversion.stringToInt(prefix,
                        Integer.MIN_VALUE));
        if (owner.isValid()) {
            return owner;
        }
        return null;
    }

    @Override
    public final AbstractTempFile importTempFile(TempFileRecord record)
            throws IOException {
        // The record's temp name is resolved through getTempFileOnDiskForFileName, so the copy
        // lands directly in the drafts folder.
        File fileOnDisk = getTempFileOnDiskForFileName(record.tempName);
        try (InputStream input = record.file.getFileInfo().getInputStream();
                OutputStream output = JavaFileUtil.getBufferedOutputStream(fileOnDisk)) {
            IOUtil.copyToEOF(input, output);
        }
        // Resolution happens only after the copy is closed, so the temp file wraps the complete
        // content; name and description come from the record, not from the disk name.
        AbstractTempFile ret = getExistingTempFileForKnownTempFilePath(
                fileOnDisk.getPath());
        ret.setFilename(record.file.name);
        ret.setDescription(record.file.desc);
        return ret;
    }

    @Override
    public final TemporaryFilesStats getTemporaryFilesStats(
            Context context) {
        OrdinaryDiskFileStatisticsCounter referencedCounter = new OrdinaryDiskFileStatisticsCounter();
        OrdinaryDiskFileStatisticsCounter unreferencedCounter = new OrdinaryDiskFileStatisticsCounter();
        // Builds the referenced-name snapshot once for the whole pass; a failure to read it
        // surfaces as TractionRuntimeException.
        Predicate<File> unreferencedFilter = getUnreferencedTempFileFilter(context);
        // Every file in the drafts folder lands in exactly one of the two counters.
        getTempFiles().forEach(tempFile -> {
            if (unreferencedFilter.test(tempFile)) {
                unreferencedCounter.accept(tempFile);
            } else {
                referencedCounter.accept(tempFile);
            }
        });
        return new SimplestTemporaryFileStats(referencedCounter.getStats(),
                unreferencedCounter.getStats());
    }

    @Override
    public final FileCollectionStats deleteUnreferencedTempFiles(
            Context context, Date cutOffDate) throws IOException {
        try {
            OrdinaryDiskFileStatisticsCounter counter = new OrdinaryDiskFileStatisticsCounter();
            getUnreferencedTempFiles(context, cutOffDate)
                    .forEach(counter.andThen(JavaFileUtil::deleteOrDeleteOnExit));
            return counter.getStats();
        } catch (RuntimeException e) {
            // Unchecked failures, such as the TractionRuntimeException from reading referenced
            // names, are rethrown as IOException to match the declared contract.
            throw new IOException(e);
        }
    }

    @Override
    public final FileCollectionStats deleteUnreferencedTempFiles(
            Context context, int maxAgeInDays, TimeUnit unit)
            throws IOException {
        // Builds the cutoff in the default time zone: maxAgeInDays 3 moves the current time back
        // three calendar days.
        Calendar calendarForMaxAge = DateFormats.getGregorianCalendar(TimeZone.getDefault());
        calendarForMaxAge.add(Calendar.DATE, -maxAgeInDays);
        return deleteUnreferencedTempFiles(context, calendarForMaxAge.getTime());
    }

    @Override
    public final Iterator<String> getTempFileNames() {
        return Iterators.transform(getTempFiles().iterator(), File::getName);
    }

    @Override
    public final void cleanup(double journalLastRunWith) {
        // Registers the cleanup only when journalLastRunWith is below 6.23 and the engine type
        // reports normal; otherwise nothing is scheduled.
        if (journalLastRunWith < 6.23
                && Engine.traction.getType().isNormal()) {
            Debug.logInfo("Enqueueing automatic temporary file cleanup task.");
            ServerAdmin.events.register(
                    new DeleteUnreferencedTempFilesOnStartupListener());
        }
    }

    /**
     * Transforms the requested absolute temp file path to an equivalent File path. The requested path must point
     * directly into the temporary directory of this factory.
     * 
     * @param requestedTempFilePath
     * @return the File, or null if the path does not point into the temporary directory
     */
    public final File getRequestedLocalTempFile(String requestedTempFilePath) {
        if (StringUtils.isBlank(requestedTempFilePath)) {
            return null;
        }

        // Normalises separators first so the search below matches File.separator.
        requestedTempFilePath = JavaFileUtil.platformSpecificPath(requestedTempFilePath);

        // Matches on the folder's name alone, not its full path: with a folder named "drafts",
        // "/x/drafts/7-a.tmp" yields File(tempDirectory, "7-a.tmp").
        String tempDirectorySpec = File.separator + tempDirectory.getName()
                + File.separator;
        int tempDirIdx = requestedTempFilePath.indexOf(tempDirectorySpec);

        if (tempDirIdx == -1) {
            // The 'requested' directory is not this temporary directory
            return null;
        }

        String tempFileName = requestedTempFilePath
                .substring(tempDirIdx + tempDirectorySpec.length());

        // "/x/drafts/" (no name) and "/x/drafts/sub/f" (nested) both return null, keeping the
        // result a direct child of the temp directory.
        if (StringUtils.isBlank(tempFileName)
                || tempFileName.contains(File.separator)) {
            return null;
        }

        return new File(tempDirectory, tempFileName);
    }

    @Deprecated
    public final String getDraftPathByName(String username) {
        // Result ends with a separator, e.g. "<temp dir>/alice/".
        return getTempDirectoryPath() + File.separator + username
                + File.separator;
    }

    @Deprecated
    public final String getDraftPathByNameOrId(User_ user) {
        // Prefers an existing folder named after the user; when none exists it falls back to the
        // id-based folder without checking that one exists.
        String path1 = getDraftPathByName(user.getName());
        File namefile = new File(path1);
        if (namefile.exists()) {
            return path1;
        }
        return getDraftPath(user);
    }

    @Deprecated
    public final String getDraftPath(User_ user) {
        return getDraftPath(user.getId());
    }

    @Deprecated
    public final String getDraftPath(int userId) {
        // The id is turned into a folder name by i18nUtil.userid2filename.
        return getTempDirectoryPath() + File.separator
                + i18nUtil.userid2filename(userId) + File.separator;
    }

    public final void deleteTempFileIfAllowed(Context context, String tempFileName) {
        File tempFile = getTempFileOnDiskForFileName(tempFileName);

        // Deletes only when the caller's user equals the owner encoded in the file name; when the
        // owner can't be determined nothing is deleted and no error is reported.
        if (context.getUser().equals(getTempFileOwner(tempFile))) {
            Debug.drafts.println(
                    "Deleting temp file " + tempFile + " along with associated draft.");
            JavaFileUtil.deleteOrDeleteOnExit(tempFile);
        }
    }
    
    public final void deleteTempFile(String tempFileName, LongConsumer fileSizes) {
        File tempFile = getTempFileOnDiskForFileName(tempFileName);

        // The size is reported before deletion; a failure to read it is only logged and the file
        // is still deleted.
        if (fileSizes != null) {
            try {
                fileSizes.accept(tempFile.length());
            } catch (Exception e) {
                Debug.logWarning(Debug.drafts, e, "Failed to get the size of the file " + tempFile);
            }
        }
        
        Debug.drafts.println(
                "Deleting temp file " + tempFile + " along with associated draft.");
        JavaFileUtil.deleteOrDeleteOnExit(tempFile);
    }

    public File getTempDirectory() {
        return tempDirectory;
    }

    public String getTempDirectoryPath() {
        return tempDirectory.getPath();
    }

    public File getTempFileOnDiskForFileName(String tempFileName) {
        // The name goes through JavaFileUtil.stripPath before being resolved against the temp
        // directory.
        return new File(tempDirectory, JavaFileUtil.stripPath(tempFileName));
    }

    public String fqTempFilePath(String tempFileName) {
        return getTempFileOnDiskForFileName(tempFileName).getPath();
    }

    private final File createRealTempFile(FileData metadata, User_ owner,
            String requestedPrefix, String requestedExtension)
            throws IOException {
        // createTempFile adds a unique part between prefix and suffix and creates the empty file
        // atomically; it throws IllegalArgumentException if the prefix is shorter than three
        // characters.
        return File.createTempFile(
                TempFileUtil.getTempFileNamePrefix(owner, requestedPrefix),
                "." + TempFileUtil.getTempFileNameExtension(requestedExtension,
                        metadata),
                getTempDirectory());
    }

    private final List<File> getTempFiles() {
        // Only regular files are listed; subfolders are ignored.
        File[] children = journalInfo.getDefaultDraftDirectory()
                .listFiles(FileType.FILE.asFileFilter());
        // listFiles returns null when the folder is missing or unreadable, which is treated as
        // having no temp files.
        if (children == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(children);
    }

    private final Stream<File> getUnreferencedTempFiles(
            Context context, Date cutOffDate) {
        return getTempFiles().stream()
                .filter(getTempFileFilter(context, cutOffDate));
    }

    private final Predicate<File> getTempFileFilter(Context context, Date cutOffDate) {
        Predicate<File> unreferencedOnly = getUnreferencedTempFileFilter(context);
        Predicate<File> olderThanOnly = getNewerThanTempFileFilter(cutOffDate);
        // A null cutoff means no age limit, leaving only the unreferenced check.
        if (olderThanOnly != null) {
            return olderThanOnly.and(unreferencedOnly);
        }
        return unreferencedOnly;
    }

    private final Predicate<File> getNewerThanTempFileFilter(Date cutOffDate) {
        if (cutOffDate == null) {
            return null;
        }
        final long cutOffDateRaw = cutOffDate.getTime();
        // Accepts files last modified at or before the cutoff; a file modified even one
        // millisecond after it is kept.
        return tempFile -> {
            if (tempFile.lastModified() > cutOffDateRaw) {
                return false;
            }
            return true;
        };
    }

    private final Predicate<File> getUnreferencedTempFileFilter(
            Context context) {
        final Set<String> referenced;
        try {
            // Read once when the filter is built, so files referenced later in the same pass are
            // still treated as unreferenced.
            referenced = journalInfo.privateDraftManager().getAllReferencedTempFileNames();
        } catch (IOException e) {
            throw new TractionRuntimeException(e);
        }
        return (tempFile) -> {
            // Matching is by bare file name, not by path.
            if (referenced.contains(tempFile.getName())) {
                return false;
            }
            return true;
        };
    }
}
