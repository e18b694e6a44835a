/*
 * Defines the columns of a tabular projects report and their default order for each output format.
 * Each column's heading is a localized core string keyed by its lowercased constant name, and is
 * passed through HtmlUtil.getLiteralText for HTML.
 */
package com.bralatix.sdk.util.report;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.stream.Stream;

public interface TabularProjectsReport extends TabularReport<Project, TabularProjectsReport.Column, TabularReportRow<Project>> {
    public enum Column implements TabularReportColumnType {
        ID,
        NAME,
        DISPLAY_NAME,
        STATUS,
        COUNT_ENTRIES,
        LAST_ACTIVITY_DATETIME,
        MAILBOX_ADDRESS,
        MAILBOX_ENABLED,
        ;

        /**
         * A format string that names no StandardTabularReportFormat maps to null, which the
         * overload below treats like CSV.
         */
        public static final Stream<Column> getDefaults(String format) { return getDefaults(ObjectsUtil.enumFromString(StandardTabularReportFormat.class, format, null)); }
        public static final Stream<Column> getDefaults(StandardTabularReportFormat format) {
            // Only HTML drops MAILBOX_ENABLED; null and CSV get all eight columns in declaration
            // order.
            if (format == StandardTabularReportFormat.HTML) {
                return Stream.of(ID, NAME, DISPLAY_NAME, STATUS, COUNT_ENTRIES, LAST_ACTIVITY_DATETIME, MAILBOX_ADDRESS);
            } else {
                return Stream.of(ID, NAME, DISPLAY_NAME, STATUS, COUNT_ENTRIES, LAST_ACTIVITY_DATETIME, MAILBOX_ADDRESS, MAILBOX_ENABLED);
            } //endif
        } //endmethod

        // ---------------------------------------------------------------------------------------

        @Override public final String getName() {
            return name();
        } //endmethod

        @Override public final String getHeading(Scope scope, String format) {
            // For example, LAST_ACTIVITY_DATETIME looks up
            // report_projects_heading_last_activity_datetime.
            final String headingText = i18n.core("report_projects_heading_" + name().toLowerCase());
            // Matching is case-insensitive, so "html" also takes this branch; null or any other
            // format returns the plain text.
            if (StandardTabularReportFormat.HTML.name().equalsIgnoreCase(format)) {
                return HtmlUtil.getLiteralText(headingText);
            } else {
                return headingText;
            } //endif
        } //endmethod

    }
} //endinterface
