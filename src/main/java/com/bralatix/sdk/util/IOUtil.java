package com.bralatix.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.FilterReader;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.io.function.IORunnable;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.StringUtils;

import com.bralatix.sdk.util.log.Debug;

/** Stream, reader and writer helpers. */
public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    /** The result of a copy: how many bytes were read and written, and whether the input exceeded the limit. */
    public static final class CopyResult {
        private final long bytesRead;
        private final long bytesWritten;
        private final boolean inputWasTooLarge;

        public CopyResult(final long bytesRead, final long bytesWritten, final boolean inputWasTooLarge) {
            this.bytesRead = bytesRead;
            this.bytesWritten = bytesWritten;
            this.inputWasTooLarge = inputWasTooLarge;
        }

        public final long getBytesRead() {
            return bytesRead;
        }

        public final long getBytesWritten() {
            return bytesWritten;
        }

        /** Whether the input had more bytes than the copy was allowed to write. */
        public final boolean inputWasTooLarge() {
            return inputWasTooLarge;
        }

        @Override
        public final String toString() {
            return "read " + bytesRead + " bytes, wrote " + bytesWritten + (inputWasTooLarge ? " (input too large)" : "");
        }
    }

    // ---- running operations that throw IOException ----

    /** Runs the operation, rethrowing an IOException as an UncheckedIOException. */
    public static final void runIOOperation(final IORunnable operation) {
        try {
            operation.run();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs an operation that is not expected to fail (e.g. writing to a StringBuilder); an IOException is logged. */
    public static final void runIOOperationSafe(final IORunnable operation) {
        try {
            operation.run();
        } catch (final IOException e) {
            Debug.logError(e, "Unexpected I/O error");
        }
    }

    /** Returns the supplier's value; on an IOException (logged) the fallback's value. */
    public static final <T> T runIOSupplierSafe(final IOSupplier<T> supplier, final Supplier<T> fallback) {
        try {
            return supplier.get();
        } catch (final IOException e) {
            Debug.logError(e, "Unexpected I/O error");
            return fallback.get();
        }
    }

    // ---- close and flush ----

    /** Closes the resource, if any; a failure is logged, not thrown. */
    public static final void close(final AutoCloseable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (final Exception e) {
            Debug.logError(e, "Could not close " + resource);
        }
    }

    /** Flushes the target, if any; a failure is logged, not thrown. */
    public static final void flush(final Flushable target) {
        if (target == null) return;
        try {
            target.flush();
        } catch (final IOException e) {
            Debug.logError(e, "Could not flush " + target);
        }
    }

    /** Reads the stream to its end (so that a connection can be reused) and closes it. */
    public static final void exhaustAndClose(final InputStream in) {
        if (in == null) return;
        try {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (final IOException e) {
            Debug.logError(e, "Could not read " + in + " to its end");
        } finally {
            close(in);
        }
    }

    /** For a response body of any type: an InputStream is read to its end and closed, another AutoCloseable closed. */
    public static final void exhaustAndClose(final Object body) {
        if (body instanceof InputStream in) exhaustAndClose(in);
        else if (body instanceof AutoCloseable c) close(c);
    }

    // ---- copying and reading ----

    public static final CopyResult copyToEOF(final InputStream in, final OutputStream out) throws IOException {
        return copyToEOF(in, out, Long.MAX_VALUE);
    }

    /** Copies up to maxBytes bytes (a negative maxBytes, e.g. -1, means no limit: TempFileUtil.populateTempFile);
     *  if the input holds more, one more byte is read and the result says so. */
    public static final CopyResult copyToEOF(final InputStream in, final OutputStream out, final long maxBytes) throws IOException {
        if (maxBytes < 0) return copyToEOF(in, out, Long.MAX_VALUE);
        final byte[] buffer = new byte[BUFFER_SIZE];
        long read = 0;
        long written = 0;
        while (true) {
            final long left = maxBytes - written;
            final int n = in.read(buffer, 0, (int) Math.min(buffer.length, Math.max(left, 1)));
            if (n < 0) break;
            read += n;
            if (n > left) {
                out.write(buffer, 0, (int) left);
                written += left;
                return new CopyResult(read, written, true);
            }
            out.write(buffer, 0, n);
            written += n;
        }
        return new CopyResult(read, written, false);
    }

    public static final long copyContent(final InputStream in, final OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static final long copyContent(final Reader in, final Writer out) throws IOException {
        return in.transferTo(out);
    }

    public static final byte[] readContentBytes(final InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static final String readContent(final Reader in) throws IOException {
        final StringWriter sw = new StringWriter();
        in.transferTo(sw);
        return sw.toString();
    }

    public static final String readContent(final InputStream in, final String charsetName) throws IOException {
        return new String(in.readAllBytes(), getCharset(charsetName));
    }

    // ---- charsets ----

    /** Returns the named charset; UTF-8 when the name is blank. */
    public static final Charset getCharset(final String charsetName) {
        return StringUtils.isBlank(charsetName) ? StandardCharsets.UTF_8 : Charset.forName(charsetName.trim());
    }

    // ---- readers, writers and streams ----

    public static final InputStream getStringAsUtf8InputStream(final String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    public static final InputStream getBufferedInputStream(final InputStream in) {
        return in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
    }

    public static final OutputStream getBufferedOutputStream(final OutputStream out) {
        return out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out);
    }

    public static final BufferedReader getBufferedReader(final InputStream in, final Charset charset) {
        return new BufferedReader(new InputStreamReader(in, charset == null ? StandardCharsets.UTF_8 : charset));
    }

    public static final BufferedReader getBufferedReader(final Reader in) {
        return in instanceof BufferedReader br ? br : new BufferedReader(in);
    }

    public static final BufferedReader getBufferedUtf8Reader(final InputStream in) {
        return getBufferedReader(in, StandardCharsets.UTF_8);
    }

    public static final BufferedWriter getBufferedUtf8Writer(final OutputStream out) {
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /** A reader that ignores close(), for handing a reader to code that closes what it is given. */
    public static final Reader getNoCloseReader(final Reader in) {
        return new FilterReader(in) {
            @Override
            public void close() {
                // the underlying reader stays open
            }
        };
    }

    /** A PrintWriter whose close() only flushes, for writing to a target that must stay open (e.g. System.out). */
    public static final PrintWriter getFlushInsteadOfClosePrintWriter(final Writer out) {
        return getFlushInsteadOfClosePrintWriter(out, false);
    }

    public static final PrintWriter getFlushInsteadOfClosePrintWriter(final Writer out, final boolean autoFlush) {
        return new PrintWriter(out, autoFlush) {
            @Override
            public void close() {
                flush();
            }
        };
    }

    public static final PrintWriter getFlushInsteadOfClosePrintWriter(final OutputStream out) {
        return getFlushInsteadOfClosePrintWriter(out, false);
    }

    public static final PrintWriter getFlushInsteadOfClosePrintWriter(final OutputStream out, final boolean autoFlush) {
        return getFlushInsteadOfClosePrintWriter(new OutputStreamWriter(out, Charset.defaultCharset()), autoFlush);
    }

    /** An input stream that runs beforeClose and afterClose (either may be null) around closing in, once. */
    public static final InputStream getCloseNotifyingInputStream(final InputStream in, final IORunnable beforeClose,
                                                                 final IORunnable afterClose) {
        return getCloseNotifyingInputStream(in, beforeClose, afterClose, String.valueOf(in));
    }

    public static final InputStream getCloseNotifyingInputStream(final InputStream in, final IORunnable beforeClose,
                                                                 final IORunnable afterClose, final String description) {
        final AtomicBoolean closed = new AtomicBoolean();
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                if (closed.getAndSet(true)) return;
                if (beforeClose != null) beforeClose.run();
                try {
                    super.close();
                } finally {
                    if (afterClose != null) afterClose.run();
                }
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }

    /** An output stream that runs beforeClose and afterClose (either may be null) around closing out, once. */
    public static final OutputStream getCloseNotifyingOutputStream(final OutputStream out, final IORunnable beforeClose,
                                                                   final IORunnable afterClose) {
        final AtomicBoolean closed = new AtomicBoolean();
        return new FilterOutputStream(out) {
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (closed.getAndSet(true)) return;
                if (beforeClose != null) beforeClose.run();
                try {
                    super.close();
                } finally {
                    if (afterClose != null) afterClose.run();
                }
            }
        };
    }

    /** An output stream that throws an IOException once more than maxBytes bytes are written to it. */
    public static final OutputStream getSizeLimitingOutputStream(final OutputStream out, final long maxBytes) {
        return new FilterOutputStream(out) {
            private long count;

            private void check(final int n) throws IOException {
                if (maxBytes >= 0 && count + n > maxBytes) {
                    throw new IOException("The size limit of " + maxBytes + " bytes was exceeded");
                }
                count += n;
            }

            @Override
            public void write(final int b) throws IOException {
                check(1);
                out.write(b);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                check(len);
                out.write(b, off, len);
            }
        };
    }

    /** An input stream that logs (Debug.io) when it is closed, and names description in its toString. */
    public static final InputStream getTrackedInputStream(final InputStream in, final String description) {
        return getCloseNotifyingInputStream(in, null, () -> Debug.io.println("Closed InputStream for ", description), description);
    }

    public static final InputStream getBufferedTrackedInputStream(final File file) throws FileNotFoundException {
        return getBufferedInputStream(getTrackedInputStream(new FileInputStream(file), file.getPath()));
    }

    /** An output stream that logs (Debug.io) when it is closed. */
    public static final OutputStream getTrackedOutputStream(final OutputStream out, final String description) {
        return getCloseNotifyingOutputStream(out, null, () -> Debug.io.println("Closed OutputStream for ", description));
    }
}
