package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.Log;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A log tag that writes to standard error and can also echo the message into the page.
 */
public class Console extends Log {
    public Console(Configuration config) {
        super(config);
    }


    /**
     * if present, the logged message is also written inline in the page;
     * "pre" or "br" select the HTML wrapping
     */
    public static final String ATTR_INLINE = "inline";

    /**
     * allows one to insert a 'before string' when inline open tag
     */
    public static final String ATTR_BEFORE = "before";

    /**
     * allows one to insert a 'after string' when inline close tag
     */
    public static final String ATTR_AFTER = "after";
    
    /**
     * The writer flushes instead of closing, so closing it leaves System.err open; autoflush shows
     * lines at once.
     */
    public static final PrintWriter createConsolePrintWriter() throws IOException {
        
        // flush automatically, so the output appears immediately
        return IOUtil.getFlushInsteadOfClosePrintWriter(
                new OutputStreamWriter(System.err, Encoding.getInternalEncoding()), true);
    }

    public static final class ConsoleLogTarget extends PrintWriterLogTarget {
        
        private final PrintWriter consoleWriter;

        public static final ConsoleLogTarget createInstance() throws IOException {
            // A new writer around System.err is created on each log call.
            return new ConsoleLogTarget(createConsolePrintWriter());
        }

        private ConsoleLogTarget(final PrintWriter consoleWriter) {
            this.consoleWriter = consoleWriter;
        }

        @Override
        protected final PrintWriter getLogWriter() {
            return consoleWriter;
        }
    }

    @Override
    protected final LogTarget getLogTarget(Scope scope)  throws IOException {
        return  ConsoleLogTarget.createInstance();
    }

    /**
     * <p>
     * Writes out the logged message inline in the page, if the ATTR_INLINE
     * attribute is set. The message is converted from the input format to the
     * output format, and for HTML output the inline option picks how it
     * is wrapped.
     * </p>
     *
     * @param out - where it was printed
     * @param message - the message that was printed
     */
    @Override
    protected void onAfterLog(Scope scope, PrintWriter out, String message) {

        // see if we are inlining
        if (!hasAttribute(ATTR_INLINE)) {
            // Inlining needs the attribute to be present; its value may be empty.
            return;
        }

        // get the option
        String inline = getAttributeValue(ATTR_INLINE, scope);

        String before = "";
        String after = "";

        // format things appropriately
        final TextFormat inputFormat = ObjectsUtil.enumFromString(TextFormat.class,
                getAttributeValue("inputFormat", scope), TextFormat.TEXT_ONLY);
        final TextFormat outputFormat = ObjectsUtil.enumFromString(TextFormat.class,
                getAttributeValue("outputFormat", scope), TextFormat.HTML);        
        // Conversion goes through plain text. Default input TEXT_ONLY and default output HTML mean
        // messages are converted unless the formats match.
        if (inputFormat != outputFormat) {
            message = outputFormat.getFormattedOutput(inputFormat.getTextOnlyInput(message));
        }

        // Apply any formatting
        if (inline != null && TextFormat.HTML == outputFormat) {

            // "pre" wraps the message, "br" appends a break, and any other value adds nothing;
            // this only applies to HTML output.
            if (inline.equalsIgnoreCase("pre")) {
                before = "<pre>";
                after = "</pre>";
            }
            else if (inline.equalsIgnoreCase("br")) {
                after = "<br>";
            }
        }

        // add any before/after info
        before = getAttributeValue(ATTR_BEFORE, scope, before);
        // Explicit before and after attributes override the wrapping chosen above.
        after = getAttributeValue(ATTR_AFTER, scope, after);

        // add a new line between, to make it easier to read
        if (StringUtils.isNotBlank(before)) {
            out.println(before);
        }
        out.println(message);
        if (StringUtils.isNotBlank(after)) {
            out.println(after);
        }
        out.flush();
    }

}
