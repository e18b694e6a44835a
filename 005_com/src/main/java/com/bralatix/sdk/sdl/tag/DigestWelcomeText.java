/*
 * Supplies the digest welcome heading or message to its DigestFormatText parent, chosen by the
 * configured mode property. The constructor parses mode once into an enum, and that enum then
 * picks the property name. validateConfiguration applies the same parsing to report a missing or
 * unknown mode. The arguments are the journal name and the focus range's start and end dates,
 * formatted with a date format taken from the core localizations.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.text.DateFormat;

/**
 * Uses localizations from i18n.  See {@link DigestFormatText} for details.
 */
public final class DigestWelcomeText extends DigestFormatText {

    private enum Mode {
        HEADING,
        MESSAGE;
        
        /**
         * Builds a namespaced property from the lowercased constant name, so HEADING reads the
         * heading entry under the digest_welcome namespace and MESSAGE reads the message entry.
         */
        private final String propertyName() {
            return PropNamespace.ns("digest_welcome", this.name().toLowerCase());
        }
    }

    private static final String PROP_NAME_MODE = "mode";

    private volatile Mode mode;

    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {

        // A missing or unrecognized value falls back to the null default, and that null is what
        // marks the configuration as bad below.
        Mode v = ObjectsUtil.enumFromString(Mode.class, testConfig.getProperty(PROP_NAME_MODE), null);

        if (v == null) {
            errorStream.println(
                    "Either no " +
                    PROP_NAME_MODE + " property was specified, or " + 
                    "it was not one of the known values ('" +
                    Mode.HEADING.toString().toLowerCase() + "' or '" + 
                    Mode.MESSAGE.toString().toLowerCase() + "')."
                    );

            // Returning true signals that a problem was reported; false means the mode parsed.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Simple overriding, with mode needed.
     */
    public DigestWelcomeText(Configuration config) {
        super(config);
        // Left null when the mode is missing or unknown, the same case validateConfiguration
        // reports.
        mode = (Mode) ObjectsUtil.enumFromString(Mode.class, config.getProperty(PROP_NAME_MODE), null);
    }

    /**
     * Simple overriding of protected method getPropertyName to read from skins.
     */
    @Override
    protected final String getPropertyName(Scope scope) {
        return mode.propertyName();
    }
    
    @Override
    protected final Object[] getArguments(Scope scope) {
        DateFormat dateformat = null;
        
        // give skin a chance to configure format
        String format = i18n.core("dateformat_date_locale_preferred");
        
        // The -1 passed in is the fallback; getting it back sends the localized value down the
        // pattern branch, and any other result is used as a DateFormat style constant.
        int formatstyle = getDateFormatStyle(format, -1);
        if(formatstyle == -1) {
            dateformat = DateFormats.getDateFormat(format);
        }
        else {
            dateformat = DateFormats.getDateInstance(formatstyle);
        }
        
        DateRange range = scope.getCurrentJournalRequest().getFocusRange();
        java.util.Date begin = range.getBeginDate();
        java.util.Date end = range.getEndDate();

        // There are three positions: the journal name, then the start and end dates, both
        // formatted by the same formatter.
        return new String[] {
                scope.getContext().getJournal().getName(),
                dateformat.format(begin), // startdate
                dateformat.format(end),   // enddate
        };
        
    }
}
