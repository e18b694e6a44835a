/*
 * Enumerates request states. Each state's display label is looked up under "@ringi" with a key
 * built from its lowercased name.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.i18n;

public enum RequestStatus { 

    WAITING,
    APPROVED,
    REJECTED,
    CANCELLED,
    APPROVED_CANCELLED,
    REJECTED_CANCELLED,
    NO_REVIEWERS,
    NO_RESULT,
    UNDEFINED;

    public final String getDisplayValue() {
        return i18n.msg("@ringi", "request_status_value_" + this.name().toLowerCase() + "_display_name");
    }

}
