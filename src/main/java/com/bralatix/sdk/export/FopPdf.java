package com.bralatix.sdk.export;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.SdlXslTransformer;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports the produced XHTML as PDF through Fop.
 */
public final class FopPdf extends Exporter {

  /**
   * The three font sizes setting, as "details|content|large".
   */
  private static final Pattern FONT_DIMENSIONS = Pattern.compile("([0-9]+)\\|([0-9]+)\\|([0-9]+)");

  /**
   * Name of the configuration property holding the SDL template for the XHTML to XSL-FO XSL.
   */
  private static final String PROP_NAME_XHTML2XSLFO_XSL_SDL = "xhtml2xslfo_xsl_sdl";

  /**
   * The default SDL template to use for conversion of XHTML into an FO
   * source.
   */
  private static final String DEFAULT_XHTML2XSLFO_XSL_SDL =
      "com.bralatix.sdl.export.xhtml2xslfo-xsl";


  /**
   * Implementation of <code>IncludeManager.ImageParameters</code> for images in this exporter
   * context.
   */
  private static final class LogoImageParams implements IncludeManager.ImageParameters {
    /**
     * Create a new instance.
     *
     * @param context
     *  the exporter context
     * @return
     *  the new instance
     */
    public static IncludeManager.ImageParameters createInstance(Context context) {
      // The icon is read from the context's logo on every call, so each image tag reflects the
      // current logo.
      return new LogoImageParams(context.getLogo().getImage());
    }

    /**
     * The logo icon.
     */
    private final Icon icon;

    /**
     * The image file information of the icon.
     */
    private final IconFile iconFile;

    /**
     * Create a new instance.
     *
     * @param icon
     *  the icon
     */
    private LogoImageParams(Icon icon) {
      this.icon = icon;
      this.iconFile = icon.getImageFileInfo();
    }

    /**
     * Return <code>true</code> if the icon is valid.
     *
     * @return
     *  as above
     */
    @Override
    public final boolean isValid() { return this.icon.isValid(); }

    /**
     * Return the icon.
     *
     * @return
     *  as above
     */
    @Override
    public final Icon getIcon() { return this.icon; }

    /**
     * Return <code>false</code>, indicating that the width/height attributes should not be omitted.
     *
     * @return
     *  as above
     */
    @Override
    public final boolean omitDimensions() { return false; }

    /**
     * Return the other attributes required, if any.
     *
     * @return
     *  as above
     */
    @Override
    public final Map<String, String> getOtherAttributes() {
      String contentType = this.iconFile.getContentType();
      // The "type" attribute is added only for a non-blank content type.
      if (StringUtils.isNotBlank(contentType)) {
        return ImmutableMap.of("type", contentType);
      } else {
        return ImmutableMap.of();
      }
    }

    /**
     * Return <code>LOCAL</code>, indicating a preference for generating a local file URL.
     *
     * @return
     *  the preferred mode of resolution for URLs
     */
    @Override
    public final IncludeManager.Mode getPreferredMode() { return IncludeManager.Mode.LOCAL; }

    /**
     * Return <code>false</code>, indicating that a "dialog" type image handler is not required.
     *
     * @return
     *  as above
     */
    @Override
    public final boolean includeImageDialogAttributes() { return false; }

    /**
     * Return <code>null</code>, as a dialog type is not in use.
     *
     * @return
     *  as above
     */
    @Override
    public final String getDefaultImageDialogTitle() { return null; }

    /**
     * Return <code>null</code>, as a dialog type is not in use.
     *
     * @return
     *  as above
     */
    @Override
    public final Icon getAlternativeIconForImageDialog() { return null; }
  }


  /**
   * Create a new exporter.
   *
   * @param context
   *  the relevant context
   * @param config
   *  the associated configuration
   * @param settings
   *  the associated settings
   */
  public FopPdf(Context context, Configuration config, GetProperty settings) {
    super(context, config, settings);
  }

  /**
   * Modify the provided scope for use in SDL to generate the XSL-FO.
   *
   * @param scope
   *  the scope to modify
   */
  @Override
  public void modifyScopeForInitialRendering(Scope scope) {
    super.modifyScopeForInitialRendering(scope);
    // The scope's own context is used here, not the exporter's, so the tag matches the rendering
    // context.
    scope.setVariable("logoImageImgTag", getLogoImageImgTag(scope.getContext()));
  }


  /**
   * Return the output to be generated for headers and footers for the provided context.
   *
   * @param context
   *  the context within which the output file is being generated
   * @return
   *  the headers and footers for the file generation
   */
  @Override
  public final ExportUtil.HeaderFooterReplacements getHeadersAndFooters(Context context) {
    String copyright = getContext().getServer().getSettings().getCopyrightNotice();
    String author = getContext().getUser().getDisplayName();

    // Single quotes are doubled because MessageFormat treats them as quoting; with "Bob's {0}" the
    // apostrophe would otherwise vanish and the placeholder stay unformatted.
    String title =
        MessageFormat.format(
            SimpleProperties.loadString(this.settings, "titlepage_title", "").replaceAll("'", "''"),
            SimpleProperties.loadString(
                getContext().getUrl(),
                "collection",
                i18n.core("default_collection_name")
            )
        );
    Transformer cleanHtmlFragment = Transformer.getTransformer("cleanhtmlfragment");

    // The page-number and page-count markers are empty divs that the FO stylesheet is expected to
    // replace.
    return
        ExportUtil.getStaticHeaderFooterReplacements(
            cleanHtmlFragment.transform(copyright),
            "<div data-node-type=\"page-number\"></div>", // fop-specific
            "<div data-node-type=\"page-count\"></div>", // fop-specific
            getLogoImageImgTag(context),
            cleanHtmlFragment.transform(author),
            cleanHtmlFragment.transform(title),
            DateFormats.getDateInstance(DateFormat.LONG).format(context.getTodaysDate())
        );
  }

  /**
   * Return the content type of this exporter.
   *
   * @return
   *  the content type
   */
  @Override
  public final String getContentType() { return FOPAdapter.PDF_CONTENT_TYPE; }


  // ---------------------------------------------------------------------------
  //  Generation
  // ---------------------------------------------------------------------------

  /**
   * Explicitly provide the producer to be used for this exporter.
   *
   * @return
   *  the producer
   */
  @Override
  protected final Producer<ExportFailedException> getProducer() {
    return getDefaultSdlEvaluatorIntermediateProducer("html");
  }

  /**
   * Return the processors that should be applied to convert intermediate results or deliver the
   * final results to its destination.
   *
   * @return
   *  the processors, if any
   */
  @Override
  protected final Iterator<Processor<ExportFailedException>> getProcessors() {
    // The list holds three processors; the initial capacity of 2 only affects growth.
    List<Processor<ExportFailedException>> processors = new ArrayList<>(2);
    // Order matters: HTML to XHTML, then XHTML to XSL-FO, then XSL-FO to PDF, each consuming the
    // previous output.
    processors.add(getHtmlToXhtmlConverter());
    processors.add(getXhtmlToXslfoConverter());
    processors.add(getXslfoToPdfConverter());
    return processors.iterator();
  }

  // ---------------------------------------------------------------------------
  //  Processors
  // ---------------------------------------------------------------------------

  /**
   * Return the processor that intermediately converts XHTML to XSL-FO, to be streamed immediately
   * to XSL-FO to PDF conversion.
   *
   * @return
   *  the processor
   */
  private final Processor<ExportFailedException> getXhtmlToXslfoConverter() {
    return
        new Exporter.IntermediateResultProcessor("xslfo") {
          @Override
          public final void process(InputStream xhtml, TractionOutputStream xslfo)
              throws IOException, ExportFailedException {
            long start = Debug.export.timedStart("Generating XSL-FO from XHTML...");
            try {
              getXhtmlToXslfoTransformer().getProcessor(getContext(), Debug.export).process(xhtml,
                  xslfo);
            } catch (Exception e) {
              // Any failure is passed on for conversion into the exporter's failure types; the end
              // timing is logged regardless.
              cleanseExceptionForProduceOrProcess(e);
            } finally {
              Debug.export.timedEnd(start, "...XSL-FO generation complete.");
            }
          }
        };
  }

  /**
   * Return the processor that converts XSL-FO into PDF.
   *
   * @return
   *  the processor
   */
  private final Processor<ExportFailedException> getXslfoToPdfConverter() {
    return
        new Exporter.FinalResultProcessor() {
          @Override
          public final void process(InputStream xslfo, TractionOutputStream pdf)
              throws IOException, ExportFailedException {
            try {
              // A new adapter is taken per export so the DPI from the current settings applies;
              // the factory itself may be shared.
              FOPAdapter.getInstance(getSettings()).generatePdfFromXslfo(xslfo, pdf);
            } catch (Exception e) {
              cleanseExceptionForProduceOrProcess(e);
            }
          }
        };
  }

  /**
   * Return the fully rendered <code>img</code> tag for the logo image used in this exporter.
   *
   * @param context
   *  the context containing the logo image
   * @return
   *  the <code>img</code> tag
   */
  private final String getLogoImageImgTag(Context context) {
    return
        StringWriteUtil.getPrintedString(
            out ->
                context.getIncludeManager().includeImage(
                    out,
                    LogoImageParams.createInstance(context),
                    context.getUrl().getUrlGenerator()
                )
        );
  }

  /**
   * Return a <code>Transformer</code> appropriate for the transformation of an XHTML source input
   * into an XSL-FO source output.
   *
   * @return
   *  the <code>Transformer</code>
   */
  private final Transformer getXhtmlToXslfoTransformer() {
    return SdlXslTransformer.getInstance(getXslSdlEvaluator(), Debug.export);
  }

  /**
   * Return the fully initialized XSL SDL evaluator to perform the transformation of XHTML to FO.
   *
   * @return
   *  the SDL evaluator
   * @throws ConfigurationException
   *  if the SDL evaluator could not be created
   */
  private final SdlEvaluator getXslSdlEvaluator() {
    SdlEvaluator evaluator =
        getContext().getSdlFactory().createSdlEvaluator(getContext(), getXslSdlTemplate());
    // An invalid XSL template fails with the same message key as the export SDL check.
    if (!evaluator.isValid()) {
      throw new ConfigurationException(
          i18n.core("exporter_generic_error_invalid_sdl_template",
              new String[]{getConfiguration().getName()})
      );
    }
    modifyScopeForPageLayout(evaluator.getScope());
    return evaluator;
  }

  /**
   * Return the name of the XSL SDL template.
   */
  private final String getXslSdlTemplate() {
    return
        SimpleProperties.loadString(
            getConfiguration(),
            PROP_NAME_XHTML2XSLFO_XSL_SDL,
            DEFAULT_XHTML2XSLFO_XSL_SDL
        );
  }

  /**
   * Modify the provided SDL <code>Scope</code> with variables necessary for the page layout of
   * the PDF.
   *
   * @param scope
   *  the scope to modify
   */
  private final void modifyScopeForPageLayout(Scope scope) {
    ExportUtil.modifyScopeForPageLayout(this, scope);
    Map<ExportUtil.HeaderFooterType, ExportUtil.HeaderFooterColumns> headersFooters =
        ExportUtil.setHeadersAndFooters(scope, this);

    // Widths of the header/footer, rules, TOC columns and content, taken from the available page
    // width.
    ExportUtil.PageProperties pageProps = ExportUtil.getPageProperties(this);
    Dimensions<Double> availableDimensions = pageProps.getAvailableDimensions();
    double mainColWidth = availableDimensions.getWidth();
    scope.setVariable("headerFooterWidth", mainColWidth);
    scope.setVariable("ruleWidth", mainColWidth);
    scope.setVariable("tocColWidthTitle", mainColWidth * 0.8);
    scope.setVariable("tocColWidthPage", mainColWidth * 0.2);
    scope.setVariable("contentWidth", mainColWidth);


    // Zero marks "not set"; any size left at zero makes all three fall back to defaults.
    int fontSize1 = 0;
    int fontSize2 = 0;
    int fontSize3 = 0;
    try {
      // The setting must be exactly three integers separated by bars, for example "9|11|16".
      Matcher fontDimensionsMatcher =
          FONT_DIMENSIONS.matcher(SimpleProperties.loadString(this.settings, "font_size", ""));
      if (fontDimensionsMatcher.matches()) {
        fontSize1 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(1), 0);
        fontSize2 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(2), 0);
        fontSize3 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(3), 0);
      }
    } catch (RuntimeException e) {
      // cover RegEx failures that we cannot predict
      Debug.export.printStackTrace(e);
    }

    // If option not found use defaults.
    if (!(fontSize1 > 0 && fontSize2 > 0 && fontSize3 > 0)) {
      fontSize1 = 8;
      fontSize2 = 10;
      fontSize3 = 14;
    }

    // Font sizes
    Map<String, Number> fontSizes = new HashMap<>();
    fontSizes.put("details", fontSize1);
    fontSizes.put("content", fontSize2);
    // Heading sizes derive from the content size; with content 10, h1 is 13, h5 is 11 and
    // subtitles 8.
    fontSizes.put("h1", fontSize2 + 3);
    fontSizes.put("h2", fontSize2 + 3);
    fontSizes.put("h3", fontSize2 + 2);
    fontSizes.put("h4", fontSize2 + 2);
    fontSizes.put("h5", fontSize2 + 1);
    fontSizes.put("h6", fontSize2 + 1);
    fontSizes.put("titles", fontSize2);
    fontSizes.put("sectionTitles", fontSize2 + 6);
    fontSizes.put("commentHeading", fontSize1 + 1);
    fontSizes.put("subtitles", fontSize2 - 2);

    // Minimum height is the approximate line height of the content font.
    double minHeight = fontSize2 * 0.0138888889 + 0.2;
    fontSizes.put("minHeight", minHeight);
    scope.setVariable("fontSize", fontSizes);

    // Header and footer heights; 0 if no header/footer is used. A header/footer with the logo is
    // at least as tall as the logo, otherwise at least the minimum height.
    Dimensions.Units units = availableDimensions.getUnits();
    // Pixel height over image DPI gives inches; for centimetres it is scaled by 2.54, so a 96 px
    // logo at 96 DPI is 1 in or 2.54 cm.
    double logoImageHeight =
        (double) scope.getContext().getLogo().getImage().getHeight() / ExportUtil.getImageDpiSetting(this);
    if (units == Dimensions.Units.CENTIMETERS) {
      logoImageHeight *= 2.54;
    }
    // The logo height never drops below one content line.
    double minLogoImageHeight = Math.max(logoImageHeight, minHeight);

    double headerHeight =
        getHeaderFooterHeight(
            this,
            ExportUtil.HeaderFooterType.HEADER,
            headersFooters,
            minLogoImageHeight,
            minHeight
        );
    double footerHeight =
        getHeaderFooterHeight(
            this,
            ExportUtil.HeaderFooterType.FOOTER,
            headersFooters,
            minLogoImageHeight,
            minHeight
        );
    scope.setVariable("headerHeight", headerHeight);
    scope.setVariable("footerHeight", footerHeight);

    // Reduce the top and bottom margins by a reserve when headers and footers are used.
    Map<String, Double> effectiveMargins = new HashMap<>();
    effectiveMargins.put("top", getTopBottomMargin(this.settings, "top", headerHeight, units));
    // The bottom margin is reduced on the footer height, so it shrinks whenever a footer is shown.
    effectiveMargins.put("bottom", getTopBottomMargin(this.settings, "bottom", footerHeight, units));
    scope.setVariable("effectiveMargins", effectiveMargins);

    // Space reserved for the footer, with a small buffer when a footer is used.
    double reserveFooter = footerHeight;
    // The 0.1 buffer is added only when a footer exists, so no footer reserves nothing.
    if (reserveFooter != 0.0) {
      reserveFooter += 0.1;
    }
    scope.setVariable("reserveFooter", reserveFooter);

    // Set some font values.
    Map<String, Boolean> fontBold;
    Map<String, Boolean> fontItalic;
    fontBold = new HashMap<>();
    fontItalic = new HashMap<>();
    fontBold.put("h1", true);
    fontBold.put("h2", true);
    fontItalic.put("h2", true);
    fontBold.put("h3", true);
    fontBold.put("h4", true);
    fontItalic.put("h4", true);
    fontBold.put("h5", true);
    fontBold.put("h6", true);
    fontItalic.put("h6", true);
    scope.setVariable("fontBold", fontBold);
    scope.setVariable("fontItalic", fontItalic);

    // Vertical offset used to position the title page.
    if (SimpleProperties.loadBoolean(this.settings, "titlepage", false)) {
      // Half the page height minus the stored top and bottom margins; with an 11 in page and
      // margins of 1, the offset is 3.5.
      double titleOffset  =
          pageProps.getDimensions().getHeight() / 2.0 -
              SimpleProperties.loadDouble(this.settings, "margin_top", 0.0) -
              SimpleProperties.loadDouble(this.settings, "margin_bottom", 0.0);
      scope.setVariable("titleOffset", titleOffset);
    }

    // Helvetica is used when the setting is missing.
    scope.setVariable( "fontFamily", SimpleProperties.loadString(this.settings, "fontface_pdf", "Helvetica") );
  }

  /**
   * Helper method to compute header/footer height dependent on the kind of the header/footer.
   * <p>
   * Text-based headers/footers use the minimum height, those referencing the logo use the
   * logo-based minimum height.
   *
   * @param exporter
   *  the exporter
   * @param type
   *  the header/footer type
   * @param cols
   *  the header/footer columns by type
   * @param minLogoImageHeight
   *  the minimum height with a logo image
   * @param minHeight
   *  the minimum height for font-based content
   * @return
   *  the resulting header/footer height
   */
  public static final double getHeaderFooterHeight(
      Exporter exporter,
      ExportUtil.HeaderFooterType type,
      Map<ExportUtil.HeaderFooterType, ExportUtil.HeaderFooterColumns> cols,
      double minLogoImageHeight,
      double minHeight) {

    double height = 0.0;

    // check, whether a logo image is referenced in one of the columns
    boolean hasLogo = false;
    // A null or empty column map means no header or footer, so the height stays 0.0.
    if (cols != null && !cols.isEmpty()) {
      hasLogo = ExportUtil.containsLogoReference(type, exporter);
      height = hasLogo ? minLogoImageHeight : minHeight;
    }

    // if a header/footer is used, add extra space
    if (height != 0.0) {
      height += 0.25;
    }

    return height;
  }

  /**
   * Return the top or bottom margin setting (<code>name</code> should be "top" or "bottom"),
   * reduced by a reserve when a header/footer is rendered and the margin is larger than the
   * reserve.
   *
   * @param settings
   *  the export settings
   * @param name
   *  "top" or "bottom"
   * @param hfHeight
   *  header/footer height, where 0.0 means no header/footer
   * @param units
   *  the units with which to express the returned value
   * @return
   *  the margin, adjusted for the header/footer
   */
  public static final double getTopBottomMargin(
      GetProperty settings,
      String name,
      double hfHeight,
      Dimensions.Units units) {

    double margin = SimpleProperties.loadDouble(settings, "margin_" + name, 0.0);
    double reserveExtra = 0.25;
    if (Dimensions.Units.CENTIMETERS == units) {
      reserveExtra *= 2.54;
    }
    // The reserve is 0.25 in or 0.635 cm; a margin no larger than it is left unchanged so it never
    // drops to zero or below.
    if (hfHeight != 0.0 && margin > reserveExtra) {
      margin -= reserveExtra;
    }
    return margin;
  }

}
