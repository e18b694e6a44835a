package com.bralatix.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Splitting of lists separated by commas, semicolons or white space, and of quoted/grouped lists. */
public class StringSplitUtil {

    /** The items of a list separated by commas, semicolons or white space. */
    public static final List<String> parseCommaSpaceSemicolonSeperatedList(final String text) {
        return FormUtil.parseCommaSpaceSemicolonSeperatedList(text, false);
    }

    /** As parseCommaSpaceSemicolonSeperatedList, but separators inside double quotes do not split. */
    public static final List<String> parseCommaSpaceSemicolonSeperatedListSkippingQuoted(final String text) {
        return FormUtil.parseCommaSpaceSemicolonSeperatedList(text, true);
    }

    public static final void parseCommaSpaceSemicolonSeperatedListSkippingQuoted(final String text, final Collection<String> result) {
        FormUtil.parseCommaSpaceSemicolonSeperatedList(text, result, true);
    }

    /** The distinct items, in order, of parseCommaSpaceSemicolonSeperatedListSkippingQuoted. */
    public static final Set<String> parseCommaSpaceSemicolonSeperatedSetSkippingQuoted(final String text) {
        final Set<String> result = new LinkedHashSet<>();
        FormUtil.parseCommaSpaceSemicolonSeperatedList(text, result, true);
        return result;
    }

    /** Adds the items separated by any of the separator characters, keeping quoted phrases and (groups) together. */
    public static final void parseQuotedGroupedList(final String text, final Collection<String> result, final String separators) {
        if (text == null) return;
        if (separators.length() == 1) {
            FormUtil.parseQuotedGroupedList(text, result, separators);
            return;
        }
        final String normalized = text.replaceAll("[" + java.util.regex.Pattern.quote(separators) + "]", String.valueOf(separators.charAt(0)));
        final List<String> parts = new ArrayList<>();
        FormUtil.parseQuotedGroupedList(normalized, parts, separators.substring(0, 1));
        result.addAll(parts);
    }
}
