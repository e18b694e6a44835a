/*
 * Declares a report column's name and its heading for a scope and output format.
 */
package com.bralatix.sdk.util.report;

import com.bralatix.sdk.sdl.Scope;

public interface TabularReportColumnType {
    public String getName();

    // ---------------------------------------------------------------------------------------

    public String getHeading(Scope scope, String format);

    /**
     * Delegates with the format's name, or with null when format is null.
     */
    default public String getHeading(Scope scope, StandardTabularReportFormat format) {
        return getHeading(scope, format == null ? null : format.name());
    } //endmethod
}
