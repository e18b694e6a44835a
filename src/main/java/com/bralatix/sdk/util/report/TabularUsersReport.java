/*
 * Defines the columns of a tabular users report and their default order for each output format.
 * Each column's heading is a localized core string keyed by its lowercased constant name, and is
 * passed through HtmlUtil.getLiteralText when the format is HTML.
 */
package com.bralatix.sdk.util.report;

import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.stream.Stream;

public interface TabularUsersReport extends TabularReport<User, TabularUsersReport.Column, TabularReportRow<User>> {
    public enum Column implements TabularReportColumnType {
        ID,
        NAME,
        DISPLAY_NAME,
        STATUS,
        EMAIL_ADDRESS_PREFERRED,
        PERMISSION_LOGIN,
        PERMISSION_SERVERSETUP,
        PRINCIPAL,
        PRINCIPAL_VALID,
        ;

        /**
         * A format string that names no StandardTabularReportFormat maps to null, which the
         * overload below treats like HTML.
         */
        public static final Stream<Column> getDefaults(String format) { return getDefaults(ObjectsUtil.enumFromString(StandardTabularReportFormat.class, format, null)); }
        public static final Stream<Column> getDefaults(StandardTabularReportFormat format) {
            // Null and HTML omit PRINCIPAL_VALID; CSV gets all nine columns in declaration order.
            if (format == null || format == StandardTabularReportFormat.HTML) {
                return Stream.of(ID, NAME, DISPLAY_NAME, STATUS, EMAIL_ADDRESS_PREFERRED, PERMISSION_LOGIN, PERMISSION_SERVERSETUP, PRINCIPAL);
            } else {
                return Stream.of(ID, NAME, DISPLAY_NAME, STATUS, EMAIL_ADDRESS_PREFERRED, PERMISSION_LOGIN, PERMISSION_SERVERSETUP, PRINCIPAL, PRINCIPAL_VALID);
            } //endif
        } //endmethod

        // ---------------------------------------------------------------------------------------

        @Override public final String getName() {
            return name();
        } //endmethod

        @Override public final String getHeading(Scope scope, String format) {
            // For example, EMAIL_ADDRESS_PREFERRED looks up
            // report_users_heading_email_address_preferred.
            final String headingText = i18n.core("report_users_heading_" + name().toLowerCase());
            // Matching is case-insensitive, so "html" also returns the HtmlUtil form; null or any
            // other format returns the plain text.
            if (StandardTabularReportFormat.HTML.name().equalsIgnoreCase(format)) {
                return HtmlUtil.getLiteralText(headingText);
            } else {
                return headingText;
            } //endif
        } //endmethod
    }
} //endinterface
