/*
 * Base for cumulative duration report tags. Subclasses choose the generator, and this class wraps
 * either the computed CumulativeDurationStats or an error message in a
 * GeneratedCumulativeDurationReport. That report answers value lookups by converting a name to a
 * CumulativeDurationReportEntryField.ValueType constant and computing that value from the stored
 * stats and the report's context. Its value names are every ValueType constant name.
 */
package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CumulativeDurationReportSetupTag
   extends ReportSetupTag<CumulativeDurationReport, CumulativeDurationStats>
{
   /**
    * A normal instance holds stats and a title with a null error message; an error instance holds
    * only the message and the request, with null stats and title.
    */
   protected static final class GeneratedCumulativeDurationReport
      extends ReportSetupTag.GeneratedReport<CumulativeDurationStats>
      implements CumulativeDurationReport
   {
      public static final GeneratedCumulativeDurationReport createInstance(
            CumulativeDurationStats counts,
            String                  title,
            CJournalRequest  reportJrequest)
      {
         return new GeneratedCumulativeDurationReport(
            counts, title, reportJrequest, null);
      }

      public static final GeneratedCumulativeDurationReport createInstanceForError(
            String errorMessage,
            CJournalRequest reportJrequest)
      {
         return new GeneratedCumulativeDurationReport(
            null, null, reportJrequest, errorMessage);
      }

      private GeneratedCumulativeDurationReport(
            CumulativeDurationStats counts,
            String                  title,
            CJournalRequest  reportJrequest,
            String                  errorMessage)
      {
         super(counts, title, reportJrequest, errorMessage);

      }

      @Override
      protected final String getValue(String name) {
         // Any name that does not resolve to a constant falls back to the null default, so unknown
         // names give null instead of an exception.
         CumulativeDurationReportEntryField.ValueType valueType =
            ObjectsUtil.enumFromString(
               CumulativeDurationReportEntryField.ValueType.class,
               name,
               null);
         if (valueType == null) {
            return null;
         }

         return CumulativeDurationReportEntryField.getValue(this.getContext(), valueType, this.stats);
      }

      @Override
      protected final Set<String> getValueNames() {
         CumulativeDurationReportEntryField.ValueType[] valueTypes =
            CumulativeDurationReportEntryField.ValueType.class.getEnumConstants();
         // LinkedHashSet keeps the enum's declaration order, so names are listed in the same order
         // as the constants.
         return
            Arrays.stream(valueTypes)
               .map(Enum::name)
               .collect(Collectors.toCollection(LinkedHashSet::new));
      }
   }

   public CumulativeDurationReportSetupTag(Configuration config) {
      super(config);
   }

   @Override
   protected abstract ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getGenerator(Scope scope);

   /**
    * Normal path: wraps the computed stats and title, and the report has no error message.
    */
   @Override
   protected final CumulativeDurationReport createReport(
      CumulativeDurationStats counts,
      String                  title,
      CJournalRequest  journalRequest)
   {
      return GeneratedCumulativeDurationReport.createInstance(
         counts, title, journalRequest);
   }

   /**
    * Error path: the report keeps only the message and the request it was made for.
    */
   @Override
   protected final CumulativeDurationReport createErrorReport(
      String                  errorMessage,
      CJournalRequest  reportJrequest)
   {
      return GeneratedCumulativeDurationReport.createInstanceForError(
         errorMessage, reportJrequest);
   }
}
