/*
 * Supplies the report objects for cumulative duration reports. Subclasses choose the generator.
 * createReport and createErrorReport wrap either the computed stats with a title, or an error
 * message, into GeneratedCumulativeDurationReport instances. Those expose each ValueType of
 * CumulativeDurationReportEntryField as a named value.
 */
package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.CumulativeDurationReportEntryField;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

public abstract class CumulativeDurationReportSetupTag
    extends ReportSetupTag<CumulativeDurationReport,CumulativeDurationStats>
{
    /**
     * Report whose named values are the ValueType constants, computed from the stored stats
     * through CumulativeDurationReportEntryField on each lookup.
     */
    protected static final class GeneratedCumulativeDurationReport
        extends GeneratedReport<CumulativeDurationStats>
        implements CumulativeDurationReport
    {
        public static final GeneratedCumulativeDurationReport createInstance(CumulativeDurationStats counts, String title, CJournalRequest reportJrequest)
        {
            return new GeneratedCumulativeDurationReport(counts, title, reportJrequest, null);
        }

        /**
         * Error variant carries no stats and no title, only the message and the journal request
         * the report ran under.
         */
        public static final GeneratedCumulativeDurationReport createInstanceForError(String errorMessage, CJournalRequest reportJrequest)
        {
            return new GeneratedCumulativeDurationReport(null, null, reportJrequest, errorMessage);
        }

        private GeneratedCumulativeDurationReport(CumulativeDurationStats stats, String title, CJournalRequest reportJrequest, String errorMessage)
        {
            super(stats, title, reportJrequest, errorMessage);
        }

        @Override
        protected final String getValue(String name)
        {
            // A null default makes unknown names map to null instead of throwing, so a lookup of a
            // name that is not a ValueType constant returns null.
            final CumulativeDurationReportEntryField.ValueType valueType = ObjectsUtil.enumFromString(CumulativeDurationReportEntryField.ValueType.class, name, null);
            if (valueType == null) {
                return null;
            }
            // Unlike the on-time variant, this value computation also receives the context.
            return CumulativeDurationReportEntryField.getValue(this.getContext(), valueType, this.stats);
        }

        @Override
        protected final String[] getValueNames()
        {
            // Names come back in enum declaration order, in a fresh array on each call, so callers
            // may modify it freely.
            final CumulativeDurationReportEntryField.ValueType[] valueTypes = CumulativeDurationReportEntryField.ValueType.class.getEnumConstants();
            final String[] ret = new String[valueTypes.length];
            for (int i=0; i < valueTypes.length; ++i) {
                ret[i] = valueTypes[i].name();
            }
            return ret ;
        }
    }

    @Override
    protected abstract ReportGenerator<CumulativeDurationReport,CumulativeDurationStats> getGenerator(Scope scope);

    /**
     * Both factory methods delegate to the nested report class, keeping its constructor private.
     */
    @Override
    protected final CumulativeDurationReport createReport(CumulativeDurationStats stats, String reportTitle, CJournalRequest reportJrequest)
    {
        return GeneratedCumulativeDurationReport.createInstance(stats, reportTitle, reportJrequest);
    }

    @Override
    protected final CumulativeDurationReport createErrorReport(String errorMessage, CJournalRequest reportJrequest)
    {
        return GeneratedCumulativeDurationReport.createInstanceForError(errorMessage, reportJrequest);
    }
}
