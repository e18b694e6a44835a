/*
 * Enumerates review outcomes, turns submitted form values into them, and looks up a display label
 * for each under "@ringi" with a key built from its lowercased name.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.i18n;

import org.apache.commons.lang3.StringUtils;

public enum ReviewResult {

    APPROVAL,
    REJECTION,
    NONE,
    UNKNOWN,
    UNDEFINED;

    /**
     * Matching ignores case: "True" or "T" give APPROVAL, null or whitespace gives NONE, and any
     * other text gives UNKNOWN rather than failing.
     */
    public final static ReviewResult fromFormValue(String formValue) { 
        if (StringUtils.isBlank(formValue)) { 
            return ReviewResult.NONE;
        }
        switch (formValue.toLowerCase()) { 
            case "approval": case "true": case "t" :
                return ReviewResult.APPROVAL;
            case "rejection": case "false": case "f" :
                return ReviewResult.REJECTION;
            default:
                return ReviewResult.UNKNOWN;
        }
    }

    public final String getDisplayValue() { 
        return i18n.msg("@ringi", "review_result_value_" + this.name().toLowerCase() + "_display_name"); 
    }

}
