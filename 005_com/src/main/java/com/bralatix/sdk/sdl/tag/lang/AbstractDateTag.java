package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.UTCDisplayDateFormats;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Base for tags that print one date; subclasses supply the date and may supply default patterns
 * and a fallback text.
 */
public abstract class AbstractDateTag extends Tag {

    /**
     * Return the date to print.
     * @return Date to print.
     */
    protected abstract UTCDisplayDate getUTCDisplayDate(Scope scope);

    /**
     * Value to print if the date value is null
     */
    protected String getDefaultPrintValue(Scope scope) {
        return null;
    }

    /**
     * Pattern to use when formatting the date portion.
     *
     * @param scope Evaluation scope
     * @return Date formatting pattern
     */
    protected String getDefaultDateFormat(Scope scope) {
        return null;
    }

    /**
     * Pattern to use when formatting the time portion.
     *
     * @param scope Evaluation scope
     * @return Time formatting pattern
     */
    protected String getDefaultTimeFormat(Scope scope) {
        return null;
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final UTCDisplayDate date = getUTCDisplayDate(scope);
        if (date != null) {
            out.print(UTCDisplayDateFormats.getFormattedDate(date, getUTCDisplayDateFormattingOptions(scope)));
        } else {
            // With no date and no fallback text nothing is printed.
            final String valueToPrintIfDateIsNull = getDefaultPrintValue(scope);
            if (valueToPrintIfDateIsNull != null) {
                out.print(valueToPrintIfDateIsNull);
            }
        }
    }

    /**
     * Format options whose default date and time patterns come from the enclosing tag, evaluated
     * against the captured scope.
     */
    public class DateTagDisplayDateFormatOptions extends Tag.DefaultSDLTagUTCDisplayDateFormatOptions {
        private final Scope scope;
        public DateTagDisplayDateFormatOptions(Scope scope) {
            super(scope);
            this.scope = scope;
        }

        @Override
        protected String getDefaultDateFormatSpec() {
            return AbstractDateTag.this.getDefaultDateFormat(scope);
        }
        @Override
        protected String getDefaultTimeFormatSpec() {
            return AbstractDateTag.this.getDefaultTimeFormat(scope);
        }
    }
    
    @Override
    protected UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(final Scope scope) {
        return new DateTagDisplayDateFormatOptions(scope);
    }
    
}
