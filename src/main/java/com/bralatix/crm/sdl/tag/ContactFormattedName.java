/*
 * Renders a contact's formatted name from a format string stored in a journal property, whose name
 * comes from the tag's formatJournalPropertyName attribute. eval scans that format with a regex,
 * copies the literal text and replaces each %name% placeholder with a property of the scope's
 * current entry, using getEntryPropertyName to map the placeholder to a property key. Nothing is
 * printed if the entry, the attribute or the format is missing or blank.
 */
package com.bralatix.crm.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ContactFormattedName extends Tag {
    /**
     * A placeholder is one or more characters between percent signs, none of them whitespace or %,
     * so "%first name%" stays literal text.
     */
    private static final Pattern PATTERN = Pattern.compile("%([^\\s%]+)%");

    private static final String getEntryPropertyName(String paramName) {
        String propertyName;
        // defaultString turns null into "", so the String switch never throws a
        // NullPointerException on a null name.
        switch (StringUtils.defaultString(paramName)) {
            case "":
                propertyName = "";
                break;
            case "firstname":
                propertyName = "crm_contact_givenname";
                break;
            case "firstpronunciation":
                propertyName = "crm_contact_givenname_pronunciation";
                break;
            case "middlepronunciation":
                propertyName = "crm_contact_middlename_pronunciation";
                break;
            case "lastname":
                propertyName = "crm_contact_sirname";
                break;
            case "lastpronunciation":
                propertyName = "crm_contact_sirname_pronunciation";
                break;
            default:
                // Names without an alias get the prefix, so "title" becomes "crm_contact_title".
                propertyName = "crm_contact_" + paramName;
        }

        return propertyName;
    }

    public ContactFormattedName(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Entry currentEntry = scope.getCurrentEntry();

        // Entry not given...
        if (currentEntry == null) {
            return;
        }

        final String formatJournalPropertyName = getAttributeValue("formatJournalPropertyName", scope, "");

        // No journal pattern...
        if (StringUtils.isBlank(formatJournalPropertyName)) {
            return;
        }

        final String format = scope.getContext().getJournal().getJournalProperties().getProperty(formatJournalPropertyName);

        // No pattern...
        if (StringUtils.isBlank(format)) {
            return;
        }

        // Entry props...
        final GetProperty entryProps = currentEntry.getProperties();

        // Apply...
        final Matcher matcher = PATTERN.matcher(format);

        int cursor = 0;

        // Each search starts at the end of the previous match, so matches never overlap;
        // "%lastname%, %firstname%" prints the surname, ", ", then the given name.
        while (matcher.find(cursor)) {
            // Print out general format...
            out.print(format.substring(cursor, matcher.start()));

            // Field name...
            final String paramName = matcher.group(1);

            // Determine property ID of the field...
            final String propertyName = getEntryPropertyName(paramName);

            // Get property...
            final String value = entryProps.getProperty(propertyName);

            // Append value...
            if (value != null) {
                // A missing property prints nothing, but the text around the placeholder is still
                // printed.
                out.print(value);
            }

            // Adjust...
            cursor = matcher.end();
        }

        // Prints the text after the last placeholder, or the whole format if nothing matched.
        out.print(format.substring(cursor));
    }
}
