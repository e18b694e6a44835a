/*
 * Wraps an XFormer compiled from an .xf script file and runs text through it. Text is encoded with
 * the internal encoding and parsed into a Document, using parser options that point at
 * html4_loose.odt found through Engine.config. It is then transformed into an OutputStreamWriter
 * over a byte buffer and decoded back with the same charset. The static LogWriter set by init is
 * handed to both XFormer and Document, so init needs to run before instances are created. Calls on
 * one adapter share its XFormer, and the transform step locks on it.
 */
package tsi.text;

import FESI.jslib.JSException;

import com.jaxo.dom.Document;
import com.jaxo.io.LogWriter;
import com.jaxo.jasp.ParserOptions;
import com.jaxo.jasp.reader.ReaderException;
import com.jaxo.xform.XFormer;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class XFormerAdapter {

    private static final String ODT_FILE_NAME = "html4_loose.odt";

    /**
     * Shared by all adapters; it stays null until init runs.
     */
    private static volatile LogWriter logwriter = null;

    /**
     * Creates the LogWriter only on the first call; later calls keep the existing one.
     */
    final static void init() {
        if (logwriter == null) {
            logwriter = new LogWriter(Debug.xform, true);
        }
    }


    /**
     * Logs and returns null when the script cannot be read or compiled, so callers must handle a
     * null adapter.
     */
    public static final XFormerAdapter getInstance(File xfFile) {
        try {
            return new XFormerAdapter(xfFile, getXFormer(xfFile));
        } catch (Exception e) {
            Debug.logError(e, "Unable to instatiate an XFormerAdapter for the .xf file " + xfFile);
            return null;
        }
    }

    /**
     * Compiles the script and discards the result, only to surface read or compile errors to the
     * caller.
     */
    public static final void test(File xfFile) throws IOException, ReaderException, JSException {
        getXFormer(xfFile); // will throw an exception if not found etc.
    }

    private static final XFormer getXFormer(File xfFile) throws IOException, ReaderException, JSException {
        try (InputStream xfFileInput = JavaFileUtil.getBufferedInputStream(xfFile)) {
            return new XFormer(xfFileInput, logwriter);
        }
    }

    private static final File getOdtFile() {
        return Engine.config.findFile("lib" + File.separator + ODT_FILE_NAME);
    }

    /**
     * Parses content with a LogWriter on standard error and prints the resulting tree there,
     * without running any script.
     */
    public static final void testDom(String xffile, String content) {
        final com.jaxo.dom.Document inputDoc =
                new com.jaxo.dom.Document(
                        getInputStream(content, xffile),
                        new LogWriter(System.err, true),
                        getOdtFile().getPath(),
                        Encoding.getInternalEncoding());
        System.err.println(inputDoc.getTree());
    }

    private static final InputStream getInputStream(String text, String xfFileName) {
        Debug.xform.println("XML Before Transform (", xfFileName, "):\n\n", text);
        byte b[] = text.getBytes(Encoding.getInternalEncodingCharset());
        if (Debug.encoding.enabled()) {
            Debug.xform.printHex("Byte array TO transformer: ", b);
        }
        return new ByteArrayInputStream(b);
    }

    private static final String getText(ByteArrayOutputStream outputStream, String xfFileName) {
        byte[] b = outputStream.toByteArray();
        if (Debug.encoding.enabled()) {
            Debug.xform.printHex("Byte array FROM transformer: ", b);
        }
        String ret = new String(b, Encoding.getInternalEncodingCharset());
        Debug.xform.println("XML After Transform (", xfFileName, "):\n\n", ret);
        if (Debug.encoding.enabled()) {
            Debug.xform.printHex("Final transformer output: ", ret, Encoding.getInternalEncodingCharset());
        }
        return ret;
    }

    private static final ParserOptions getNormalInputDocumentParserOptions() {
        return new ParserOptions(
                getOdtFile().getPath(),
                15);
    }

    private static final Document getInputDocument(InputStream inputStream) {
        return new Document(
                inputStream,
                logwriter,
                getNormalInputDocumentParserOptions(),
                Encoding.getInternalEncoding());
    }

    private final File xfFile;
    private final XFormer xformer;

    private XFormerAdapter(File xfFile, XFormer xformer) {
        this.xfFile = xfFile;
        this.xformer = xformer;
    }

    public final File getFile() {
        return xfFile;
    }

    /**
     * Recompiles from the same file into a new adapter, leaving this one unchanged; returns null
     * on failure, like getInstance.
     */
    public final XFormerAdapter reload() {
        return getInstance(xfFile);
    }

    @Override
    public final String toString() {
        return getFile().toString();
    }

    public final String transform(String text) throws IOException, ReaderException, JSException {
        try (InputStream inputStream = getInputStream(text, toString());
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
    
            // Both flushes inside this call move every encoded byte into outputStream before
            // getText decodes the buffer below.
            transform(inputStream, outputStream);
            outputStream.flush();

            // Convert back to unicode
            return getText(outputStream, toString());
        }
    }

    public final void transform(String text, Appendable out) throws IOException, ReaderException, JSException {
        out.append(transform(text));
    }

    public final void transform(InputStream inputStream, OutputStream outputStream) throws IOException, ReaderException, JSException {
        // Wrap the output stream with an output stream writer that converts the byte stream to unicode using the specified encoding.
        OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream, Encoding.getInternalEncodingCharset());
        Debug.xform.println("XML transformer output stream encoding ", streamWriter.getEncoding());
        // The writer is never closed. Its flush in the private transform pushes buffered
        // characters into outputStream before the finally block here flushes that stream; without
        // it the byte buffer would be incomplete.
        try {
            transform(getInputDocument(inputStream), streamWriter);
        } finally {
            IOUtil.flush(outputStream);
        }
    }

    private final void transform(Document document, OutputStreamWriter writer) {
        long startTime = System.currentTimeMillis();

        try {
            // Locking on the XFormer serializes concurrent transforms on the same adapter.
            synchronized (xformer) {
                xformer.xform(document, writer);
            }

        } finally {
            // The duration is logged only when both the xform and timing debug channels are on.
            if (Debug.xform.enabled() && Debug.timing.enabled()) {
                long d = System.currentTimeMillis() - startTime;
                Debug.timing.println("Transformation took ", DurationFormats.getFormattedDuration(d));
            }
            IOUtil.flush(writer);
        }
    }
}
