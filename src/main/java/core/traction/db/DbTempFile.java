/*
 * Keeps a temporary file as a database record (JpaFileData), staging newly written bytes in a
 * local disk file through the inner NewContent until they are saved. Writes go to the staging
 * file, while reads come from the record's stored content, so written bytes become readable only
 * after doSave copies metadata and staged content into the record. Size and last-modified prefer
 * the staging file and fall back to the record. Save, rename and delete persist through commit as
 * one transaction of the current DbJournalInfo, and save and delete also remove the staging file.
 */
package core.traction.db;

import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaFileData;
import core.traction.db.manager.RepositoryManager;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class DbTempFile extends AbstractTempFile {

    /**
     * Adopts the given disk file as the staging content of a new record created with null bytes,
     * so its data reaches the record only when saved.
     */
    public static final DbTempFile createInstanceForNewTempFile(final File tempFileOnDisk,
            final IFileData metadata, final boolean enforceFileSizeLimit) {
        return new DbTempFile(tempFileOnDisk, JpaFileData.newFileData(null, metadata, new Date()),
                enforceFileSizeLimit);
    }

    /**
     * The bytes go straight into the new record, and no staging file exists until something opens
     * an output stream.
     */
    public static final DbTempFile createInstanceForNewTempFile(final byte[] bytes,
            final IFileData metadata, final boolean enforceFileSizeLimit) throws IOException {
        return new DbTempFile(null, JpaFileData.newFileData(bytes, metadata, new Date()),
                enforceFileSizeLimit);
    }

    /**
     * Wraps a record that already exists; with no staging file, size and time come from the record
     * until new content is written.
     */
    public static final DbTempFile createInstanceForExistingTempFile(final JpaFileData jpaFileData, final boolean enforceFileSizeLimit) {
        return new DbTempFile(null, jpaFileData, enforceFileSizeLimit);
    }

    private static final DbJournalInfo journalInfo() {
        return DbEngine.getCurrentDbJournalInfo();
    }

    /**
     * Sentinel compared by identity in doSave to tell "nothing staged" apart from a real stream;
     * it holds no bytes.
     */
    private static final InputStream NO_NEW_INPUT = new ByteArrayInputStream(ArrayUtils.EMPTY_BYTE_ARRAY);

    /**
     * Staging area for written content: a disk file, created on first write if none was given,
     * plus at most one open writer on it.
     */
    private final class NewContent {

        private OutputStream out;
        private File file;

        private NewContent(final File tempFileOnDisk) {
            this.file = tempFileOnDisk;
            this.out = null;
        }

        /**
         * Closes any staging writer so all bytes reach disk before reading; with no staging file it
         * returns NO_NEW_INPUT.
         */
        public final InputStream getInputStream() throws IOException {
            if (file == null) {
                return NO_NEW_INPUT;
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } finally {
                    IOUtil.close(out);
                    out = null;
                }
            }
            return JavaFileUtil.getBufferedInputStream(file);
        }

        /**
         * Only one writer may be open at a time; a second call throws until getInputStream or
         * makeClean clears it. A missing file is created here, named from the apparent owner and
         * the metadata's extension.
         */
        public final OutputStream getOutputStream() throws IOException {
            if (out != null) {
                throw new IllegalStateException("Already created output stream for this file.");
            }
            if (file == null) {
                file = File.createTempFile(TempFileUtil.getTempFileNamePrefix(getApparentOwner(), null), 
                        TempFileUtil.getTempFileNameExtension(null, metadata));
            }
            out = JavaFileUtil.getBufferedOutputStream(file);
            return out;
        }

        /**
         * Closes the writer and deletes the file, or schedules its deletion at exit; with both
         * fields nulled, later calls report no content: NO_NEW_INPUT, a null time and size -1.
         */
        public final void makeClean() {
            if (out != null) {
                IOUtil.close(this.out);
                out = null;
            }
            if (file != null) {
                JavaFileUtil.deleteOrDeleteOnExit(file);
                file = null;
            }
        }

        public final Date getLastModified() {
            if (file == null) {
                return null;
            }
            return new Date(file.lastModified());
        }

        /**
         * -1 means there is no staging file, which tells the outer getByteSize to fall back to the
         * record's size.
         */
        public final long getByteSize() {
            if (file == null) {
                return -1;
            }
            return file.length();
        }

        /**
         * No staging file counts as valid, since the record itself then holds the content.
         */
        public final boolean isValid() {
            if (file == null) {
                return true;
            }
            if (JavaFileUtil.isValidFileForRead(file)) {
                return true;
            }
            return false;
        }
    }

    private final NewContent newContent;

    private final JpaFileData jpaFileData;

    private DbTempFile(final File tempFileOnDisk, final JpaFileData jpaFileData, final boolean enforceFileSizeLimit) {
        super(jpaFileData.getFileData(), enforceFileSizeLimit);
        this.newContent = new NewContent(tempFileOnDisk);
        this.jpaFileData = jpaFileData;
    }
    
    /**
     * Identity is the record's object id; Objects.equals makes two instances whose ids are both
     * null equal, which matches hashCode.
     */
    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof DbTempFile)) {
            return false;
        }
        if (Objects.equals(jpaFileData.getObjectId(), ((DbTempFile) other).jpaFileData.getObjectId())) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(jpaFileData.getObjectId());
    }

    public final boolean isValid() {
        if (newContent.isValid()) {
            return true;
        }
        return false;
    }

    protected final String getToStringIdentifier() {
        return jpaFileData.getObjectId();
    }

    /**
     * Saving first pushes staged bytes into the record, because createRealInputStream reads only
     * the record's content; a byte-count mismatch is only logged, and the record is deleted once
     * the copy completes.
     */
    protected final void doMove(final File destination) throws IOException {
        // ensure that the file is saved first.
        save();
        try (InputStream in = createRealInputStream();
                OutputStream out = JavaFileUtil.getBufferedOutputStream(getMoveDestination(destination));) {
            IOUtil.CopyResult result = IOUtil.copyToEOF(in, out);
            if (result.getBytesWritten() != getByteSize()) {
                Debug.logWarning("Unable to copy all bytes from temp file?");
            }
        }
        delete();
    }

    /**
     * The staging file is removed before the record's removal is committed, and any failure
     * reaches the caller as an IOException.
     */
    protected final void doDelete() throws IOException {
        cleanup();
        try {
            commit(rm -> { rm.removeObject(jpaFileData);});
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reports whether the record holds content, not whether a staging file exists.
     */
    public final boolean exists() {
        if (jpaFileData.getContent() == null) {
            return false;
        }
        return true;
    }

    // stream handling methods

    public final void doSave() throws IOException {
        // getInputStream closes any open writer first so every staged byte is on disk before being
        // read; the stream stays open until the commit finishes.
        try (InputStream newContentInput = newContent.getInputStream();) {
            jpaFileData.setFileName(getFilename());
            jpaFileData.setDescription(getDescription());
            jpaFileData.setContentType(getContentType());
            // The identity check leaves the record's content in place when nothing was staged, so
            // a metadata-only save does not replace it.
            if (newContentInput != NO_NEW_INPUT) {
                jpaFileData.setContentSource(newContentInput);
            }
            commitDefault();
        }
        // The staging file is deleted only after the stream is closed and the record committed;
        // from here on, size and time come from the record.
        cleanup();
    }

	public String getTempFilePath() {
		// The leading slash is dropped, so a temp name "x" gives "db/drafts/x".
		return "/db/drafts/".substring(1) + jpaFileData.getTempName();
	}

    /**
     * Bytes written through createRealOutputStream show up here only after doSave has stored them
     * in the record.
     */
    protected final InputStream createRealInputStream() throws IOException {
        return new ByteArrayInputStream(jpaFileData.getContent());
    }

    protected final OutputStream createRealOutputStream() throws IOException {
        return newContent.getOutputStream();
    }

    protected final void onRealOutputStreamClosed() {
        // nothing to be done.
    }
    
    /**
     * The staging file's time wins; without one, the record's record time is used.
     */
    public Date getLastModified() {
        Date newContentDate = newContent.getLastModified();
        if (newContentDate == null) {
            return jpaFileData.getRecordTime();
        }
        return newContentDate;
    }
    
    public long getByteSize() {
        long newContentByteSize = newContent.getByteSize();
        if (newContentByteSize < 0) {
            return jpaFileData.getByteSize();
        }
        return newContentByteSize;
    }

    /**
     * Keeps the directory part and swaps the last component: if stripping "a/b/old.txt" leaves
     * "a/b", the result is "a/b", the separator and fileName; a blank parent gives fileName alone.
     * The new path is committed at once.
     */
    protected final void doChangeLocalFileName(final String fileName) throws IOException {
        final String currentFilePath = JavaFileUtil.platformSpecificPath(getFileResourcePath());
        final String parentPath = JavaFileUtil.stripLastPathComponent(currentFilePath);
        final String newLocalFilePath;
        if (StringUtils.isNotBlank(parentPath)) {
            newLocalFilePath = parentPath + File.separator + fileName;
        } else {
            newLocalFilePath = fileName;
        }

        setFileResourcePath(newLocalFilePath);
        commitDefault();
    }

    private final void cleanup() {
        newContent.makeClean();
    }

    private final void commitDefault() throws IOException {
        commit(rm -> { rm.storeObject(jpaFileData); });
    }

    /**
     * Runs worker in a single transaction of the current journal; runtime failures are wrapped so
     * callers see only IOException.
     */
    private final void commit(final Consumer<RepositoryManager> worker) throws IOException {
        try {
            journalInfo().doSingleTransactionOperation(worker);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
