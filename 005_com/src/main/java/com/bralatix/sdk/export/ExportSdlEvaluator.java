package com.bralatix.sdk.export;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Exporter;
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

/**
 * This class serves primarily to DRY out construction of {@link SdlEvaluator}s used during export.
 * 
 */
public final class ExportSdlEvaluator {
   /**
    * The {@code exportsdl} attribute read from the configuration to determine the resource for the template.
    */
   public static final String EXPORT_SDL_PROPERTY_NAME = "exportsdl";
   
   /**
    * Constructs an evaluator for an exporter template defined by {@link #EXPORT_SDL_PROPERTY_NAME}.
    * 
    * @param exporter - export handling instance for this request.
    * @return evaluator
    * @throws ConfigurationException if the configuration is missing {@link #EXPORT_SDL_PROPERTY_NAME}
    */
   public static final ExportSdlEvaluator getInstance(Exporter exporter) throws ConfigurationException {
      // This overload needs the exportsdl property and fails before any evaluator is created when
      // it is absent.
      return getInstance(exporter, getSdlTemplateSpec(exporter));
   }
   
   /**
    * Constructs an evaluator for a specified SDL template specification.
    * 
    * @param exporter - export handling instance for this request.
    * @param templateSpec path or path list of the SDL template to export.
    * @return evaluator
    */
   public static final ExportSdlEvaluator getInstance(Exporter exporter, String templateSpec) {
      // The evaluator is built against the exporter's own context, so the template resolves within
      // this request.
      final SdlEvaluator evaluator = exporter.getContext().getSdlFactory().createSdlEvaluator(exporter.getContext(),
            templateSpec);
      // An invalid template is rejected here, and the error names the exporter configuration so it
      // can be found.
      if (!evaluator.isValid()) {
         throw new ConfigurationException(
               i18n.core("exporter_generic_error_invalid_sdl_template",
                     new String[]{exporter.getConfiguration().getName()}));
      }
      final ExportSdlEvaluator ret = new ExportSdlEvaluator(evaluator);
      // The scope is adjusted for initial rendering before the wrapper is returned, so callers add
      // their own variables on top of it.
      ExportUtil.modifyScopeForInitialRendering(ret.getScope(), exporter);
      return ret;
   }

   private static final String getSdlTemplateSpec(Exporter exporter) throws ConfigurationException {
      final String templateSpec = SimpleProperties.loadString(exporter.getConfiguration(),
            ExportSdlEvaluator.EXPORT_SDL_PROPERTY_NAME, null);
      // A null default makes an absent property detectable; any present value, even an empty one,
      // is passed on.
      if (templateSpec == null) {
         throw new ConfigurationException(
               i18n.core("exporter_generic_error_missing_exportersdl",
                     new String[]{ExportSdlEvaluator.EXPORT_SDL_PROPERTY_NAME, exporter.getConfiguration().getName()}));
      }
      return templateSpec;
   }
   
   private final SdlEvaluator evaluator;

   private ExportSdlEvaluator(SdlEvaluator evaluator) {
      this.evaluator = evaluator;
   }
   
   /**
    * Gets the SDL scope for this evaluator, possibly for the purpose of adding variable mappings.
    * 
    * @return scope
    */
   public final Scope getScope() {
      return evaluator.getScope();
   }
   
   /**
    * Evaluates this SDL template, writing result to a {@link PrintWriter}.
    * 
    * @param pw writer to hold result.
    */
   public final void eval(PrintWriter pw) throws IOException {
      // The finally block closes the debug timing even when evaluation throws, so start and end
      // log entries stay paired.
      final long start = Debug.export.timedStart("Evaluating SDL for export...");
      try {
         evaluator.eval(pw);
      } finally {
         Debug.export.timedEnd(start, "...SDL evaluation complete.");
      }
   }
   
   /**
    * Evaluates this SDL template, writing result to a {@link TractionWriter}.
    * 
    * @param out writer to hold result.
    */
   public final void eval(TractionWriter out) throws IOException {
      final long start = Debug.export.timedStart("Evaluating SDL for export...");
      try {
         evaluator.eval(out);
      } finally {
         Debug.export.timedEnd(start, "...SDL evaluation complete.");
      }
   }
   
   /**
    * Evaluates this SDL template, writing result to a {@link TractionOutputStream}.
    * 
    * @param out stream to hold result.
    */
   public final void eval(TractionOutputStream out) throws IOException {
      // The cast assumes TractionOutputStream is a TractionWriter; it routes to the writer
      // overload so timing is applied once.
      eval((TractionWriter) out);
   }
}
