/*
 * Runs text through a jaxo XFormer compiled from one .xf file. Text is encoded in the internal
 * encoding and parsed into a Document with parser options built from the ODT file path. The
 * Document is transformed into a writer over a byte buffer, and the bytes are decoded back with
 * the same charset, with debug channels able to dump text and raw bytes on both sides. The static
 * log writer is set by init(), and getInstance and document parsing hand it to the jaxo classes,
 * so they receive null until init() has run. Calls on one adapter are serialized on its XFormer,
 * while separate adapters can transform in parallel.
 */
package tsi.text;

import FESI.jslib.JSException;

import com.jaxo.dom.Document;
import com.jaxo.io.LogWriter;
import com.jaxo.jasp.ParserOptions;
import com.jaxo.jasp.reader.ReaderException;
import com.jaxo.xform.XFormer;
import com.bralatix.sdk.ConfigurationException;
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

public final class XFormerAdapter
{
   private static final String ODT_FILE_NAME = "html4_loose.odt";

   // The ODT file is looked up at a fixed path relative to the lib directory
   private static final File getOdtFile() {
      return Engine.config.findFile("lib" + File.separator + ODT_FILE_NAME);
   }

   // Parses the given content and prints its DOM tree to stderr
   public static final void testDom( String xffile, String content ) {
      Document inputDoc = new Document(getInputStream(content, xffile/*name for logging*/),
         new LogWriter( System.err, true ), getOdtFile().getPath(), Encoding.getInternalEncoding() );

      System.err.println(inputDoc.getTree());
   }

   private static final InputStream getInputStream(final String text, final String xfFileName)
   {
      Debug.xform.println("XML Before Transform (", xfFileName, "):\n\n", text);
      // The same internal charset encodes the input here, writes the output in transform and
      // decodes it in getText, so both sides of the byte round trip agree.
      final byte[] b = text.getBytes(Encoding.getInternalEncodingCharset());
      if (Debug.encoding.enabled())
      {
         Debug.xform.printHex("Byte array TO transformer: ", b);
      }
      return new ByteArrayInputStream(b);
   }

   private static final String getText(final ByteArrayOutputStream outputStream, final String xfFileName)
   {
      final byte[] b = outputStream.toByteArray();
      if (Debug.encoding.enabled())
      {
         Debug.xform.printHex("Byte array FROM transformer: ", b);
      }
      final String ret = new String(b, Encoding.getInternalEncodingCharset());
      Debug.xform.println("XML After Transform (", xfFileName, "):\n\n", ret);

      if (Debug.encoding.enabled()) {
         Debug.xform.printHex("Final transformer output: ", ret, Encoding.getInternalEncodingCharset());
      }

      return ret;
   }

   // Created once by init() and shared by all transformers
   private static volatile LogWriter logwriter = null;

   static final void init()
   {
      // Later calls keep the writer created by the first one.
      if (logwriter == null) {
         logwriter = new LogWriter(Debug.xform, true);
      }
   }

   private static final ParserOptions getNormalInputDocumentParserOptions() {
      // 15: parser option flags
      return new ParserOptions(getOdtFile().getPath(), 15);
   }

   private static final Document getInputDocument( final InputStream inputStream ) {
      return new Document(inputStream, logwriter, getNormalInputDocumentParserOptions(), Encoding.getInternalEncoding());
   }

   public static final XFormerAdapter getInstance(File xfFile) {
      try {
         // Any failure reading or compiling the .xf file is rethrown as ConfigurationException
         // that names the file.
         return new XFormerAdapter(xfFile, createXFormer(xfFile));
      } catch (Exception e) {
         throw new ConfigurationException("Unable to instatiate an XFormerAdapter for the .xf file " + xfFile, e);
      }
   }

   private static final XFormer createXFormer(File xfFile) throws IOException, ReaderException, JSException {
      // The .xf stream is closed as soon as the XFormer has been built from it.
      try (InputStream xfFileInput = JavaFileUtil.getBufferedInputStream(xfFile))
      {
         return new XFormer(xfFileInput, logwriter);
      }
   }

   private final File xfFile;
   private final XFormer xformer;

   private XFormerAdapter(File xfFile, XFormer xformer) {
      this.xfFile = xfFile;
      this.xformer = xformer;
   }

   public final File getFile() {
      return this.xfFile;
   }

   /**
    * Recompiles the .xf file into a new adapter and leaves this one and its XFormer unchanged, so
    * the caller has to use the returned adapter.
    */
   public final XFormerAdapter reload() {
      return getInstance(xfFile);
   }

   @Override
   public final String toString() {
      return getFile().toString();
   }

   /**
    * Input and output are both held in memory, and the output buffer is flushed before it is
    * decoded.
    */
   public final String transform(final String text) throws IOException, ReaderException, JSException {
      try (
         InputStream inputStream = getInputStream(text, this.toString());
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ) {
         transform(inputStream, outputStream);
         outputStream.flush();
         return getText(outputStream, this.toString());
      }
   }

   public final void transform(final String text, Appendable out) throws IOException, ReaderException, JSException {
      // Feed "text" through the transform and write the result to "out"
      out.append(transform(text));
   }

   public final void transform(InputStream inputStream, OutputStream outputStream) throws IOException, ReaderException, JSException
   {
      // The transformer output is written in the internal encoding
      final OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream, Encoding.getInternalEncodingCharset());
      Debug.xform.println("XML transformer output stream encoding ", streamWriter.getEncoding());
      try {
         transform(getInputDocument(inputStream), streamWriter);
      } finally {
         // The writer is flushed in the inner transform's finally block. Flushing the underlying
         // stream here then passes those bytes on, even when parsing or transforming throws.
         IOUtil.flush(outputStream);
      }
   }

   private final void transform(final Document document, final OutputStreamWriter writer) {
      final long startTime = System.currentTimeMillis();
      try {
         // Locking on the XFormer lets only one thread at a time use this compiled transform.
         synchronized (xformer) {
            xformer.xform(document, writer);
         }
      } finally {
         // The duration is measured around the locked call, so it includes any wait for the lock.
         // It is logged, also after a failure, only when both the xform and timing channels are
         // on.
         if (Debug.xform.enabled() && Debug.timing.enabled()) {
            final long duration = System.currentTimeMillis() - startTime;
            Debug.timing.println("Transformation took ", DurationFormats.getFormattedDuration(duration));
         }
         IOUtil.flush(writer);
      }
   }

}
