package com.bralatix.sdk.export;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the initialization, modification, and eval of exporter SDL.
 */
public final class ExportSdlEvaluator {

  /**
   * The name of the exporter property whose value is the SDL template to be evaluated.
   */
  public static final String EXPORT_SDL_PROPERTY_NAME = "exportsdl";

  /**
   * Return a new exporter SDL evaluator for the provided exporter, using the SDL template
   * specified in the exporter's "exportsdl" property.
   *
   * @param exporter
   *  the exporter currently processing the export request
   * @return
   *  the exporter SDL evaluator
   * @throws ConfigurationException
   *  if no SDL evaluator can be created from the exporter's "exportsdl" property
   */
  public static final ExportSdlEvaluator getInstance(Exporter exporter)
      throws ConfigurationException {
    // Blank or missing "exportsdl" fails here with a ConfigurationException before any evaluator
    // is built, so the two-argument overload never sees an empty spec from this path.
    return getInstance(exporter, getSdlTemplateSpec(exporter));
  }

  /**
   * Return a new exporter SDL evaluator for the provided exporter and SDL template spec.  This
   * method fully initializes the SDL evaluator for the exporter.
   *
   * @param exporter
   *  the exporter currently processing the export request
   * @param templateSpec
   *  the SDL template specification
   * @return
   *  the exporter SDL evaluator
   * @throws ConfigurationException
   *  if the specified SDL template causes a failure
   */
  public static final ExportSdlEvaluator getInstance(Exporter exporter, String templateSpec) {
    // The evaluator is created from the exporter's own context, so the scope it exposes belongs to
    // that context; an invalid template is rejected before any scope changes are made.
    SdlEvaluator evaluator =
        exporter.getContext().getSdlFactory().createSdlEvaluator(exporter.getContext(), templateSpec);
    if (!evaluator.isValid()) {
      throw new ConfigurationException(
          i18n.core("exporter_generic_error_invalid_sdl_template",
              new String[]{exporter.getConfiguration().getName()})
      );
    }
    // Wrapping happens before the scope is modified because the scope is reached through the
    // wrapper's getScope.
    ExportSdlEvaluator ret = new ExportSdlEvaluator(evaluator);
    // Initial-rendering variables are set once here; later callers get a fully prepared scope and
    // must not repeat this step.
    ExportUtil.modifyScopeForInitialRendering(ret.getScope(), exporter);
    return ret;
  }


  // ---------------------------------------------------------------------------
  //  Private Implementation
  // ---------------------------------------------------------------------------

  /**
   * Return the SDL template specification to use for the provided exporter.
   *
   * @param exporter
   *  the current exporter
   * @return
   *  the SDL template specification
   * @throws ConfigurationException
   *  if no SDL template specification is available
   */
  private static final String getSdlTemplateSpec(Exporter exporter) throws ConfigurationException {
    String templateSpec =
        SimpleProperties.loadString(exporter.getConfiguration(), EXPORT_SDL_PROPERTY_NAME);
    // Whitespace-only values count as missing, not just null or empty ones.
    if (StringUtils.isBlank(templateSpec)) {
      throw new ConfigurationException(
          i18n.core(
              "exporter_generic_error_missing_exportersdl",
              new String[]{
                  EXPORT_SDL_PROPERTY_NAME,
                  exporter.getConfiguration().getName()
              }
          )
      );
    }
    return templateSpec;
  }


  /**
   * The SDL evaluator.
   */
  private final SdlEvaluator evaluator;

  /**
   * Create a new exporter SDL evaluator.
   *
   * @param evaluator
   *  the SDL evaluator
   */
  private ExportSdlEvaluator(SdlEvaluator evaluator) {
    this.evaluator = evaluator;
  }

  /**
   * Return the scope for this exporter SDL evaluator.
   *
   * @return
   *  the scope
   */
  public final Scope getScope() {
    return this.evaluator.getScope();
  }


  // ---------------------------------------------------------------------------
  //  Evaluation Methods
  // ---------------------------------------------------------------------------

  /**
   * Messages to be provided around the eval function.
   */
  private static final Function<Boolean, String> EVAL_TIMER_MESSAGES =
      useStart -> useStart ? "Evaluating SDL for export..." : "...SDL evaluation complete.";

  /**
   * Evaluate the SDL to the provided <code>PrintWriter</code>.
   *
   * @param pw
   *  the print writer
   */
  public final void eval(PrintWriter pw) throws IOException {
    // The timer is a resource closed by try-with-resources, so the end message is logged even when
    // evaluation throws.
    try (Resource runningTimer = Debug.export.getTimer(EVAL_TIMER_MESSAGES).start()) {
      this.evaluator.eval(pw);
    }
  }

  /**
   * Evaluate the SDL to the provided <code>TractionWriter</code>.
   *
   * @param out
   *  the output stream
   */
  public final void eval(TractionWriter out) throws IOException {
    try (Resource runningTimer = Debug.export.getTimer(EVAL_TIMER_MESSAGES).start()) {
      this.evaluator.eval(out);
    }
  }

  /**
   * Evaluate the SDL to the provided <code>TractionOutputStream</code>.
   *
   * @param out
   *  the output stream
   */
  public final void eval(TractionOutputStream out) throws IOException {
    // A TractionOutputStream is passed through the TractionWriter overload, so the cast relies on
    // it being a TractionWriter; timing happens there.
    this.eval((TractionWriter) out);
  }
}
