package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.text.DateFormat;

/**
 * Formats the digest welcome heading or message, passing the journal name and the begin and end
 * dates of the focus range as arguments.
 */
public final class DigestWelcomeText extends DigestFormatText {
    

    static private enum Mode {
        HEADING, MESSAGE;
        /**
         * The property name for this mode, {@code x} namespaced under {@code digest_welcome}, where
         * {@code x} is "{@code heading}" or "{@code message}".
         */
        private final String propertyName() {
            return SimplePropertyNameMapper.ns("digest_welcome", name().toLowerCase());
        }
    }
    
    private final static String PROP_NAME_MODE = "mode";
    
    private volatile Mode mode;
    
    /**
     * Returns true if either the 'mode' property was not specified, or if it was not one of the
     * known values (i.e. {@code mode="heading"}, {@code mode="message"}).
     */
    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
        // The return value is inverted relative to the usual sense: true means the configuration
        // failed validation, false means it passed.
        if (ObjectsUtil.enumFromString(Mode.class, testConfig.getProperty(PROP_NAME_MODE), null) == null) {
            errorStream.println("Either no mode property was specified, or it was not one of the known "
                    + "values ('heading' or 'message').");
            // validation:FAIL
            return true;
        }
        // validation:PASS
        return false;
    }
    
    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Unknown or missing values leave mode null, so getPropertyName would throw;
        // validateConfiguration is the guard that reports this.
        this.mode = ObjectsUtil.enumFromString(Mode.class, config.getProperty(PROP_NAME_MODE), null);
    }
    
    @Override
    protected final String getPropertyName(Scope scope) {
        // The scope is ignored; the property name depends only on the configured mode.
        return mode.propertyName();
    }
    
    /**
     * The arguments to this tag. If the journal has the example name "TestJournal", and digest
     * days are 7/15/2012 through 7/21/2012, this returns {@code [TestJournal, 7/15/2012, 7/21/2012]}.
     * The date is the preferred format per the "{@code dateformat_date_locale_preferred}" property.
     * 
     * @see com.bralatix.sdk.view.tag.DigestFormatText#getArguments(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final Object[] getArguments(Scope scope) {
        String dateFormat = i18n.core("dateformat_date_locale_preferred");
        // A result of -1 means the configured value is not a named style, so it is treated as a
        // date pattern instead.
        int dateStyle = DateFormats.getDateFormatStyle(dateFormat, -1);
        DateFormat datePreferred;
        if (dateStyle == -1) {
            datePreferred = DateFormats.getDateFormat(dateFormat);
        }else {
            datePreferred = DateFormats.getDateInstance(dateStyle);
        }
        DateRange focusRange = scope.getCurrentJournalRequest().getFocusRange();
        
        // Both dates use the same formatter, so begin and end always share one format.
        return new String[] { scope.getContext().getJournal().getName(),
                        datePreferred.format(focusRange.getBeginDate()),
                        datePreferred.format(focusRange.getEndDate()) };
    }
    
}
