package com.bralatix.sdk.util.report.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField.ValueType;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A tag which will generate an on-time task completion report for an optional entry subject. The generated
 * {@link com.bralatix.sdk.util.report.OnTimeTaskCompletionReport} instance will be made available in the current
 * scope as a {@link com.bralatix.sdk.props.GetProperty} for use in displaying statistics contents.
 * <p>See {@link com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField} which lists the stats available.</p>
 * <p>If an entry is required by the generator and none is found or the provided one is not of an eligible type, an
 * error report without stats is generated, carrying an error message for why it was invalid.</p>
 */
public abstract class OnTimeTaskCompletionReportSetupTag extends ReportSetupTag<
        OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> {

    /**
     * An {@link OnTimeTaskCompletionReport} backed by {@link OnTimeTaskCompletionStats}.
     */
    protected static final class GeneratedOnTimeTaskCompletionReport extends GeneratedReport<
            OnTimeTaskCompletionStats> implements OnTimeTaskCompletionReport {

        /**
         * Builds a report backed by stats; no error message is set, so the report carries stats
         * and a title only.
         */
        public static final GeneratedOnTimeTaskCompletionReport createInstance(
                final OnTimeTaskCompletionStats counts,
                final String title,
                final CJournalRequest reportJrequest) {
            return new GeneratedOnTimeTaskCompletionReport(counts, title, reportJrequest, null);
        }

        /**
         * Builds a report with no stats and no title, so its GetProperty yields null values and an
         * empty name set.
         */
        public static final GeneratedOnTimeTaskCompletionReport createInstanceForError(final String errorMessage,
                final CJournalRequest reportJrequest) {
            return new GeneratedOnTimeTaskCompletionReport(null, null, reportJrequest, errorMessage);
        }

        private GeneratedOnTimeTaskCompletionReport(final OnTimeTaskCompletionStats stats,
                final String title,
                final CJournalRequest reportJrequest,
                final String errorMessage) {
            super(stats, title, reportJrequest, errorMessage);
        }

        @Override
        protected final String getValue(final String name) {
            // Names that do not match a ValueType constant give null rather than an exception.
            final ValueType valueType =
                    ObjectsUtil.<ValueType>enumFromString(ValueType.class, name, null);
            if (valueType == null) {
                return null;
            }
            // Reached only when stats is non-null, because the GetProperty wrapper checks for null
            // stats before delegating.
            return OnTimeTaskCompletionReportEntryField.getValue(valueType, stats);
        }

        @Override
        protected final Set<String> getValueNames() {
            final OnTimeTaskCompletionReportEntryField.ValueType[] valueTypes =
                    OnTimeTaskCompletionReportEntryField.ValueType.class.getEnumConstants();
            // A LinkedHashSet keeps the names in enum declaration order, so listings of the stats
            // come out in a stable order.
            return Arrays.stream(valueTypes)
                         .map(ValueType::name)
                         .collect(Collectors.toCollection(LinkedHashSet::new));
        }

    }

    public OnTimeTaskCompletionReportSetupTag(final Configuration config) {
        super(config);
    }

    @Override
    protected abstract ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> getGenerator(
            final Scope scope);

    /**
     * On-time reports keep their own name, whatever their generator.
     */
    @Override
    protected String getReportName(final ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> reportGenerator) {
        return "On-Time Task Completion Report";
    }

    @Override
    protected final OnTimeTaskCompletionReport createReport(final OnTimeTaskCompletionStats stats,
            final String title, final CJournalRequest reportJrequest) {
        // The stats and title come from ReportSetupTag, where the generator and entry have already
        // been validated.
        return GeneratedOnTimeTaskCompletionReport.createInstance(stats, title, reportJrequest);
    }

    @Override
    protected final OnTimeTaskCompletionReport createErrorReport(final String errorMessage,
            final CJournalRequest reportJrequest) {
        return GeneratedOnTimeTaskCompletionReport.createInstanceForError(errorMessage, reportJrequest);
    }

}
