/*
 * Turns a set of files into one lazy sequence of UTF-8 text readers, one for each EXLF data
 * source, so that subclasses can read them in turn. Each given file becomes a chunk: a directory
 * listing, a ZIP archive or a single file. The chunk iterator moves through those chunks, and each
 * chunk produces readers on demand as hasNext or next is called. Readers are opened only when
 * asked for. The caller owns every reader it receives, while each iterator closes whatever it
 * still holds, including its directory or ZIP stream, when it is closed or moves past a chunk.
 * Open failures are written to standard error and that source is skipped.
 */
package util.admin;

import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class AbstractExlfReader {

    /**
     * An iterator of readers that can also be closed, so that a chain of nested iterators can
     * release its streams.
     */
    protected static interface BufferedReaderIterator extends Iterator<BufferedReader>, AutoCloseable {
        // nothing additional
    }

    /**
     * Accepts directory entries whose names end in ".exlf" or ".exlf.zip". Subdirectories pass
     * only if named that way, and the directory iterator skips them anyway.
     */
    private static final DirectoryStream.Filter<Path> EXLF_PATH_FILTER = new DirectoryStream.Filter<Path>() {
        @Override
        public final boolean accept(Path path) {
            return isExlfOrZipFile(path.getFileName().toString());
        }
    };

    /**
     * Yields readers one at a time from getNextReader, fetching the next one only when hasNext or
     * next asks for it. A null from getNextReader ends the sequence.
     */
    private static abstract class AbstractOnDemandBufferedReaderIterator implements BufferedReaderIterator {

        /**
         * A prefetched reader not yet handed out. It is null after next, which passes ownership to
         * the caller.
         */
        private BufferedReader current = null;

        /**
         * True once getNextReader has been asked for the reader that current now holds.
         */
        private boolean ready = false;

        AbstractOnDemandBufferedReaderIterator() throws IOException {
            super();
        }

        @Override
        public final boolean hasNext() {
            ensureReady();
            if (this.current == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public final BufferedReader next() {
            ensureReady();

            if (this.current == null) {
                throw new NoSuchElementException();
            } else {
                // Clearing current and ready hands the reader to the caller, so the next
                // loadReader will not close it and will fetch a fresh one.
                final BufferedReader ret = this.current;
                this.current = null;
                this.ready = false;
                return ret;
            }
        }

        @Override
        public final void close() {
            // Closes only a prefetched reader that was never handed out, then the subclass's own
            // stream.
            AbstractExlfReader.close(this.current);
            closeOther();
        }

        abstract void closeOther();

        private final void ensureReady() {
            if (!this.ready) {
                loadReader();
            }
        }

        private final void loadReader() {
            AbstractExlfReader.close(this.current);
            try {
                this.current = getNextReader();
            } finally {
                // Set in finally, so a getNextReader that throws leaves current null and ready
                // true, and later hasNext calls return false instead of retrying.
                this.ready = true;
            }
        }

        abstract BufferedReader getNextReader();

    }

    /**
     * Flattens a sequence of chunk iterators into one stream of readers. Each exhausted chunk is
     * closed before the next is fetched from getNextChunk, and a null chunk ends the sequence.
     */
    private static abstract class AbstractChunkedBufferedReaderIterator implements BufferedReaderIterator {

        private BufferedReaderIterator currentChunk = null;

        private boolean ready = false;

        AbstractChunkedBufferedReaderIterator() {
            // nothing
        }

        @Override
        public final boolean hasNext() {
            ensureReady();

            if (this.currentChunk == null) {
                return false;
            } else if (this.currentChunk.hasNext()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final BufferedReader next() {
            ensureReady();

            if (this.currentChunk == null) {
                throw new NoSuchElementException();
            } else {
                return this.currentChunk.next();
            }
        }

        @Override
        public final void close() {
            AbstractExlfReader.close(this.currentChunk);
            closeOther();
        }

        abstract void closeOther();

        private final void ensureReady() {
            // Keeps loading while no chunk has been fetched yet or the current chunk is empty. The
            // loop stops at a chunk with readers left, or when getNextChunk returns null. For
            // example, if the chunks are a ZIP with no EXLF entries and then a single file, the
            // ZIP chunk is closed and skipped and hasNext reports the file.
            while (!this.ready || (this.currentChunk != null && !this.currentChunk.hasNext())) {
                loadChunk();
            }
        }

        private final void loadChunk() {
            // The chunk being replaced is exhausted here, so closing it releases its directory or
            // ZIP stream.
            AbstractExlfReader.close(this.currentChunk);
            try {
                this.currentChunk = getNextChunk();
            } finally {
                this.ready = true;
            }
        }

        abstract BufferedReaderIterator getNextChunk();

    }

    /**
     * Think of this class as the root of the tree of {@link BufferedReaderIterator}s. Each
     * {@link BufferedReaderIterator} represents a collection of EXLF data sources for one {@link File}. The
     * {@link File} may be a directory containing EXLF and/or ZIP files, or it be a ZIP file itself, or it
     * may be a single EXLF file. So, each of those three cases has it's {@link BufferedReaderIterator}
     * implementation type.
     */
    private static final class FileSetBufferedReaderIterator extends AbstractChunkedBufferedReaderIterator {

        private final Iterator<File> iter;

        private FileSetBufferedReaderIterator(Set<File> files) {
            super();
            this.iter = files.iterator();
        }

        @Override
        final BufferedReaderIterator getNextChunk() {
            // Skips entries that give nothing: directories whose filtered listing is empty,
            // directories that fail to open, paths that do not exist and ZIP files that fail to
            // open. Any other existing file is read as a single EXLF file whatever its extension.
            while (this.iter.hasNext()) {
                final File nextActual = this.iter.next();
                if (nextActual.isDirectory()) {
                    try {
                        final DirectoryBufferedReaderIterator candidateChunk = new DirectoryBufferedReaderIterator(
                                nextActual);
                        // hasNext is called here to probe the directory, so that an empty
                        // directory is closed at once instead of being returned as a chunk.
                        if (!candidateChunk.hasNext()) {
                            AbstractExlfReader.close(candidateChunk);
                        } else {
                            return candidateChunk;
                        }
                    } catch (IOException e) {
                        logError(e, "Failed to open directory listing for " + nextActual);
                    }
                } else if (nextActual.exists()) {
                    // Names ending in ".zip" are read as archives, and only their ".exlf" entries
                    // are used.
                    if (nextActual.getName().endsWith(".zip")) {
                        try {
                            return new ZipFileIterator(nextActual);
                        } catch (IOException e) {
                            logError(e, "Failed to open ZIP file " + nextActual);
                        }
                    } else {
                        return new SingleFileIterator(nextActual);
                    }
                }
            }
            return null;
        }

        @Override
        final void closeOther() {
            // nothing
        }

    }

    /**
     * Lists one directory through the EXLF name filter and turns each matching regular file into a
     * chunk, archive or single file by the ".zip" suffix. It does not descend into subdirectories.
     */
    private static final class DirectoryBufferedReaderIterator extends AbstractChunkedBufferedReaderIterator {

        private final Iterator<Path> pathIter;

        private final File directory;

        private final DirectoryStream<Path> directoryStream;

        private DirectoryBufferedReaderIterator(File directory) throws IOException {
            this.directory = directory;
            this.directoryStream = Files.newDirectoryStream(directory.toPath(), EXLF_PATH_FILTER);
            this.pathIter = this.directoryStream.iterator();
        }

        @Override
        public final String toString() {
            return getClass().getSimpleName() + "[" + this.directory + "]";
        }

        @Override
        final void closeOther() {
            // The directory stream stays open until this iterator is closed, since pathIter reads
            // from it lazily.
            AbstractExlfReader.close(this.directoryStream);
        }

        @Override
        final BufferedReaderIterator getNextChunk() {
            while (this.pathIter.hasNext()) {
                final File nextActual = this.pathIter.next().toFile();
                if (nextActual.isDirectory()) {
                    continue;
                } else if (nextActual.exists()) {
                    // A name ending ".exlf.zip" passes the filter and ends in ".zip", so it is
                    // opened as an archive.
                    if (!nextActual.getName().endsWith(".zip")) {
                        return new SingleFileIterator(nextActual);
                    } else {
                        try {
                            return new ZipFileIterator(nextActual);
                        } catch (IOException e) {
                            logError(e, "Failed to open ZIP file " + nextActual);
                        }
                    }
                }
            }

            return null;
        }

    }

    /**
     * Streams through one ZIP archive and yields a reader for each non-directory entry whose
     * extension is "exlf".
     */
    private static final class ZipFileIterator extends AbstractOnDemandBufferedReaderIterator {

        private static final boolean isExlf(ZipEntry candidate) {
            if (candidate.isDirectory()) {
                return false;
            }

            if ("exlf".equals(JavaFileUtil.getExtension(candidate.getName()))) {
                return true;
            } else {
                return false;
            }
        }

        private final File zipFile;

        private final ZipInputStream zipStream;

        private ZipFileIterator(File zipFile) throws IOException {
            super();
            this.zipFile = zipFile;
            this.zipStream = CompressionUtil.getZipInputStream(zipFile);
        }

        @Override
        public final String toString() {
            return getClass().getSimpleName() + "[" + this.zipFile + "]";
        }

        @Override
        final void closeOther() {
            AbstractExlfReader.close(this.zipStream);
        }

        @Override
        final BufferedReader getNextReader() {
            try {
                // All readers share zipStream, and getNextEntry moves it to the following entry. A
                // handed-out reader must therefore be fully read before hasNext or next is called
                // again.
                ZipEntry candidate = this.zipStream.getNextEntry();
                while (candidate != null) {
                    if (isExlf(candidate)) {
                        // The reader wraps a stream that ignores close, so a caller closing its
                        // reader leaves the archive open for later entries. Its toString gives the
                        // archive and entry, such as "data.zip:log.exlf".
                        return createBufferedReader(getNonCloseableInputStream(this.zipStream),
                                this.zipFile + ":" + candidate.getName());
                    }
                    candidate = this.zipStream.getNextEntry();
                }
            } catch (IOException e) {
                // A read error ends this archive's sequence, because null is returned after
                // logging.
                logError(e, "");
            }
            return null;
        }

    }

    /**
     * Yields exactly one reader, opened from the file only when next is called.
     */
    private static final class SingleFileIterator implements BufferedReaderIterator {

        private final File file;

        private final Iterator<File> singleIter;

        private SingleFileIterator(File file) {
            this.file = file;
            this.singleIter = Collections.singletonList(this.file).iterator();
        }

        @Override
        public final String toString() {
            return getClass().getSimpleName() + "[" + this.file + "]";
        }

        @Override
        public final boolean hasNext() {
            return this.singleIter.hasNext();
        }

        @Override
        public final BufferedReader next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } else {
                try {
                    return createBufferedReader(this.singleIter.next());
                } catch (IOException e) {
                    // Iterator.next cannot throw checked exceptions, so a failure to open the file
                    // is wrapped as unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        public final void close() {
            // nothing
        }

    }

    private static final boolean isExlfOrZipFile(String name) {
        if (name.endsWith(".exlf") || name.endsWith(".exlf.zip")) {
            return true;
        } else {
            return false;
        }
    }

    private static final BufferedReader createBufferedReader(File file) throws IOException {
        // Files.newBufferedReader decodes as UTF-8, the same charset used for ZIP entries.
        return Files.newBufferedReader(file.toPath());
    }

    private static final BufferedReader createBufferedReader(InputStream input, final String identifier) {
        return new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)) {
            @Override
            public final String toString() {
                return identifier;
            }
        };
    }

    private static final InputStream getNonCloseableInputStream(InputStream dontCloseMe) {
        // Passes reads through to the shared ZIP stream but ignores close, so closing one entry's
        // reader does not end the archive.
        return new FilterInputStream(dontCloseMe) {
            @Override
            public final void close() {
                // nothing
            }
        };
    }

    /**
     * Lowercases the field and maps placeholder names ("-", "", "(super)", "visitor", "owner") to
     * null. For example, "Visitor" gives null and "JSmith" gives "jsmith". A null argument throws
     * on toLowerCase.
     */
    protected static final String getNamedUserAccountName(String userNameField) {
        userNameField = userNameField.toLowerCase();
        final String accountName;
        switch (userNameField) {
        case "-":
        case "":
        case "(super)":
        case "visitor":
        case "owner":
            accountName = null;
            break;
        default:
            accountName = userNameField;
            break;
        }
        return accountName;
    }

    protected static final void logError(Throwable t, String message) {
        System.err.println(message);
        t.printStackTrace(System.err);
    }

    /**
     * Accepts null. Close failures are logged rather than thrown, so cleanup of the remaining
     * streams continues.
     */
    protected static final void close(AutoCloseable closeMe) {
        if (closeMe == null) {
            return;
        } else {
            try {
                closeMe.close();
            } catch (Exception e) {
                logError(e, "Failed to close " + closeMe);
            }
        }
    }

    private final Set<File> files;

    public AbstractExlfReader(Set<File> files) {
        Objects.requireNonNull(files, "files");
        // An empty set is rejected, so any reader built by this class starts with at least one
        // path, though that path may still yield no readers.
        if (files.isEmpty()) {
            throw new IllegalArgumentException("no files?");
        }

        this.files = files;
    }

    /**
     * Each call returns a new iterator over the same set. The caller should close it to release
     * any open directory or ZIP stream.
     */
    protected final BufferedReaderIterator getBufferedReaderIterator() {
        return new FileSetBufferedReaderIterator(this.files);
    }

}
