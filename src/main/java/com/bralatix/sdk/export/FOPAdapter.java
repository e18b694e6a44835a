package com.bralatix.sdk.export;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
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
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Generates PDF from XSL-FO with Apache FOP.
 */
public final class FOPAdapter {

  /**
   * Pattern to match exception messages indicating that the provided XML is invalid for FOP
   * PDF generation.
   */
  private static final Pattern INVALID_XML_CHARACTER_EXCEPTION_MESSAGE =
      Pattern.compile("An invalid XML character \\(Unicode: (0x[A-Fa-f0-9]+)\\)");

  /**
   * The path to the FOP configuration file.
   */
  private static final String FOP_CONFIG_FILE_PATH =
      "config" + File.separator + "export" + File.separator + "traction-fop.xml";

  /**
   * Message to be provided during PDF generation.
   */
  private static final Function<Boolean, String> EXPORT_TIMER_MESSAGE_GENERATOR =
      useStart -> {
        if (useStart) {
          return "Generating PDF from XSL-FO...";
        } else {
          return "...PDF generation complete.";
        }
      };

  /**
   * Content type of the generated PDF.
   */
  public static final String PDF_CONTENT_TYPE = "application/pdf";


  // ---------------------------------------------------------------------------
  //  Factory
  // ---------------------------------------------------------------------------

  /**
   * Obtain a new <code>FOPAdapter</code> for the provided settings.
   *
   * @param settings
   *  the user's export settings
   * @return
   *  the new FOPAdapter
   * @throws ConfigurationException
   *  if the FOP factory cannot be created from configuration
   */
  public static final FOPAdapter getInstance(GetProperty settings) throws ConfigurationException {
    FopFactory useFactory = getOrCreateFactory();
    FOUserAgent foUserAgent = useFactory.newFOUserAgent();
    foUserAgent.setTargetResolution(ExportUtil.getDPISetting(settings));
    return new FOPAdapter(useFactory, foUserAgent);
  }

  /**
   * The initialized FOP factory instance (recreated on each use while export debugging is on).
   */
  private static FopFactory factoryInstance = null;

  /**
   * Obtain or create the (single) FOP factory instance to be used.
   *
   * @return
   *  the factory
   * @throws ConfigurationException
   *  if the FOP factory cannot be initialized from configuration
   */
  private static final FopFactory getOrCreateFactory() throws ConfigurationException {
    // While export debugging is on, every call builds a fresh factory so edits to the FOP
    // configuration file take effect without a restart.
    boolean forceReload = Debug.export.enabled();

    FopFactory useFactory;
    // Creation and the read of the shared field happen under the class lock so two threads cannot
    // both see null and publish different factories unobserved.
    synchronized (FOPAdapter.class) {
      if (factoryInstance == null || forceReload) {
        factoryInstance = createFactory();
      }
      // The local copy is returned so a concurrent reload cannot swap the factory between leaving
      // the lock and returning.
      useFactory = factoryInstance; // don't use the field variable, that isn't synchronized
    }
    return useFactory;
  }

  /**
   * Create the FOP factory from configuration.
   *
   * @return
   *  the fully initialized factory
   * @throws ConfigurationException
   *  if the factory cannot be initialized from configuration
   */
  private static final FopFactory createFactory() throws ConfigurationException {
    try {
      return
          new FopConfParser(getFopConfigurationFile(), RESOURCE_RESOLVER).getFopFactoryBuilder().
              build();
    } catch (Exception e) {
      // Any failure parsing the configuration or building the factory surfaces as a
      // ConfigurationException; factoryInstance keeps its previous value.
      throw new ConfigurationException(e);
    }
  }

  /**
   * Resource resolver that reads and writes resources through the thread's local data.
   */
  private static final ResourceResolver RESOURCE_RESOLVER = new ResourceResolver() {
    @Override
    public final Resource getResource(URI uri) throws IOException {
      try {
        // Resources FOP requests are served from the current thread's data, so a factory shared
        // across threads still resolves per-request content.
        return new Resource(ThreadLocalData.getResourceInputStream(uri, Debug.export));
      }
      catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
        // ResourceResolver may only throw IOException, so authentication, load and runtime
        // failures are wrapped to pass through FOP.
        throw new IOException(e);
      }
    }

    @Override
    public final OutputStream getOutputStream(URI uri) throws IOException {
      try {
        return ThreadLocalData.getResourceOutputStream(uri, Debug.export);
      }
      catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
        throw new IOException(e);
      }
    }
  };

  /**
   * Return the timer to be used on PDF generation.
   *
   * @return
   *  the timer
   */
  private static final Timer getTimer() {
    // One timer feeds statistics, the metering of the FOP library and the debug log together.
    return MultiTimer.forTimers(
        Stats.pdf.getTimer(),
        Meter.extLibFopPdf.getTimer(),
        Debug.export.getTimer(EXPORT_TIMER_MESSAGE_GENERATOR)
    );
  }

  /**
   * Handle the provided exception from body of the PDF generation code and translate into a
   * well-formed export failure or runtime exception if applicable.
   *
   * @param e
   *  the exception
   * @throws IOException
   *  if the exception should translate into an IOException
   * @throws RuntimeException
   *  if the exception should translate into a RuntimeException
   */
  private static final void handlePdfGenerationException(Exception e) throws IOException {
    handleXmlTransformationGenerationException(e, "PDF generation failed.");
  }


  /**
   * Handle the provided exception from body of the XML generation code and translate into a
   * well-formed export failure or runtime exception if applicable.
   *
   * @param e
   *  the exception
   * @param message
   *  the message to log
   * @throws IOException
   *  if the exception should translate into an IOException
   * @throws RuntimeException
   *  if the exception should translate into a RuntimeException
   */
  private static final void handleXmlTransformationGenerationException(Exception e, String message)
      throws IOException {

    Debug.log.println(message);
    // A recognised FOP message is rethrown as a clearer ConfigurationException before generic
    // root-cause handling.
    if (e instanceof FOPException) {
      RuntimeException translatedFopException = getTranslatedFopException((FOPException) e);
      if (translatedFopException != null) {
        throw translatedFopException;
      }
    }
    // getRootCause returns null when the exception has no cause, so the exception itself is used
    // then.
    Throwable rootCause = ExceptionUtils.getRootCause(e);
    if (rootCause == null) {
      rootCause = e;
    }
    // Errors, runtime and IO exceptions are rethrown unwrapped; only other checked causes are
    // wrapped.
    if (rootCause instanceof Error) {
      throw (Error) rootCause;
    } else if (rootCause instanceof RuntimeException) {
      throw (RuntimeException) rootCause;
    } else if (rootCause instanceof IOException) {
      throw (IOException) rootCause;
    } else {
      throw new TractionRuntimeException("PDF generation failed.", rootCause);
    }
  }

  /**
   * Return a <code>RuntimeException</code> that better describes the provided FOP exception in the
   * context of Traction, or <code>null</code> if unable to translate.
   *
   * @param e
   *  the exception coming from FOP to translate
   * @return
   *  the exception to throw (or null for default handling)
   */
  private static final RuntimeException getTranslatedFopException(FOPException e) {
    String msg = e.getMessage();
    // FOP exceptions without a message fall back to default handling.
    if (msg == null) {
      return null;
    }
    Matcher xmlChar = INVALID_XML_CHARACTER_EXCEPTION_MESSAGE.matcher(msg);
    // find is used rather than matches because the phrase may sit inside a longer message; group 1
    // is the reported code point, such as "0x1B".
    if (xmlChar.find()) {
      return
          new ConfigurationException(
              i18n.core("exporter_fop_error_invalid_xml_character", new String[]{xmlChar.group(1)})
          );
    }
    return null;
  }

  /**
   * Return the (normalized) file of the Traction FOP configuration file.
   *
   * @return
   *  the configuration file
   */
  private static final File getFopConfigurationFile() {
    return
        ServerConfiguration.getInstance().getServer().getSystemFilePathForDeserialization(
            new File(FOP_CONFIG_FILE_PATH)
        );
  }


  // ---------------------------------------------------------------------------
  //  Instance
  // ---------------------------------------------------------------------------

  /**
   * The factory from which to generate Fop conversions.
   */
  private final FopFactory factory;

  /**
   * The user agent to be provided to the factory for use in Fop.
   */
  private final FOUserAgent foUserAgent;


  /**
   * Create a new FOPAdapter.
   *
   * @param factory
   *  the factory
   * @param foUserAgent
   *  the user agent
   */
  private FOPAdapter(FopFactory factory, FOUserAgent foUserAgent) {
    this.factory = factory;
    this.foUserAgent = foUserAgent;
  }

  /**
   * Generate PDF from the provided XSL-FO input to the provided output stream.
   *
   * @param input
   *  the XSL-FO input stream
   * @param output
   *  the PDF output stream
   * @throws IOException
   *  if an error occurs reading or writing
   */
  public final void generatePdfFromXslfo(InputStream input, OutputStream output)
      throws IOException {
    generatePdfFromXslfo(JaxpUtil.getInputSource(input), output);
  }

  /**
   * Generate PDF from the provided XSL-FO input source to the provided output stream.
   *
   * @param input
   *  the input source of XSL-FO
   * @param output
   *  the PDF output stream
   * @throws IOException
   *  if an error occurs reading or writing
   */
  private void generatePdfFromXslfo(InputSource input, OutputStream output) throws IOException {
    // All exceptions, including those from closing the timer, go to the translation handler, which
    // always throws.
    try (com.bralatix.sdk.Resource runningTimer = getTimer().start()) {
      generatePdfFromXslfo_(input, output);
    }
    catch (Exception e) {
      handlePdfGenerationException(e);
    }
  }

  /**
   * Delegate method responsible for generating PDF from XSL-FO.
   *
   * @param input
   *  the XSL-FO input source
   * @param output
   *  the PDF output stream
   */
  private final void generatePdfFromXslfo_(InputSource input, OutputStream output)
      throws SAXException, TransformerException, ParserConfigurationException {
    // The Fop writes PDF straight to the output as SAX events arrive from the transform below.
    Fop fop = factory.newFop(PDF_CONTENT_TYPE, foUserAgent, output);

    JaxpUtil.getTransformer(Debug.export).transform(
        new SAXSource(JaxpUtil.getXMLReader(), input),
        new SAXResult(fop.getDefaultHandler())
    );
  }
}
