/*
 * Logs a tag body to the process error stream through a print writer built with the internal
 * encoding, and can also echo the message into the page output. A new console target is made on
 * each getLogTarget call. After logging, onAfterLog writes to the page only when an inline
 * attribute exists, first converting the message between text formats and then wrapping it in
 * before and after markers.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the <tt>body</tt> of the tag to the system console ({@link System#err}).
 */
public class ConsoleTag extends LogTag {
    public static final String ATTR_INLINE = "inline";
    public static final String ATTR_BEFORE = "before";
    public static final String ATTR_AFTER = "after";
    
    public static final PrintWriter createConsolePrintWriter() throws IOException {
        return IOUtil.getFlushInsteadOfClosePrintWriter(
                new OutputStreamWriter(System.err, Encoding.getInternalEncoding()),
                true);
    }
    
    public static final class ConsoleLogTarget extends LogTag.PrintWriterLogTarget {
        public static final ConsoleLogTarget createInstance() throws IOException {
            return new ConsoleLogTarget(createConsolePrintWriter());
        }
        
        private final PrintWriter consoleWriter;
        
        private ConsoleLogTarget(final PrintWriter consoleWriter) {
            this.consoleWriter = consoleWriter;
        }
        
        @Override
        protected final PrintWriter getLogWriter() {
            return consoleWriter;
        }
    }

    public ConsoleTag(Configuration config) {
        super(config);
    }
    
    @Override
    protected final LogTag.LogTarget getLogTarget( final Scope scope ) throws IOException {
        // Builds a fresh console writer and target on every call rather than caching one.
        return ConsoleLogTarget.createInstance();
    }
    
    @Override
    protected void onAfterLog(Scope scope, PrintWriter out, String message) {
        // With no inline attribute the message goes only to the console, never to the page output.
        if (!hasAttribute(ATTR_INLINE)) {
            return;
        }
        
        final String inline = getAttributeValue(ATTR_INLINE, scope);
        String before = "";
        String after = "";
        
        final TextFormat inputFormat = ObjectsUtil.enumFromString(TextFormat.class,
                getAttributeValue("inputFormat", scope),
                TextFormat.TEXT_ONLY);
        final TextFormat outputFormat = ObjectsUtil.enumFromString(TextFormat.class,
                getAttributeValue("outputFormat", scope),
                TextFormat.HTML);
        // The defaults TEXT_ONLY in and HTML out mean plain text is converted to HTML unless both
        // attributes name the same format, in which case the message passes through unchanged.
        if (inputFormat != outputFormat) {
            message = outputFormat.getFormattedOutput(
                    inputFormat.getTextOnlyInput(message));
        }
        
        // Markers apply only for HTML output: inline="pre" wraps the message in <pre> and </pre>,
        // inline="br" appends <br>, and any other value adds nothing.
        if (inline != null && TextFormat.HTML.equals(outputFormat)) {
            if (inline.equalsIgnoreCase("pre")) {
                before = "<pre>";
                after = "</pre>";
            }
            else if (inline.equalsIgnoreCase("br")) {
                after = "<br>";
            }
        }
        // Explicit before and after attributes override these defaults; a blank result prints no
        // line.
        before = getAttributeValue(ATTR_BEFORE, scope, before);
        after = getAttributeValue(ATTR_AFTER, scope, after);
        if (StringUtils.isNotBlank( before )) {
            out.println(before);
        }
        out.println(message);
        if (StringUtils.isNotBlank( after )) {
            out.println(after);
        }
        out.flush();
    }
}
