/*
 * Declares lookups for a default Formatter and for a Formatter tied to a given Locale.
 */
package com.bralatix.sdk.util;

import java.util.Formatter;
import java.util.Locale;

public interface FormatterProvider
{
    Formatter getDefault();

    Formatter get(Locale language);
}
