package com.bralatix.sdk.util.process;

import java.io.IOException;
import java.io.InputStream;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TransientTempFile;
import com.bralatix.sdk.util.log.NamedLogWriter;

/** A Result kept in a temporary file. */
public abstract class TempFileResult implements Result {

    /** What a TempFileResult needs to know to create its file and to log. */
    public interface Helper {
        Context getContext();

        /** The name of the processing step (used in the temporary file name). */
        String getName();

        NamedLogWriter getDebugWriter();

        /** The extension (without the dot) for the temporary file, e.g. "xhtml". */
        String getSuggestedTempFileExtension();
    }

    /** A new, empty result in a new system temporary file. */
    public static final TempFileResult createInstance(final Helper helper) throws IOException {
        final String prefix = JavaFileUtil.getValidNormalizedFileName(helper.getName(), () -> "result", null, false) + "-";
        final TransientTempFile file = TransientTempFile.createOrThrowException(helper.getContext(), prefix, "." + helper.getSuggestedTempFileExtension());
        helper.getDebugWriter().println("Created temporary result file ", file);
        return new Transient(file, helper.getDebugWriter());
    }

    /** A result that reads an existing (already written) temp file; releasing it does not delete the file. */
    public static final TempFileResult getInstanceForExistingTempFile(final TempFile tempFile, final NamedLogWriter debug) {
        return new Existing(tempFile, debug);
    }

    protected final NamedLogWriter debug;

    protected TempFileResult(final NamedLogWriter debug) {
        this.debug = debug;
    }

    private static final class Transient extends TempFileResult {
        private final TransientTempFile file;

        Transient(final TransientTempFile file, final NamedLogWriter debug) {
            super(debug);
            this.file = file;
        }

        @Override
        public final TractionOutputStream getOutputStream() {
            return file.getTractionOutputStream();
        }

        @Override
        public final InputStream getInputStream() throws IOException {
            file.close();
            return file.getInputStream();
        }

        @Override
        public final long getLength() {
            return file.getByteSize();
        }

        @Override
        public final void release() {
            debug.println("Deleting temporary result file ", file);
            file.delete();
        }

        @Override
        public final String toString() {
            return "TempFileResult:{" + file + "}";
        }
    }

    private static final class Existing extends TempFileResult {
        private final TempFile file;

        Existing(final TempFile file, final NamedLogWriter debug) {
            super(debug);
            this.file = file;
        }

        @Override
        public final TractionOutputStream getOutputStream() throws IOException {
            throw new IOException("The result " + this + " is read-only");
        }

        @Override
        public final InputStream getInputStream() throws IOException {
            return file.getInputStream();
        }

        @Override
        public final long getLength() {
            return file.getByteSize();
        }

        @Override
        public final void release() {
            // the file belongs to its creator
        }

        @Override
        public final String toString() {
            return "TempFileResult:{" + file.getFilename() + "}";
        }
    }
}
