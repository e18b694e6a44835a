package com.bralatix.sdk.export;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.SdlXslTransformer;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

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

/**
 * An exporter that uses the open source FOP libraries to convert XHTML to PDF and writes the
 * result as a PDF formatted document.
 */
public final class FopPdf
    extends Exporter {

    // SDL-specific variables to avoid getting a bunch of forgotten property names
    private static final String PROP_NAME_XHTML2XSLFO_XSL_SDL = "xhtml2xslfo_xsl_sdl";
    private static final String DEFAULT_XHTML2XSLFO_XSL_SDL = 
        "com.bralatix.sdl.export.xhtml2xslfo-xsl";

    /**
     * Gets notified during initial scope setup and populates template variables known to be
     * needed by this exporter.
     * @param scope The scope to modify
     */
    @Override
    public void modifyScopeForInitialRendering(Scope scope) {
        super.modifyScopeForInitialRendering(scope);
        // The logo tag is added after the superclass setup so templates can reference it alongside
        // the standard variables.
        scope.setVariable("logoImageImgTag", getLogoImageImgTag(scope.getContext()));
    }

    /**
     * Loads the header and footer replacement tokens for this exporter for the given context.
     * @param context The context for which to load the replacements
     */
    @Override
    public final ExportUtil.HeaderFooterReplacements getHeadersAndFooters(Context context) {
        String copyright = getContext().getServer().getSettings().getCopyrightNotice();
        String author    = getContext().getUser().getDisplayName();
        // Single quotes are doubled because MessageFormat treats a lone quote as an escape; the
        // title may then use {0} for the collection name, taken from the URL or a localized
        // default.
        String title     = MessageFormat.format(SimpleProperties.loadString(this.settings,
                                                                            "titlepage_title", 
                                                                            "").replaceAll("'",
                                                                                           "''"),
                                                SimpleProperties.loadString(getContext().getUrl(),
                                                                            "collection",
                                                                            i18n.core("default_collection_name")));
        Transformer cleanHtmlFragment = Transformer.getTransformer("cleanhtmlfragment");
        return ExportUtil.getStaticHeaderFooterReplacements(cleanHtmlFragment.transform(copyright),
                                                            "<div data-node-type=\"page-number\"></div>",
                                                            "<div data-node-type=\"page-count\"></div>",
                                                            getLogoImageImgTag(context),
                                                            cleanHtmlFragment.transform(author),
                                                            cleanHtmlFragment.transform(title),
                                                            DateFormats
                                                                     .getDateInstance(DateFormat.LONG)
                                                                     .format(context
                                                                              .getTodaysDate()));
    }

    /**
     * Gets the final content type for the data stream returned by this exporter (independent of
     * state and information)
     */
    @Override
    public final String getContentType() {
        return FOPAdapter.PDF_CONTENT_TYPE;

    }

    /**
     * Overrides superclass template method and returns the initial processor for this exporter.
     * @return the initial processor for this exporter.
     */
    @Override
    protected final Producer<ExportFailedException> getProducer() {
        // The first stage renders the SDL template to an intermediate HTML file (".html").
        return getDefaultSdlEvaluatorIntermediateProducer(".html");
    }

    /**
     * Overrides superclass and returns an iterator containing the processors for HTML to XHTML,
     * XHTML to XSL-FO and XSL-FO to PDF.
     * @return an iterator containing the processors of this exporter
     */
    @Override
    protected final Iterator<Processor<ExportFailedException>> getProcessors() {
        List<Processor<ExportFailedException>> processors =
            new ArrayList<Processor<ExportFailedException>>(2);
        // Order matters: each processor consumes the previous one's output, HTML to XHTML to
        // XSL-FO to PDF.
        processors.add(getHtmlToXhtmlConverter());
        processors.add(getXhtmlToXslfoConverter());
        processors.add(getXslfoToPdfConverter());
        return processors.iterator();
    }

    /**
     * Returns the intermediate result processor responsible for converting the XHTML input into
     * XSL-FO format, which is an intermediate format used by the the FO rendering engine to
     * ultimately generate the PDF.
     * @return the XSl-FO intermediate processor.
     */
    protected final Processor<ExportFailedException> getXhtmlToXslfoConverter() {

        // The transformer is built per call, so the XSL template and page layout reflect the
        // exporter's current settings.
        return new IntermediateResultProcessor(".xslfo") {
            @Override
            public final void process(InputStream xhtml,
                                      TractionOutputStream xslfo)
                throws IOException,
                       ExportFailedException {

                long start = Debug.export.timedStart("Generating XSL-FO from XHTML...");
                try {
                    getXhtmlToXslfoTransformer().getProcessor(FopPdf.this.getContext(),
                                                              Debug.export).process(xhtml,
                                                                                    xslfo);
                } catch (Exception e) {
                    // Any failure is passed to the shared cleanser so it reaches the caller in the
                    // exporter's failure form.
                    cleanseExceptionForProduceOrProcess(e);
                } finally {
                    Debug.export.timedEnd("...XSL-FO generation complete.",
                                          start);
                }
            }
        };
    }

    /**
     * Returns the final processor responsible for rendering the XSL-FO input into a PDF.
     * @return the PDF final processor.
     */
    protected final Processor<ExportFailedException> getXslfoToPdfConverter() {
        return new FinalResultProcessor() {

            /**
             * Transforms XSL-FO to PDF.
             * @param xslfo the XSL-FO to transform to PDF
             * @param pdf The stream into which to stream the PDF content.
             */
            @Override
            public final void process(InputStream xslfo,
                                      TractionOutputStream pdf)
                throws IOException,
                       ExportFailedException {

                try {
                    // A fresh adapter per run applies the current DPI settings; it uses the
                    // enclosing exporter's settings, not the processor's.
                    FOPAdapter.getInstance(FopPdf.this.settings).generatePdfFromXslfo(xslfo,
                                                                                      pdf);
                } catch (Exception e) {
                    cleanseExceptionForProduceOrProcess(e);
                }
            }
        };
    }

    /**
     * Gets the contextual logo string for this PDF file, substituting parameters as applicable for
     * the logo that will be used in this export.
     * @param context the context in which to use to load all information needed to retrieve the
     *            image URL.
     * @return an <code>img</code> tag.
     */
    private final String getLogoImageImgTag(Context context) {
        Logo logoImage = context.getLogo();
        StringBuilder ret = new StringBuilder();
        ret.append("<img src=\"");
        // The image URL is written as is, without attribute escaping.
        ret.append(logoImage.getImage().getImageURL(context));
        ret.append("\"");
        ret.append(" width=\"");
        ret.append(String.valueOf(logoImage.getImage().getWidth()));
        ret.append("\"");
        ret.append(" height=\"");
        ret.append(String.valueOf(logoImage.getImage().getHeight()));
        ret.append("\"");
        String ext = FileUtil.getExtension(logoImage.getImage().getFilename(), "");
        // The type attribute is emitted only when the logo filename has an extension to map to a
        // MIME type.
        if (ext.length() > 0) {
            ret.append(" type=\"");
            ret.append(ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(ext));
            ret.append("\"");
        }
        ret.append(">");
        return ret.toString();
    }

    /**
     * Gets the configured XSL SDL Transformer.
     * @return the XHTML-to-XSL-FO transformer
     */
    private final Transformer getXhtmlToXslfoTransformer() {
        return SdlXslTransformer.getInstance(getXslSdlEvaluator(),
                                             Debug.export);
    }

    /**
     * Gets the HTML to XSL-FO SDL Evaluator configured according to this exporter's state.
     * @return the configured SDL Evaluator that converts html to xsl.
     */
    private final SdlEvaluator getXslSdlEvaluator() {
        SdlEvaluator evaluator = getContext().getSdlFactory()
                                             .createSdlEvaluator(getContext(),
                                                                 getXslSdlTemplate());
        // An invalid XSL template fails as a configuration error naming this exporter, before any
        // layout variables are set.
        if (!evaluator.isValid()) {
            throw new ConfigurationException(i18n.core("exporter_generic_error_invalid_sdl_template",
                                                       new String[]{getConfiguration().getName()}));
        }
        modifyScopeForPageLayout(evaluator.getScope());
        return evaluator;
    }

    private final String getXslSdlTemplate() {
        return SimpleProperties.loadString(getConfiguration(),
                                           PROP_NAME_XHTML2XSLFO_XSL_SDL,
                                           DEFAULT_XHTML2XSLFO_XSL_SDL);
    }

    /**
     * Format of the font size setting: three pipe-separated sizes.
     */
    private final static Pattern FONT_DIMENSIONS = 
        Pattern.compile("([0-9]+)\\|([0-9]+)\\|([0-9]+)");

    /**
     * Additional page layout-related rules we include in this exporter.
     */
    private final void modifyScopeForPageLayout(Scope scope) {

        ExportUtil.modifyScopeForPageLayout(this,
                                            scope);
        Map<ExportUtil.HeaderFooterType, ExportUtil.HeaderFooterColumns> headersFooters =
            ExportUtil.setHeadersAndFooters(scope,
                                            this);

        ExportUtil.PageProperties pageProps = ExportUtil.getPageProperties(this);
        ImageUtil.Dimensions<Double> availableDimensions = pageProps.getAvailableDimensions();
        double mainColWidth = availableDimensions.getWidth();
        scope.setVariable("headerFooterWidth", mainColWidth);
        scope.setVariable("ruleWidth", mainColWidth);

        scope.setVariable("tocColWidthTitle", (mainColWidth * 0.8));
        scope.setVariable("tocColWidthPage", (mainColWidth * 0.2));

        scope.setVariable("contentWidth", mainColWidth);

        int fontSize1 = 0;
        int fontSize2 = 0;
        int fontSize3 = 0;
        // Conversion problems are only logged at debug level; the defaults below then apply.
        try {
            Matcher fontDimensionsMatcher = FONT_DIMENSIONS.matcher(SimpleProperties.loadString(this.settings,
                                                                                                "font_size",
                                                                                                ""));
            if (fontDimensionsMatcher.matches()) {
                fontSize1 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(1),
                                                             0);
                fontSize2 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(2),
                                                             0);
                fontSize3 = NativeTypeConversion.stringToInt(fontDimensionsMatcher.group(3),
                                                             0);
            }
        } catch (RuntimeException e) {
            // Don't much care here.
            Debug.export.printStackTrace(e);
        }
        // All three sizes must be positive, otherwise the whole triple falls back to 8, 10 and 14.
        if (!(fontSize1 > 0 && fontSize2 > 0 && fontSize3 > 0)) {
            fontSize1 = 8;
            fontSize2 = 10;
            fontSize3 = 14;
        }

        Map<String, Number> fontSizes = new HashMap<String, Number>();
        fontSizes.put("details", fontSize1);
        fontSizes.put("content", fontSize2);
        // Heading sizes are offsets from the content size; with the default 10, h1/h2 are 13,
        // h3/h4 12, h5/h6 11, section titles 16 and subtitles 8.
        fontSizes.put("h1", fontSize2 + 3);
        fontSizes.put("h2", fontSize2 + 3);
        fontSizes.put("h3", fontSize2 + 2);
        fontSizes.put("h4", fontSize2 + 2);
        fontSizes.put("h5", fontSize2 + 1);
        fontSizes.put("h6", fontSize2 + 1);
        fontSizes.put("titles", fontSize2);
        fontSizes.put("sectionTitles", fontSize2 + 6);
        fontSizes.put("commentHeading", fontSize1 + 1);
        fontSizes.put("subtitles", (fontSize2 - 2));
        // With content size 10 this gives 0.0138888889 × 10 + 0.2 ≈ 0.339, i.e. a line-height
        // floor in page units derived from the font size.
        double minHeight = Double.valueOf((0.0138888889d * fontSize2) + 0.2d);
        fontSizes.put("minHeight", minHeight);
        scope.setVariable("fontSize", fontSizes);

        // calculate logo height to see if it affects header/footer dimensions
        ImageUtil.Units units = availableDimensions.getUnits();
        // Pixel height divided by image DPI gives inches; e.g. 150 px at 150 DPI is 1.0, converted
        // to 2.54 when the page uses centimetres.
        double logoImageHeight = ((double)scope.getContext()
                                               .getLogo()
                                               .getImage()
                                               .getHeight() / ExportUtil.getImageDpiSetting(this));
        if (ImageUtil.Units.Centimeters == units) {
            logoImageHeight *= 2.54d;
        }
        double minLogoImageHeight;
        // The logo height never drops below one text line, so a tiny logo still reserves a full
        // line.
        if (logoImageHeight >= minHeight) {
            minLogoImageHeight = logoImageHeight;
        } else {
            minLogoImageHeight = minHeight;
        }

        // set header height
        double headerHeight = getHeaderFooterHeight(this,
                                                    ExportUtil.HeaderFooterType.Header,
                                                    headersFooters,
                                                    minLogoImageHeight,
                                                    minHeight);
        // set footer height
        double footerHeight = getHeaderFooterHeight(this,
                                                    ExportUtil.HeaderFooterType.Footer,
                                                    headersFooters,
                                                    minLogoImageHeight,
                                                    minHeight);
        scope.setVariable("headerHeight", headerHeight);
        scope.setVariable("footerHeight", footerHeight);

        Map<String, Double> effectiveMargins = new HashMap<String, Double>();
        effectiveMargins.put("top",
                             getTopBottomMargin(this.settings,
                                                "top",
                                                headerHeight,
                                                units));
        effectiveMargins.put("bottom",
                             getTopBottomMargin(this.settings,
                                                "bottom",
                                                headerHeight,
                                                units));
        scope.setVariable("effectiveMargins", effectiveMargins);

        double reserveFooter = footerHeight;
        // A nonzero footer gets 0.1 extra reserved space; no footer reserves nothing.
        if (reserveFooter != 0d) {
            reserveFooter += 0.1d;
        }
        scope.setVariable("reserveFooter", reserveFooter);

        Map<String, Boolean> fontBold = new HashMap<String, Boolean>();
        Map<String, Boolean> fontItalic = new HashMap<String, Boolean>();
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

        if (SimpleProperties.loadBoolean(this.settings, "titlepage", false)) {
            // Half the page height minus both configured margins; only set when a title page is
            // requested.
            double titleOffset =
                (pageProps.getDimensions().getHeight() / 2)
                    - SimpleProperties.loadDouble(this.settings, "margin_top", 0.0d)
                    - SimpleProperties.loadDouble(this.settings, "margin_bottom", 0.0d);
            scope.setVariable("titleOffset", titleOffset);
        }

        scope.setVariable("fontFamily",
                          SimpleProperties.loadString(this.settings, "fontface_pdf", "Helvetica"));
    }

    public static final double getHeaderFooterHeight(Exporter exporter,
                                                     ExportUtil.HeaderFooterType type,
                                                     Map<ExportUtil.HeaderFooterType, ExportUtil.HeaderFooterColumns> cols,
                                                     double minLogoImageHeight,
                                                     double minHeight) {
        double height;
        // An empty column map means no header or footer at all, giving height 0 and no padding.
        if (cols.isEmpty()) {
            height = 0.0d; // no header or footer needed at all, not even a spacer
        } else  if (ExportUtil.containsLogoReference(type, exporter)) {
            height = minLogoImageHeight; 
        } else {
            height = minHeight; // anything at all in a row gives us a line of height
        }
        // Only a nonzero height gets the 0.25 padding; e.g. minHeight 0.339 becomes 0.589.
        if (height != 0d) {
            height += 0.25d;
        }
        return height;
    }

    public static final double getTopBottomMargin(GetProperty settings,
                                                  String name,
                                                  double hfHeight,
                                                  ImageUtil.Units units) {

        double margin = SimpleProperties.loadDouble(settings,
                                                    "margin_" + name,
                                                    0.0d);
        // The 0.25 reserve is in inches and scaled to 0.635 for centimetres to match the page
        // units.
        double reserveExtra = 0.25d;
        if (ImageUtil.Units.Centimeters == units) {
            reserveExtra *= 2.54;
        }
        // The reserve is subtracted only when a header or footer exists and the margin exceeds it,
        // so the margin never goes negative here; e.g. 1.0 in becomes 0.75.
        if (hfHeight != 0d && margin > reserveExtra) {
            margin -= reserveExtra;
        }
        return margin;
    }


}
