/*
 * Joins the output of its children with a separator. eval sends the children's output into a
 * character buffer through a JoinData stored on a child scope. Separator tags inside call
 * writeSeparatorIfRequired, which adds a separator only after new content. On close the buffer is
 * copied to the real writer, and a trailing separator that no content followed is dropped.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class JoinTag extends Tag {

    private static final class JoinData {

        private final String separator;
        
        private final PrintWriter pw;
        private final CharArrayWriter cw;

        /**
         * lastSize is the buffer size right after the last separator (0 at start), and
         * lastSeparator is where that separator began; isDirty compares the current size with
         * lastSize.
         */
        private int lastSize;
        private int lastSeparator;

        private JoinData(String separator) {
            this.cw = new CharArrayWriter();
            this.pw = SingleThreadPrintWriter.createInstance(cw);
            this.separator = separator;
            this.lastSize = 0;
        }

        static final JoinData createInstance(String separator) {
            // A null separator becomes the empty string.
            return new JoinData(StringUtils.defaultString(separator));
        }

        public final PrintWriter getWriter() {
            return pw;
        }

        public final boolean isDirty() {
            return cw.size() > lastSize;
        }

        public final void writeSeparator(String override) {
            // The flush before measuring makes the size include everything already written through
            // pw.
            pw.flush();
            lastSeparator = cw.size();
            pw.write(override != null ? override : separator);
            pw.flush();
            lastSize = cw.size();
        }

        public final void commit(PrintWriter out) throws IOException {
            pw.flush();
            // drop a trailing separator that was not followed by any content
            if (isDirty()) {
                cw.writeTo(out);
            } else {
                // Example: after "a" and the separator ", ", lastSeparator is 1 and lastSize is 3;
                // with no more content only "a" is written.
                out.write(cw.toCharArray(), 0, lastSeparator);
            }
        }
        
    }

    public static final void writeSeparatorIfRequired(Tag tag, Scope scope, String separator, PrintWriter out) {
        JoinData data = scope.getCurrent(JoinData.class);
        if (data == null) {
            tag.logMissingObjectWarning(scope, JoinData.class);
            return;
        }
        // A separator is added only when the caller writes straight into this join's buffer and
        // content followed the last separator, so leading and doubled separators never appear.
        if (data.pw == out && data.isDirty()) {
            data.writeSeparator(separator);
        }
    }

    private final class JoinOperation implements AutoCloseable {

        private final PrintWriter out;
        private final JoinData data;
        private final Scope s;

        private JoinOperation(PrintWriter out, JoinData data, Scope s) {
            this.out = out;
            this.data = data;
            this.s = s;
        }

        public final void evalChildren() throws IOException {
            JoinTag.this.evalChildren(s, data.getWriter());
        }
        
        @Override
        public final void close() throws IOException {
            data.commit(out);
        }

    }

    public JoinTag(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // close commits the buffer to out even if a child throws, so output produced so far still
        // reaches the writer.
        try (JoinOperation operation = createOperation(scope, out)) {
            operation.evalChildren();
        }
    }

    private final JoinOperation createOperation(Scope scope, PrintWriter out) {
        JoinData data = JoinData.createInstance(getSeparator(scope));
        Scope s = scope.create(this);
        // The JoinData is attached to a child scope created for this tag, not to the caller's
        // scope.
        s.setCurrent(JoinData.class, data);
        return new JoinOperation(out, data, s);
    }

    protected String getSeparator(Scope scope) {
        return getAttributeValue("separator", scope);
    }
    
}
