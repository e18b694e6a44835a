/*
 * Represents a temporary upload kept in the journal's own folder, behind the AbstractTempFile
 * contract. The factory and the rename both set the resource path to /db/drafts/ plus a file name.
 * The real File is looked up again from that path on every call through the journal's file helper,
 * so no location is cached. Moves, deletes, renames and stream creation act directly on that
 * resolved file, and saving does nothing.
 */
package tsi.file;

import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.file.AbstractTempFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

import tsi.admin.AbstractSingleFolderJournalInfo;
import tsi.admin.ServerAdmin;

public final class JournalDirectoryTempFile extends AbstractTempFile {

    private static final File getRequestedLocalTempFile(final String filePath) {
        // The cast throws ClassCastException when the server's journal info is not a single-folder
        // journal.
        final File file = ((AbstractSingleFolderJournalInfo)ServerAdmin.getJournalInfo()).files().getRequestedLocalTempFile(filePath);
        return file;
    }

    private static final String getGenericLocalFilePath(final String filePath) {
        // Whatever JavaFileUtil.stripPath keeps of the given path is appended to the fixed
        // /db/drafts/ prefix.
        return "/db/drafts/" + JavaFileUtil.stripPath(filePath);
    }

    private static final FileData getFixedFileData(final IFileData metadata) {
        // The resource path is rewritten on the copy, so the caller's metadata keeps the path it
        // was given.
        final FileData fixed = FileData.createCopy(metadata);
        fixed.setFileResourcePath(JournalDirectoryTempFile.getGenericLocalFilePath(fixed.getFileResourcePath()));
        return fixed;
    }

    public static final JournalDirectoryTempFile createInstance(final IFileData metadata, final boolean enforceSizeLimit) {
        return new JournalDirectoryTempFile(JournalDirectoryTempFile.getFixedFileData(metadata), enforceSizeLimit);
    }

    @Override
    public final boolean equals(final Object other) {
        // Equality and hashCode both rest on the resolved local file, so two instances whose paths
        // resolve to the same file compare equal.
        if (other instanceof JournalDirectoryTempFile otherFile) {
            return getLocalFile().equals(otherFile.getLocalFile());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getLocalFile());
    }

    private JournalDirectoryTempFile(final IFileData metadata, final boolean enforceSizeLimit) {
        super(metadata, enforceSizeLimit);
    }

    @Override
    public final boolean isValid() {
        if (JavaFileUtil.isValidFileForRead(getLocalFile())) {
            return true;
        }

        return false;

    }

    @Override
    protected final String getToStringIdentifier() {
        return getFileResourcePath();
    }

    @Override
    protected final void doMove(final File effectiveDestination) throws IOException {
        JavaFileUtil.move(getLocalFile(), effectiveDestination);
    }

    @Override
    protected final void doDelete() throws IOException {
        final File file = getLocalFile();
        // Deletion may be put off until JVM exit; only a status that reports failure becomes an
        // IOException.
        final JavaFileUtil.DeleteRequestStatus result = JavaFileUtil.deleteOrDeleteOnExit(file);
        if (result.failed()) {
            throw new IOException("The file " + file + " could not be deleted (" + result + ")");
        }
    }

    @Override
    protected final void doSave() throws IOException {
        // This is in a temporary location, nothing to do here.
    }

    @Override
    public final boolean exists() {
        final File localFile = getLocalFile();
        try {
            // File.exists() may throw SecurityException under a security manager; that case is
            // logged and reported as not existing.
            return localFile.exists();
        } catch (final SecurityException e) {
            Debug.logWarning(Debug.file, e, "Unexpected error checking whether temporary file " + localFile + " exists");
            return false;
        }
    }

    @Override
    public final String getTempFilePath() {
        // Returns the generic /db/drafts/ path, not the location on disk; getLocalFile() gives
        // that.
        return getFileResourcePath();
    }

    @Override
    public final Date getLastModified() {
        // As with File.length() below, a missing file yields 0 rather than an exception, which
        // here becomes a Date at the epoch.
        return new Date(getLocalFile().lastModified());
    }

    @Override
    public final long getByteSize() {
        return getLocalFile().length();
    }

    public final File getLocalFile() {
        return getRequestedLocalTempFile(getFileResourcePath());
    }

    @Override
    protected final InputStream createRealInputStream() throws IOException {
        return JavaFileUtil.getBufferedInputStream(getLocalFile());
    }

    @Override
    protected final OutputStream createRealOutputStream() throws IOException {
        return JavaFileUtil.getBufferedOutputStream(getLocalFile());
    }

    @Override
    protected final void onRealOutputStreamClosed() {
        // Nothing to do
    }

    @Override
    protected final void doChangeLocalFileName(final String fileName) throws IOException {
        final File oldFile = getLocalFile();
        final File containingDirectory = oldFile.getParentFile();
        final File newFile = new File(containingDirectory, fileName);
        // The move runs before the path update, so if it throws, the object still points at the
        // old file. Example: /db/drafts/a.tmp renamed to b.tmp moves the file to b.tmp in the same
        // folder and then sets the path to /db/drafts/b.tmp.
        JavaFileUtil.move(oldFile, newFile);
        setFileResourcePath(getGenericLocalFilePath(newFile.getPath()));
    }

}
