/*
 * Abstract report-setup tag for on-time task completion statistics. Subclasses choose a generator
 * for each scope, and this class wraps the generated stats, or an error message, in a nested
 * report object. That report answers value lookups by turning a name into a ValueType constant and
 * reading the matching figure from its stats. It lists all ValueType constant names as the value
 * names it offers.
 */
package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

public abstract class OnTimeTaskCompletionReportSetupTag
    extends ReportSetupTag<OnTimeTaskCompletionReport,OnTimeTaskCompletionStats>
{
    /**
     * Both factories go through the private constructor, so a report is either a normal one with
     * stats and title, or an error one with only a message.
     */
    protected static final class GeneratedOnTimeTaskCompletionReport
        extends GeneratedReport<OnTimeTaskCompletionStats>
        implements OnTimeTaskCompletionReport
    {
        public static final GeneratedOnTimeTaskCompletionReport createInstance(OnTimeTaskCompletionStats counts, String title, CJournalRequest reportJrequest)
        {
            // A null error message marks this as a normal, non-error report.
            return new GeneratedOnTimeTaskCompletionReport(counts, title, reportJrequest, null);
        }

        public static final GeneratedOnTimeTaskCompletionReport createInstanceForError(String errorMessage, CJournalRequest reportJrequest)
        {
            // An error report has no stats or title, only the message and the request it belongs
            // to.
            return new GeneratedOnTimeTaskCompletionReport(null, null, reportJrequest, errorMessage);
        }

        private GeneratedOnTimeTaskCompletionReport(OnTimeTaskCompletionStats stats, String title, CJournalRequest reportJrequest, String errorMessage)
        {
            super(stats, title, reportJrequest, errorMessage);
        }

        @Override
        protected final String getValue(String name)
        {
            // When the name matches no ValueType constant, the default null comes back and the
            // lookup returns null rather than failing.
            final OnTimeTaskCompletionReportEntryField.ValueType valueType = ObjectsUtil.enumFromString(OnTimeTaskCompletionReportEntryField.ValueType.class, name, null);
            if (valueType == null) {
                return null;
            }
            return OnTimeTaskCompletionReportEntryField.getValue(valueType, this.stats);
        }

        @Override
        protected final String[] getValueNames()
        {
            // Names come out in enum declaration order, one per constant.
            final OnTimeTaskCompletionReportEntryField.ValueType[] valueTypes = OnTimeTaskCompletionReportEntryField.ValueType.class.getEnumConstants();
            final String[] ret = new String[valueTypes.length];
            for (int i=0; i < valueTypes.length; ++i) {
                ret[i] = valueTypes[i].name();
            }
            return ret ;
        }
    }

    /**
     * Subclasses decide which generator serves a given scope.
     */
    @Override
    protected abstract ReportGenerator<OnTimeTaskCompletionReport,OnTimeTaskCompletionStats> getGenerator(Scope scope);

    /**
     * On-time reports keep their own name, whatever their generator.
     */
    @Override
    protected String getReportName(ReportGenerator<OnTimeTaskCompletionReport,OnTimeTaskCompletionStats> reportGenerator)
    {
        return "On-Time Task Completion Report";
    }

    @Override
    protected final OnTimeTaskCompletionReport createReport(OnTimeTaskCompletionStats stats, String reportTitle, CJournalRequest reportJrequest)
    {
        // Final, so every subclass builds this same report type.
        return GeneratedOnTimeTaskCompletionReport.createInstance(stats, reportTitle, reportJrequest);
    }

    @Override
    protected final OnTimeTaskCompletionReport createErrorReport(String errorMessage, CJournalRequest reportJrequest)
    {
        return GeneratedOnTimeTaskCompletionReport.createInstanceForError(errorMessage, reportJrequest);
    }
}
