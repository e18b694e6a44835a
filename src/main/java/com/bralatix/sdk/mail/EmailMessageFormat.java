/*
 * Lists the e-mail body formats, each with flags for a text part and an HTML part, a numeric
 * classic code and a key for its localized description.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

public enum EmailMessageFormat {
    TEXT(true, false, 1, "newentry_email_type_pulldown_Text_only"),
    HTML(false, true, 0, "newentry_email_type_pulldown_Html_only"),
    BOTH(true, true, 2, "newentry_email_type_pulldown_both");
    
    /**
     * Maps a classic code back to a format. 1 gives TEXT, 2 gives BOTH, and any other value, 0
     * included, gives HTML, matching the codes given to the constants.
     */
    public static final EmailMessageFormat fromClassicTypeCode(int typeCode) {
        switch (typeCode) {
            case 1:
                return TEXT;
            case 2:
                return BOTH;
            default:
                return HTML;
        }
    }
    
    public static final EmailMessageFormat getPreferredForEmailOut(Context context) {
        // The emailarticlesformat preference uses its own numbering: 1 is TEXT, 2 is HTML and
        // anything else is BOTH. A stored 2 therefore means HTML here but BOTH in
        // fromClassicTypeCode.
        int code = context.getPersonal().getPreferences().getProperties().getIntProperty("emailarticlesformat");
        switch (code) {
            case 1:
                return TEXT;
            case 2:
                return HTML;
            default:
                return BOTH;
        }
    }

    private final boolean text;
    private final boolean html;
    private final int code;
    private final String descriptionResourceName;
    
    EmailMessageFormat(boolean text, boolean html, int code, String descriptionResourceName) {
        this.text = text;
        this.html = html;
        this.code = code;
        this.descriptionResourceName = descriptionResourceName;
    }
    
    public final boolean shouldUseText() {
        return text;
    }

    public final boolean shouldUseHtml() {
        return html;
    }
    
    public final String getDescription() {
        return i18n.core(descriptionResourceName);
    }
    
    public final int classicTypeCode() {
        return code;
    }
}
