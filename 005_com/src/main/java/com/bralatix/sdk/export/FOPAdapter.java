/*
 * Converts an XSL-FO input stream into PDF bytes with Apache FOP. One FopFactory, built from a
 * server configuration file, is shared under the class lock, while each adapter gets its own user
 * agent whose target resolution comes from the entry's settings. Each conversion runs inside a
 * combined stats, meter and debug timer. Any failure is unwrapped to its root cause and rethrown,
 * except invalid-character messages, which become a localized ConfigurationException.
 */
package com.bralatix.sdk.export;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SDK adapter for Apache FOP library. Provides a layer of abstraction between SDK export facilities and the FOP
 * transformation library.
 * 
 * <p>
 * Also handles special case error handling for FO processing.
 * 
 */
public final class FOPAdapter {
   /**
    * Captures the hex code from FOP's invalid-character message, so "(Unicode: 0x1F)" yields group
    * 1 "0x1F" for the localized error text.
    */
   private static final Pattern INVALID_XML_CHARACTER_EXCEPTION_MESSAGE = Pattern
         .compile("An invalid XML character \\(Unicode: (0x[A-Fa-f0-9]+)\\)");

   /**
    * Relative path, resolved against the server's system path in getFopConfigurationFile.
    */
   private static final String FOP_CONFIG_FILE_PATH = "config" + File.separator + "export" + File.separator
         + "traction-fop.xml";
   
   /**
    * Message depends on activity.
    */
   private static final Function<Boolean, String> EXPORT_TIMER_MESSAGE_GENERATOR = start -> {
      final String ret;
      // True selects the starting message, false the completion message.
      if (start) {
         ret = "Generating PDF from XSL-FO...";
      } else {
         ret = "...PDF generation complete.";
      }
      return ret;
   };
   
   public static final String PDF_CONTENT_TYPE = "application/pdf";
   
   /**
    * Lazily created, and read and written only while holding the FOPAdapter class lock.
    */
   private static FopFactory factoryInstance = null;
   
   /**
    * Constructs a new FOPAdapter for this entry to be exported.
    * 
    * @param settings resolved settings for this entry.
    * @return new instance
    * @throws ConfigurationException if the FOP library is unable to initialize.
    */
   public static final FOPAdapter getInstance(GetProperty settings) throws ConfigurationException {
      FopFactory useFactory = getOrCreateFactory();
      // A fresh user agent per instance keeps one entry's DPI setting from affecting other entries
      // that share the factory.
      final FOUserAgent foUserAgent = useFactory.newFOUserAgent();
      foUserAgent.setTargetResolution(ExportUtil.getDPISetting(settings));
      return new FOPAdapter(useFactory, foUserAgent);
   }
   
   private static final FopFactory getOrCreateFactory() throws ConfigurationException {
      // With export debugging on, every call builds a new factory and so rereads the configuration
      // file; otherwise the first factory is reused.
      boolean forceReload = Debug.export.enabled();
      synchronized(FOPAdapter.class) {
         if (factoryInstance == null || forceReload) {
            factoryInstance = createFactory();
         }
         return factoryInstance;
      }
   }
   
   private static final FopFactory createFactory() throws ConfigurationException {
      try {
         // Any failure to read or apply the configuration surfaces only as a
         // ConfigurationException.
         return FopFactory.newInstance(getFopConfigurationFile());
      } catch(Exception e) {
         throw new ConfigurationException(e);
      }
   }
   
   private static final Timer getTimer() {
      return MultiTimer.forTimers(Stats.pdf.getTimer(), Meter.extLibFopPdf.getTimer(), Debug.export.getTimer(EXPORT_TIMER_MESSAGE_GENERATOR));
   }
   
   private static final void handlePdfGenerationException(Exception e) throws IOException {
      handleXmlTransformationGenerationException(e, "PDF generation failed.");
   }
   
   private static final void handleXmlTransformationGenerationException(Exception e, String message)
         throws IOException {
      final RuntimeException translatedFopException;

      Debug.log.println(message);
      // A known FOP message is translated first; if none matches, handling falls through to the
      // root cause.
      if (e instanceof FOPException) {
         translatedFopException = getTranslatedFopException((FOPException) e);
         if (translatedFopException != null) {
            throw translatedFopException;
         }
      }
      // Falls back to the original exception when no deeper cause is reported.
      Throwable rootCause = ExceptionUtils.getRootCause(e);
      if (rootCause == null) {
         rootCause = e;
      }
      // Errors, unchecked exceptions and IOExceptions are rethrown as they are, so a
      // TransformerException wrapping an IOException reaches the caller as that IOException; other
      // checked causes are wrapped below.
      if (rootCause instanceof Error) {
         throw (Error) rootCause;
      }
      if (rootCause instanceof RuntimeException) {
         throw (RuntimeException) rootCause;
      }
      if (rootCause instanceof IOException) {
         throw (IOException) rootCause;
      }
      throw new TractionRuntimeException("PDF generation failed.", rootCause);
   }
   
   private static final RuntimeException getTranslatedFopException(FOPException e) {
      final String msg;

      msg = e.getMessage();
      // Returning null leaves the exception to the root-cause handling in the caller.
      if (msg == null) {
         return null;
      }

      final Matcher xmlChar = INVALID_XML_CHARACTER_EXCEPTION_MESSAGE.matcher(msg);
      // find rather than matches, so the phrase may sit anywhere inside a longer message.
      if (xmlChar.find()) {
         return new ConfigurationException(i18n.core("exporter_fop_error_invalid_xml_character",
               new String[]{xmlChar.group(1)}));
      }
      return null;
   }
   
   private static final File getFopConfigurationFile() {
      return ServerConfiguration.getInstance().getServer()
            .getSystemFilePathForDeserialization(new File(FOP_CONFIG_FILE_PATH));
   }
   
   private final FopFactory factory;
   private final FOUserAgent foUserAgent;
   
   private FOPAdapter(FopFactory factory, FOUserAgent foUserAgent) {
      this.factory = factory;
      this.foUserAgent = foUserAgent;
   }
   
   /**
    * Generates PDF representation of this XSL-FO.
    * <p>
    * Does not close argument streams.
    *
    * @param input stream of XSL-FO content.
    * @param output PDF content
    */
   public final void generatePdfFromXslfo(InputStream input, OutputStream output) throws IOException {
      // Wraps the stream as a SAX InputSource; neither stream is closed here, so the caller still
      // owns both.
      generatePdfFromXslfo(JaxpUtil.getInputSource(input), output);
   }

   private void generatePdfFromXslfo(InputSource input, OutputStream output) throws IOException {
      // The timer resource is closed before the catch clause runs, so timing stops even when
      // generation fails.
      try (Resource runningTimer = getTimer().start()) {
         generatePdfFromXslfo_(input, output);
      } catch (Exception e) {
         handlePdfGenerationException(e);
      }
   }
   
   private final void generatePdfFromXslfo_(InputSource input, OutputStream output) throws SAXException,
         TransformerException, ParserConfigurationException {
      final Fop fop;
      
      // A new Fop is needed for every call because it is bound to this output stream; the
      // transformer then feeds the parsed XSL-FO as SAX events into its handler, which writes the
      // PDF.
      fop = factory.newFop(PDF_CONTENT_TYPE, foUserAgent, output);
      // transform XSL-FO to PDF
      JaxpUtil.getTransformer(Debug.export).transform(new SAXSource(JaxpUtil.getXMLReader(), input), new SAXResult(fop.getDefaultHandler()));
   }
}
